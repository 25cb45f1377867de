package com.tellavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import backend.BackendServer;

import com.android.volley.NetworkDispatcher;

import com.google.android.material.navigation.NavigationView;
import com.tellavik.a3step.Home;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: each test gets a fresh stand-in server (stubs/backend) on a free port, and every
 * http:// request of the app reaches it through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    @Before
    public void startServer() {
        server = new BackendServer(Paths.get("stubs/backend/backend-data.json"));
        int port = server.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper (Volley delivers there) until the condition holds, for at most 15 s. */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out");
    }

    /** Waits until the refused path was asked, then half a second more: it must have been asked only once. */
    protected static void assertGaveUpAtOnce(AtomicInteger refusals) {
        waitUntil(() -> refusals.get() > 0);
        long end = System.currentTimeMillis() + 500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertEquals("requests refused", 1, refusals.get());
    }

    /** The Volley network threads now running. */
    protected static Set<Thread> volleyThreads() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        threads.removeIf(t -> !(t instanceof NetworkDispatcher));
        return threads;
    }

    /** Waits until every Volley network thread begun since those given has ended: each request queue was stopped. */
    protected static void assertQueuesStopped(Set<Thread> before) {
        waitUntil(() -> before.containsAll(volleyThreads()));
    }

    /** Whether the screen's pull-to-refresh spinner (sl_data) is spinning. */
    protected static boolean refreshing(Activity screen) {
        return ((SwipeRefreshLayout) screen.findViewById(R.id.sl_data)).isRefreshing();
    }

    /** The user leaves the screen with back (or else the toolbar's up button): it finishes and starts the parent. */
    protected static void assertLeaves(Activity screen, boolean up, Class<? extends Activity> parent) {
        if (up) {
            shadowOf(screen).clickMenuItem(android.R.id.home);
        } else {
            screen.onBackPressed();
        }
        assertTrue(screen.getClass().getSimpleName() + " finishing", screen.isFinishing());
        assertEquals(parent.getName(), waitForStarted(screen).getComponent().getClassName());
    }

    /**
     * Picks today twice on the history screen's date before the answers come, waits until every answer is in
     * (the queues begun since those given have stopped): the list shows the one bid once.
     */
    protected static void assertTodayPickedTwiceListsTheBidOnce(Activity history, Set<Thread> before) {
        for (int i = 0; i < 2; i++) {
            history.findViewById(R.id.tv_date).performClick();
            ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        assertQueuesStopped(before);
        assertEquals("Result (1)", text(history, R.id.tv_count));
        assertEquals(1, ((RecyclerView) history.findViewById(R.id.rv_list)).getAdapter().getItemCount());
    }

    /** The user pulls the list down: the refresh listener the screen set runs. */
    protected static void pullToRefresh(SwipeRefreshLayout swipe) throws ReflectiveOperationException {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Moves the main looper's clock on, running what falls due. */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The next activity that activity started, once it has started one. */
    protected static Intent waitForStarted(Activity activity) {
        final Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Signs a user in, as Login saves the session. */
    protected static void signIn(String id, String fullName, String userName, String mobile, String email) {
        SharedPreferences.Editor session = session().edit();
        session.putString("uId", id);
        session.putString("uFullName", fullName);
        session.putString("uUserName", userName);
        session.putString("uMobile", mobile);
        session.putString("uEmail", email);
        session.commit();
    }

    /** Signs in the stand-in server's demo user. */
    protected static void signInDemo() {
        signIn("1", "Demo Player", "demo", "9876543210", "demo@tellavik.example");
    }

    /** The signed-in user's session, as Login saves it. */
    protected static SharedPreferences session() {
        return context().getSharedPreferences("teraSession", Context.MODE_PRIVATE);
    }

    /** The organisation settings, as Launcher and Home save them. */
    protected static SharedPreferences org() {
        return context().getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
    }

    /** The organisation settings as Home saves them from version.php and organisation.php (values of the data file). */
    protected static void saveOrganisation(String upi, String withdrawOpen, String withdrawClose) {
        org().edit().putString("app_action", "1").putString("email", "support@tellavik.example")
                .putString("phone", "9000000001").putString("whatsapp", "9000000002").putString("upi", upi)
                .putString("point_price", "1").putString("point_minimum", "10").putString("min_withdrawal", "1000")
                .putString("min_deposit", "500").putString("wotime", withdrawOpen).putString("wctime", withdrawClose)
                .commit();
    }

    /** The 12-hour form in which the lists show a time of the server. */
    protected static String twelveHour(String time) {
        return LocalTime.parse(time).format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
    }

    /** The popup window shown last, or null. */
    protected static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The text of the activity's TextView with that id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the TextView with that id below the view. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the dialog's TextView with that id. */
    protected static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The list's row at the position, scrolled to, laid out and bound. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertTrue("row " + position + " shown", holder != null);
        return holder.itemView;
    }

    /** Starts the screen the intent names, which must be the given one, and runs the main looper once. */
    protected static <T extends Activity> T follow(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T next = Robolectric.buildActivity(screen, intent).setup().get();
        waitUntil(() -> true);
        return next;
    }

    /** Starts Home and waits for its market list. */
    protected static Home startHome() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView list = home.findViewById(R.id.game_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);
        return home;
    }

    /** Picks the item of Home's drawer; the intent Home starts. */
    protected static Intent drawer(Home home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        return waitForStarted(home);
    }

    /** A finger's quick tap. */
    protected static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** The topics the app has subscribed to with the FirebaseMessaging stand-in. */
    @SuppressWarnings("unchecked")
    protected static Set<String> topics() throws Exception {
        Object messaging = com.google.firebase.messaging.FirebaseMessaging.getInstance();
        Field field = messaging.getClass().getDeclaredField("topics");
        field.setAccessible(true);
        return (Set<String>) field.get(messaging);
    }

    /** A GET through the proxy, as the app's requests go; the body. */
    protected static String fetch(String url) throws IOException {
        return post(url, null);
    }

    /** A POST of the form (a GET if null) through the proxy; the body. */
    protected static String post(String url, String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (form != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes(UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** The user as the server's customer.php user_details answers it. */
    protected static JSONObject serverUser(String id) {
        try {
            return new JSONArray(post("http://app-backend.example/api/customer.php", "type=user_details&id=" + id))
                    .getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** An edit of the stand-in server's data. */
    protected interface DataEdit {
        void apply(JSONObject data) throws JSONException;
    }

    /** Restarts the stand-in server on an edited copy of its data file. */
    protected void restartServer(DataEdit edit) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/backend-data.json")), UTF_8));
        edit.apply(data);
        Path file = Files.createTempFile("backend-data", ".json");
        file.toFile().deleteOnExit();
        Files.write(file, data.toString().getBytes(UTF_8));
        server.stop();
        server = new BackendServer(file);
        System.setProperty("http.proxyPort", String.valueOf(server.start(0)));
    }
}
