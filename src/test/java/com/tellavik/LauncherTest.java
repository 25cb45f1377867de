/*
 * Robolectric tests of the Launcher splash screen. Each test builds the launcher, sometimes after
 * signing in, changing the server's version answer or stopping the server. It then checks which
 * activity the launcher starts next and what it stores under "app_action" in the org()
 * preferences. The update cases work the launcher's AlertDialog, the maintenance case works its
 * popup, and assertAppCloses checks the exit path through ExitActivity.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.tellavik.a0step.dontcheck.ExitActivity;
import com.tellavik.a1step.Launcher;
import com.tellavik.a1step.Login;
import com.tellavik.a3step.Home;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LauncherTest extends AppTestBase {

    @Test
    public void withNoOneSignedInLoginOpensAfterTheSplash() {
        // setup() runs create, start and resume, so the launcher begins its start-up work;
        // waitForStarted then waits for the next intent it fires.
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        Intent next = waitForStarted(launcher);

        assertEquals(Login.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withSomeoneSignedInHomeOpensAfterTheSplash() {
        // Signing in before the launcher is built makes it find a signed-in user and go to Home
        // instead of Login.
        signInDemo();

        Intent next = waitForStarted(Robolectric.buildActivity(Launcher.class).setup().get());

        assertEquals(Home.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aNewerVersionShowsTheUpdateDialogAndLaterGoesOn() throws Exception {
        // The lambda sets fields of the server's "version" object: type "1" with version "2" is
        // the newer-version case, which brings up the update dialog.
        restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", "2"));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        AlertDialog dialog = waitForDialog();
        assertEquals("A new version of the app is available.", shadowOf(dialog).getMessage().toString());
        // The update is not mandatory here, so the negative button lets the launcher go on to
        // Login.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertEquals(Login.class.getName(), waitForStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void updateNowOpensTheAppsStorePage() throws Exception {
        restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", "2"));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        // The positive button must lead to a VIEW intent for the store page of package
        // com.tellavik.
        waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        Intent store = waitForStarted(launcher);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.tellavik", store.getDataString());
    }

    @Test
    public void laterOnAMandatoryUpdateClosesTheApp() throws Exception {
        // With "mandatory" set to "1", the same negative button that went on to Login now closes
        // the app.
        restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", "2").put("mandatory", "1"));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        waitForDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        assertAppCloses(launcher);
    }

    @Test
    public void aVersionThatIsNotNewerOrNoNumberGoesStraightOn() throws Exception {
        // Version "1" is not newer, and an empty version has no number; in both rounds the
        // launcher goes on without showing any AlertDialog.
        for (String version : new String[] {"1", ""}) {
            restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", version));
            Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

            assertEquals(Login.class.getName(), waitForStarted(launcher).getComponent().getClassName());
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void maintenanceShowsItsDatesAndTextAndDismissingItClosesTheApp() throws Exception {
        // Type "2" is the maintenance case; the popup shows m_start and m_end reformatted as month
        // name, day, year and a 12-hour clock with AM or PM.
        restartServer(d -> d.getJSONObject("version").put("type", "2")
                .put("m_start", "2025-03-01 12:15:00").put("m_end", "2025-03-01 18:30:00"));
        Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();

        // Waiting for app_action shows the version answer was handled; the extra 100 ms idle lets
        // the popup show before its views are read.
        waitUntil(() -> appAction() != null);
        idleFor(100);
        assertTrue(latestPopup() != null && latestPopup().isShowing());
        View popup = latestPopup().getContentView();
        assertEquals("March 01, 2025, 12:15 PM", ((TextView) popup.findViewById(R.id.m_s_date)).getText().toString());
        assertEquals("March 01, 2025, 06:30 PM", ((TextView) popup.findViewById(R.id.m_e_date)).getText().toString());
        assertEquals("The app is under maintenance. Please come back later.",
                ((TextView) popup.findViewById(R.id.m_content)).getText().toString());
        // A full back press is a down event followed by an up event, sent to the popup's root view
        // because the popup has its own window.
        popup.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));

        assertAppCloses(launcher);
    }

    @Test
    public void theVersionAnswerSetsAppActionAndDevActionZeroTurnsItOff() throws Exception {
        // The default server answer stores app_action "1"; a dev_action of "0" in the version
        // object makes the launcher store "0".
        waitForStarted(Robolectric.buildActivity(Launcher.class).setup().get());
        assertEquals("1", appAction());

        restartServer(d -> d.getJSONObject("version").put("dev_action", "0"));
        waitForStarted(Robolectric.buildActivity(Launcher.class).setup().get());
        assertEquals("0", appAction());
    }

    @Test
    public void withoutTheServerTheAppGoesOnToLoginWithAppActionOff() {
        // app_action is preset to "1" so the test can show the launcher resets it to "0" when its
        // version request gets no answer.
        org().edit().putString("app_action", "1").commit();
        server.stop();

        Intent next = waitForStarted(Robolectric.buildActivity(Launcher.class).setup().get());

        assertEquals(Login.class.getName(), next.getComponent().getClassName());
        assertEquals("0", appAction());
    }

    /**
     * Waits until some AlertDialog has been shown, then returns the most recent one.
     */
    private static AlertDialog waitForDialog() {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns null when app_action was never written.
     */
    private static String appAction() {
        return org().getString("app_action", null);
    }

    /** The launcher starts ExitActivity over a cleared task and finishes; ExitActivity then removes the task. */
    private static void assertAppCloses(Launcher launcher) {
        Intent exit = waitForStarted(launcher);
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        // The clear-task flag leaves no earlier activity beneath ExitActivity.
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(launcher.isFinishing());
        // Building ExitActivity from the captured intent and running only create() checks that it
        // finishes already in onCreate.
        assertTrue(Robolectric.buildActivity(ExitActivity.class, exit).create().get().isFinishing());
    }
}
