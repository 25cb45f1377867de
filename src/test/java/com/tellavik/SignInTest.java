/*
 * Drives the sign-in screens (login, register, account lookup and OTP verification) through
 * Robolectric against the test server from AppTestBase. Each test checks three things: which
 * activity was started, the last toast, and what the saved session holds. Helpers fill a screen's
 * fields and click its button. Calls that reach the server are awaited with waitUntil or
 * waitForStarted, while local field checks are asserted straight after the click. Tests that need
 * OTP first restart the server with edited data, then wait until the screen has loaded its OTP
 * flag before clicking. Verification codes are read from what the screen prints to System.out
 * while it starts.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.tellavik.a0step.dontcheck.ExitActivity;
import com.tellavik.a1step.Forgot;
import com.tellavik.a1step.Login;
import com.tellavik.a1step.Register;
import com.tellavik.a1step.Verification;
import com.tellavik.a3step.Home;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SignInTest extends AppTestBase {

    // ---- Login ----

    @Test
    public void theRightPasswordSavesTheSessionAndOpensHome() {
        // setup() takes the activity through create, start and resume, so its views and click
        // listeners exist before logIn fills them.
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        logIn(login, "demo", "demo123");

        assertEquals(Home.class.getName(), waitForStarted(login).getComponent().getClassName());
        // The session is filled from the server's record of the account, not only from what was
        // typed, so the full name and mobile are present too.
        assertEquals("1", session().getString("uId", ""));
        assertEquals("Demo Player", session().getString("uFullName", ""));
        assertEquals("9876543210", session().getString("uMobile", ""));
    }

    @Test
    public void loginRefusesABlankIdOrPasswordAndAWrongPassword() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        // Blank fields are refused on the screen itself, so their toasts can be asserted at once;
        // the wrong password needs a server reply, hence the wait.
        logIn(login, "", "demo123");
        assertEquals("Id Field is Blank.", lastToast());
        logIn(login, "demo", "");
        assertEquals("Password Field is Blank.", lastToast());
        logIn(login, "demo", "wrong");
        waitUntil(() -> "Invalid user id or password".equals(lastToast()));

        // None of the three attempts started a screen or saved a user id.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals("", session().getString("uId", ""));
    }

    @Test
    public void withOtpOnAnUnverifiedUserGoesToVerification() throws Exception {
        // The helper has already clicked login, so only its outcome is checked here.
        Login login = logInUnverifiedWithOtpOn();

        Intent next = waitForStarted(login);
        assertEquals(Verification.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
        assertEquals("9876543210", next.getStringExtra("mobile"));
        // With OTP on, nothing is saved yet; the session is filled only after the code is
        // verified, as the Verification test below shows.
        assertEquals("", session().getString("uId", ""));
    }

    @Test
    public void backOnLoginClosesTheApp() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        // Back here does more than finish: Login starts ExitActivity and finishes itself, and the
        // two asserts check both.
        login.onBackPressed();

        Intent exit = shadowOf(login).getNextStartedActivity();
        assertEquals(ExitActivity.class.getName(), exit.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    // ---- Register ----

    @Test
    public void aNewAccountIsCreatedOnTheServerAndSignedIn() {
        // Reached through Login's link so the test also proves the link opens Register.
        Register register = openFromLogin("New user? Register", Register.class);

        fillIn(register, "New Player", "newbie", "9123456789", "new@tellavik.example", "secret1");

        assertEquals(Home.class.getName(), waitForStarted(register).getComponent().getClassName());
        assertEquals("Registration successful", lastToast());
        // The new account is the server's second user after the demo one, hence id 2.
        assertEquals("2", session().getString("uId", ""));
        assertEquals("newbie", session().getString("uUserName", ""));
        // Clearing the session and logging in again with the new username and password shows the
        // server stored the account, not just this client.
        session().edit().clear().commit();
        logIn(Robolectric.buildActivity(Login.class).setup().get(), "newbie", "secret1");
        waitUntil(() -> "Login Success".equals(lastToast()));
    }

    @Test
    public void registerChecksItsFields() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();

        // Each click reports only the first failed check, in a fixed order: all blank (a lone
        // email does not count), name, mobile, mobile format (four digits fail), username,
        // password. Email is blank in the later calls and never reported, so it is optional.
        fillIn(register, "", "", "", "a@b.example", "");
        assertEquals("All field is blank.", lastToast());
        fillIn(register, "", "newbie", "9123456789", "", "secret1");
        assertEquals("Name field is blank.", lastToast());
        fillIn(register, "New Player", "newbie", "", "", "secret1");
        assertEquals("Mobile field is blank.", lastToast());
        fillIn(register, "New Player", "newbie", "1234", "", "secret1");
        assertEquals("Invalid mobile.", lastToast());
        fillIn(register, "New Player", "", "9123456789", "", "secret1");
        assertEquals("Username field is blank.", lastToast());
        fillIn(register, "New Player", "newbie", "9123456789", "", "");
        assertEquals("Password field is blank.", lastToast());

        assertNull(shadowOf(register).getNextStartedActivity());
    }

    @Test
    public void aTakenUsernameIsRefusedWithTheServersMessage() {
        Register register = Robolectric.buildActivity(Register.class).setup().get();

        // demo is the existing account's username, so the server refuses and its own message is
        // shown unchanged.
        fillIn(register, "Someone Else", "demo", "9123456789", "", "secret1");

        waitUntil(() -> "This user id or mobile number is already registered".equals(lastToast()));
        assertNull(shadowOf(register).getNextStartedActivity());
        assertEquals("", session().getString("uId", ""));
    }

    @Test
    public void withOtpOnANewAccountGoesToVerification() throws Exception {
        restartServer(d -> d.getJSONObject("organisation").put("otp_verify", "1"));
        Register register = Robolectric.buildActivity(Register.class).setup().get();
        // otpRequired is private, so it is read by reflection; waiting for it to become "1" makes
        // sure Register has loaded the organisation before the click.
        waitUntil(() -> "1".equals(ReflectionHelpers.getField(register, "otpRequired")));

        fillIn(register, "New Player", "newbie", "9123456789", "new@tellavik.example", "secret1");

        Intent next = waitForStarted(register);
        assertEquals(Verification.class.getName(), next.getComponent().getClassName());
        // For a new account the username and mobile are passed on, since no id exists yet.
        assertEquals("newbie", next.getStringExtra("userName"));
        assertEquals("9123456789", next.getStringExtra("mobile"));
        assertEquals("", session().getString("uId", ""));
    }

    @Test
    public void registerGivesUpOnTheOrganisationWhenTheServerRefuses() {
        // The organisation endpoint is made to fail, and assertGaveUpAtOnce checks the returned
        // counter so that Register does not keep retrying it.
        AtomicInteger refusals = server.refuse("/api/organisation.php");

        Robolectric.buildActivity(Register.class).setup();

        assertGaveUpAtOnce(refusals);
    }

    // ---- Forgot ----

    @Test
    public void aKnownAccountOpensVerificationWithItsDetails() {
        Forgot forgot = openFromLogin("Forgot Password?", Forgot.class);

        // The lookup accepts a mobile; every field of the found record is handed to Verification
        // as an extra.
        findAccount(forgot, "9876543210");

        Intent next = waitForStarted(forgot);
        assertEquals(Verification.class.getName(), next.getComponent().getClassName());
        assertEquals("1", next.getStringExtra("id"));
        assertEquals("Demo Player", next.getStringExtra("fullName"));
        assertEquals("demo", next.getStringExtra("userName"));
        assertEquals("9876543210", next.getStringExtra("mobile"));
        assertEquals("demo@tellavik.example", next.getStringExtra("email"));
    }

    @Test
    public void forgotRefusesABlankAndAnUnknownAccount() {
        Forgot forgot = Robolectric.buildActivity(Forgot.class).setup().get();

        // A blank entry is refused locally, while an unknown name needs the server's answer, hence
        // the wait.
        findAccount(forgot, "");
        assertEquals("Email Id/Mobile/Username Field is Blank.", lastToast());
        findAccount(forgot, "nobody");
        waitUntil(() -> "No account with this user id".equals(lastToast()));

        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    // ---- Verification ----

    @Test
    public void theSentCodePassesVerifyOtpSavesTheSessionAndOpensHome() throws Exception {
        Login login = logInUnverifiedWithOtpOn();
        Intent toVerification = waitForStarted(login);

        String[] code = new String[1];
        Verification verification = captureCode(toVerification, code);
        enterCode(verification, code[0]);

        assertEquals(Home.class.getName(), waitForStarted(verification).getComponent().getClassName());
        assertEquals("Successfully verified", lastToast());
        assertEquals("1", session().getString("uId", ""));
        assertEquals("demo", session().getString("uUserName", ""));
    }

    @Test
    public void verificationRefusesABlankOrWrongCode() {
        // Built by hand with the extras Forgot sends, so this test does not depend on the lookup
        // flow.
        Intent toVerification = new Intent(context(), Verification.class).putExtra("id", "1")
                .putExtra("fullName", "Demo Player").putExtra("userName", "demo").putExtra("mobile", "9876543210")
                .putExtra("email", "demo@tellavik.example");
        String[] code = new String[1];
        Verification verification = captureCode(toVerification, code);

        enterCode(verification, "");
        assertEquals("Otp field is blank.", lastToast());
        // Changing the first digit always gives a wrong code: 482913 becomes 082913, and 082913
        // becomes 182913.
        enterCode(verification, code[0].startsWith("0") ? "1" + code[0].substring(1) : "0" + code[0].substring(1));
        waitUntil(() -> "Incorrect OTP.".equals(lastToast()));

        assertNull(shadowOf(verification).getNextStartedActivity());
        assertEquals("", session().getString("uId", ""));
    }

    @Test
    public void whenTheServerSaysNoOrFailsVerificationCanBeTriedAgain() {
        // Id 7 is not an account on the test server, so the correct code still gets a refusal from
        // the server.
        Intent toVerification = new Intent(context(), Verification.class).putExtra("id", "7")
                .putExtra("fullName", "Gone Player").putExtra("userName", "gone").putExtra("mobile", "9123456789")
                .putExtra("email", "");
        String[] code = new String[1];
        Verification verification = captureCode(toVerification, code);
        // The button and the progress spinner swap while a request is pending; the asserts below
        // check they swap back.
        View button = verification.findViewById(R.id.otpbttnverify), spinner = verification.findViewById(R.id.otppbarverify);

        enterCode(verification, code[0]);
        waitUntil(() -> "User not found".equals(lastToast()));
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(View.GONE, spinner.getVisibility());

        // Second attempt: the endpoint is now refused outright, so this tests the failure path
        // rather than a "no" answer.
        server.refuse("/api/customer.php");
        enterCode(verification, code[0]);
        // The button hides as soon as it is clicked, before any reply, and must come back once the
        // failure is handled.
        assertEquals(View.GONE, button.getVisibility());
        waitUntil(() -> button.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, spinner.getVisibility());
        // The toast carries the Volley error's class name, so the test matches on
        // AuthFailureError.
        assertTrue(lastToast(), lastToast().contains("AuthFailureError"));
        assertNull(shadowOf(verification).getNextStartedActivity());
    }

    @Test
    public void backAndUpLeaveTheSignInScreensForLogin() {
        // Every sign-in screen leaves for Login. Verification is started through captureCode,
        // which also asserts that a code was printed.
        assertLeaves(Robolectric.buildActivity(Forgot.class).setup().get(), true, Login.class);
        assertLeaves(Robolectric.buildActivity(Register.class).setup().get(), false, Login.class);
        assertLeaves(captureCode(new Intent(context(), Verification.class).putExtra("id", "1").putExtra("mobile", "9876543210"),
                new String[1]), true, Login.class);
    }

    // ---- helpers ----

    /** With OTP on and the demo user unverified, logs the demo user in on a new Login screen. */
    private Login logInUnverifiedWithOtpOn() throws Exception {
        // Edits the server data before restart: OTP on for the organisation and off for the first
        // user, who is the demo account.
        restartServer(d -> {
            d.getJSONObject("organisation").put("otp_verify", "1");
            d.getJSONArray("users").getJSONObject(0).put("otp_verify", "0");
        });
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Login reads the flag from the server asynchronously; clicking before it arrives would
        // take the non-OTP path this helper is meant to avoid.
        waitUntil(() -> "1".equals(ReflectionHelpers.getField(login, "otpVerifyFlag")));
        logIn(login, "demo", "demo123");
        return login;
    }

    private static void logIn(Login login, String id, String password) {
        ((EditText) login.findViewById(R.id.user_id)).setText(id);
        ((EditText) login.findViewById(R.id.user_pwd)).setText(password);
        // performClick runs the button's listener synchronously, so local validation toasts exist
        // as soon as this returns.
        login.findViewById(R.id.login_btn).performClick();
    }

    private static void fillIn(Register register, String name, String userName, String mobile, String email,
            String password) {
        ((EditText) register.findViewById(R.id.ed_name)).setText(name);
        ((EditText) register.findViewById(R.id.ed_uname)).setText(userName);
        ((EditText) register.findViewById(R.id.ed_mobile)).setText(mobile);
        ((EditText) register.findViewById(R.id.ed_email)).setText(email);
        ((EditText) register.findViewById(R.id.ed_pwd)).setText(password);
        register.findViewById(R.id.reg_btn).performClick();
    }

    private static void findAccount(Forgot forgot, String account) {
        ((EditText) forgot.findViewById(R.id.user_id)).setText(account);
        forgot.findViewById(R.id.forgot_btn).performClick();
    }

    private static void enterCode(Verification verification, String code) {
        ((EditText) verification.findViewById(R.id.otp_view)).setText(code);
        verification.findViewById(R.id.otpbttnverify).performClick();
    }

    /** Clicks the button with that text on Login and starts the screen it opens. */
    private static <T extends Activity> T openFromLogin(String button, Class<T> screen) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ArrayList<View> found = new ArrayList<>();
        // Finds views by their visible text, so the links need no ids here; get(0) throws if no
        // view has that text.
        login.getWindow().getDecorView().findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Starting the target with the exact intent Login sent gives it the same extras.
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** Starts Verification, which "sends" a code by printing it, and reads the code from System.out. */
    private static Verification captureCode(Intent intent, String[] code) {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Auto-flush is on so everything printed during setup is in the buffer when it is read.
        System.setOut(new PrintStream(printed, true));
        Verification verification;
        try {
            verification = Robolectric.buildActivity(Verification.class, intent).setup().get();
        } finally {
            // Restored in finally, so a failing setup does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        // The printed message names the mobile with a +91 prefix; the six digits after "is" are
        // the code.
        Matcher sent = Pattern.compile("code for \\+91" + intent.getStringExtra("mobile") + " is (\\d{6})")
                .matcher(printed.toString());
        assertTrue("no code was sent", sent.find());
        // A one-element array serves as an out parameter so the helper can return the activity as
        // well as the code.
        code[0] = sent.group(1);
        return verification;
    }
}
