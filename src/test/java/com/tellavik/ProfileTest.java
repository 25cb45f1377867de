/*
 * Tests, run under Robolectric against the test server, for the Profile, MProfile and Kyc screens
 * of a user signed in as the demo account. Each test drives the real activities. It types into
 * their fields, clicks their buttons, and then checks three things: the last toast, the session
 * preferences, and the user record the server holds. Screens that show session details are opened
 * through Home first, because Home loads those details. The private helpers share no state of
 * their own; they only wrap the activity, session and server calls of the base class.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;

import com.suke.widget.SwitchButton;
import com.tellavik.a1step.Login;
import com.tellavik.a3step.Home;
import com.tellavik.a3step.MProfile;
import com.tellavik.a3step.Profile;
import com.tellavik.a4step.activity.Kyc;
import com.tellavik.a4step.activity.WMoney;
import com.tellavik.a4step.helper.CustomSearchableSpinner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Profile (details, password, notification switch, other details) and Kyc (payment and address details). */
public class ProfileTest extends AppTestBase {

    /**
     * Runs before every test, so the session starts as the demo user; serverUser("1") in the tests
     * below reads that same account.
     */
    @Before
    public void signedIn() {
        signInDemo();
    }

    // ---- Profile ----

    @Test
    public void profileFromTheDrawerShowsTheSessionAndChangesThePassword() {
        // fromDrawer first waits for Home to fill the session, so Profile has the full name,
        // mobile, email and notify flag to show.
        Profile profile = Robolectric.buildActivity(Profile.class, fromDrawer(R.id.nav_profile)).setup().get();

        assertEquals("Demo Player", text(profile, R.id.tv_fullname));
        assertEquals("demo", text(profile, R.id.tv_username));
        assertEquals("9876543210", text(profile, R.id.tv_mobile));
        assertEquals("demo@tellavik.example", text(profile, R.id.tv_email));
        // The switch mirrors the session's notify value that Home loaded for the demo user.
        assertTrue(((SwitchButton) profile.findViewById(R.id.notf_status)).isChecked());

        // Both fields match, so the request reaches the server; the two logins then prove the
        // server changed the stored password.
        changePassword(profile, "fresh456", "fresh456");
        waitUntil(() -> "Password changed successfully".equals(lastToast()));

        // loginToast clears the session each time, so Login really posts the credentials instead
        // of skipping ahead.
        assertEquals("Invalid user id or password", loginToast("demo", "demo123"));
        assertEquals("Login Success", loginToast("demo", "fresh456"));
    }

    @Test
    public void passwordChecksStopBeforeTheServer() {
        // Built without going through Home, because these checks happen on the phone before any
        // request is made.
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();

        // Each case is caught in turn: both fields empty, then the confirmation empty, then a
        // mismatch. Each shows its own string resource.
        changePassword(profile, "", "");
        assertEquals(profile.getString(R.string.pro_prf_en_pwd), lastToast());
        changePassword(profile, "fresh456", "");
        assertEquals(profile.getString(R.string.pro_prf_c_pwd), lastToast());
        changePassword(profile, "fresh456", "fresh457");
        assertEquals(profile.getString(R.string.pro_prf_pwd_msg), lastToast());

        // Proves none of the three attempts reached the server, because the original password
        // still works.
        assertEquals("Login Success", loginToast("demo", "demo123"));
    }

    @Test
    public void aPasswordChangeTheServerRefusesShowsItsMessage() {
        // Replaces the session with an id the server has no record of, so the change request comes
        // back refused.
        signIn("99", "Nobody", "nobody", "9000000099", "");
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();

        changePassword(profile, "fresh456", "fresh456");

        waitUntil(() -> "User not found".equals(lastToast()));
        // The button stays visible after the refusal, so the user can try again.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.btn_changepwd).getVisibility());
    }

    @Test
    public void theNotificationSwitchSavesTheChoiceAfterItsAnimation() throws Exception {
        // Writes "1" straight into the session, so the switch starts checked without loading Home.
        session().edit().putString("uNotify", "1").commit();
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        SwitchButton notify = profile.findViewById(R.id.notf_status);
        assertTrue(notify.isChecked());

        // The one second of looper time lets the switch's animation finish; only then is the
        // choice sent to the server.
        tap(notify);
        idleFor(1000);
        waitUntil(() -> "0".equals(serverUser("1").optString("notify_me")));
        assertFalse(notify.isChecked());
        // Turning notifications off also drops the "demoapp" topic from the subscriptions.
        assertFalse(topics().contains("demoapp"));

        tap(notify);
        idleFor(1000);
        waitUntil(() -> "1".equals(serverUser("1").optString("notify_me")));
        assertTrue(topics().contains("demoapp"));
    }

    @Test
    public void otherDetailsOpensMProfileWhoseCardsOpenKycWithTheirType() {
        Profile profile = Robolectric.buildActivity(Profile.class).setup().get();
        // The "other details" card starts MProfile; that started intent is then used to build the
        // real MProfile.
        profile.findViewById(R.id.cv_oth_detail).performClick();
        Intent next = shadowOf(profile).getNextStartedActivity();
        assertEquals(MProfile.class.getName(), next.getComponent().getClassName());
        MProfile mProfile = Robolectric.buildActivity(MProfile.class, next).setup().get();

        // cards and types are parallel arrays: the card at index i must send types[i] as Kyc's
        // "type" extra.
        int[] cards = {R.id.cv_address, R.id.cv_bank, R.id.cv_paytm, R.id.cv_gpay, R.id.cv_pnpe};
        String[] types = {"address", "bank", "paytm", "gpay", "pnpe"};
        for (int i = 0; i < cards.length; i++) {
            mProfile.findViewById(cards[i]).performClick();
            Intent kyc = shadowOf(mProfile).getNextStartedActivity();
            assertEquals(Kyc.class.getName(), kyc.getComponent().getClassName());
            assertEquals(types[i], kyc.getStringExtra("type"));
            // Each card also passes its own class name as "from", which decides where back leads
            // (see backFromKycReturnsWhereItCameFrom).
            assertEquals(MProfile.class.getName(), kyc.getStringExtra("from"));
        }
    }

    // ---- Kyc ----

    @Test
    public void bankDetailsSavedInKycShowAgainAndAreOfferedForWithdraw() {
        // The drawer's bank item opens Kyc only after Home has loaded the session, so Kyc starts
        // from the user's current details.
        Kyc kyc = Robolectric.buildActivity(Kyc.class, fromDrawer(R.id.nav_bank)).setup().get();
        type(kyc, R.id.et_acc_holder, "Demo Player");
        type(kyc, R.id.et_acc_no, "123456789012");
        type(kyc, R.id.et_ifsc, "SBIN0001234");
        kyc.findViewById(R.id.bttn_submit).performClick();

        waitUntil(() -> "Details saved".equals(lastToast()));
        // The save also updates the session's bank entry, and the reopened screen below reads it
        // from there.
        waitUntil(() -> session().getString("uBank", "").contains("123456789012"));

        // A second Kyc from the same intent must fill its fields from the saved details and report
        // them as added.
        Kyc again = Robolectric.buildActivity(Kyc.class, kyc.getIntent()).setup().get();
        assertEquals("Demo Player", text(again, R.id.et_acc_holder));
        assertEquals("123456789012", text(again, R.id.et_acc_no));
        assertEquals("SBIN0001234", text(again, R.id.et_ifsc));
        assertEquals("Details Added", text(again, R.id.tv_status));

        WMoney withdraw = Robolectric.buildActivity(WMoney.class).setup().get();
        // The demo account already has a Paytm number, so the new bank details make a second
        // withdraw method.
        assertEquals(List.of("Paytm", "Bank"), methods(withdraw));
    }

    @Test
    public void eachKycTypeShowsOnlyItsOwnFields() {
        // types, layouts and titles are parallel arrays: for types[i], only layouts[i] is visible
        // and the bar shows titles[i].
        String[] types = {"address", "bank", "paytm", "gpay", "pnpe"};
        int[] layouts = {R.id.ll_addr, R.id.ll_bnk, R.id.ll_paytm, R.id.ll_gpay, R.id.ll_ppe};
        String[] titles = {"Address Details", "Bank Details", "Paytm Details", "Google Pay Details", "Phonepe Details"};
        for (int i = 0; i < types.length; i++) {
            Kyc kyc = Robolectric.buildActivity(Kyc.class, new Intent(context(), Kyc.class).putExtra("type", types[i]))
                    .setup().get();
            for (int j = 0; j < layouts.length; j++) {
                // The message names the type and layout index, so a failure shows which pairing
                // broke.
                assertEquals(types[i] + " / " + j, i == j ? View.VISIBLE : View.GONE,
                        kyc.findViewById(layouts[j]).getVisibility());
            }
            assertEquals(titles[i], kyc.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void savingOneKindKeepsTheOthers() {
        // The session must hold every saved detail first. Each Kyc screen fills all fields, hidden
        // ones included, from the session and sends them back on save.
        homeLoadsTheSession();

        Kyc phonePe = openKyc("pnpe");
        type(phonePe, R.id.ed_phonepe, "9000012345");
        phonePe.findViewById(R.id.bttn_submit).performClick();
        waitUntil(() -> "9000012345".equals(session().getString("uPhonepe", "")));
        Kyc gPay = openKyc("gpay");
        // The gpay screen still holds the PhonePe number in its own field, so saving Google Pay
        // resends it rather than clearing it.
        assertEquals("9000012345", text(gPay, R.id.ed_phonepe));
        type(gPay, R.id.ed_google, "9000054321");
        gPay.findViewById(R.id.bttn_submit).performClick();
        waitUntil(() -> "9000054321".equals(session().getString("uGooglePe", "")));

        // The server record keeps the Paytm, PhonePe and address values that this save did not
        // touch.
        JSONObject user = serverUser("1");
        assertEquals("9876543210", user.optString("paytm"));
        assertEquals("9000012345", user.optString("phonepe"));
        assertEquals("12 Market Road, Pune", user.optString("address"));
        WMoney withdraw = Robolectric.buildActivity(WMoney.class).setup().get();
        // Only the kinds with saved details are offered; this account has no bank details.
        assertEquals(List.of("Paytm", "Phonepe", "Googlepay"), methods(withdraw));
    }

    @Test
    public void anAddressAloneLeavesPaymentDetailsPending() {
        // A freshly registered account with no payment details, so Kyc starts with its status
        // pending.
        String id = register("Fresh Player", "fresh", "9000000077", "fresh123");
        signIn(id, "Fresh Player", "fresh", "9000000077", "");
        Kyc kyc = openKyc("address");
        assertEquals("Details Pending", text(kyc, R.id.tv_status));

        type(kyc, R.id.ed_address, "4 Lake View, Nagpur");
        kyc.findViewById(R.id.bttn_submit).performClick();
        waitUntil(() -> "4 Lake View, Nagpur".equals(session().getString("uAddress", "")));

        // An address alone does not count as payment details, so the status stays pending.
        assertEquals("Details Pending", text(openKyc("address"), R.id.tv_status));
        WMoney withdraw = Robolectric.buildActivity(WMoney.class).setup().get();
        // With no payment method saved, WMoney shows this toast and sends the user to Profile.
        assertEquals("Add Your Bank & Other Details", lastToast());
        assertEquals(Profile.class.getName(), shadowOf(withdraw).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void kycWithoutANetworkSaysSoAndSavesNothing() {
        // With no active network, Kyc must refuse before sending anything.
        shadowOf((ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Kyc kyc = openKyc("paytm");
        type(kyc, R.id.ed_paytm, "9111111111");

        kyc.findViewById(R.id.bttn_submit).performClick();

        assertEquals(kyc.getString(R.string.internet_unavailable), lastToast());
        // The server still holds the demo account's original Paytm number.
        assertEquals("9876543210", serverUser("1").optString("paytm"));
    }

    @Test
    public void kycGivesUpOnTheUserDetailsWhenTheServerRefuses() {
        // Only customer.php is refused, so the save itself still succeeds. The returned counter
        // shows that the refused user-details request was not retried.
        AtomicInteger refusals = server.refuse("/api/customer.php");
        Kyc kyc = openKyc("paytm");
        type(kyc, R.id.ed_paytm, "9111111111");

        kyc.findViewById(R.id.bttn_submit).performClick();

        waitUntil(() -> "Details saved".equals(lastToast()));
        assertGaveUpAtOnce(refusals);
    }

    @Test
    public void backFromKycReturnsWhereItCameFrom() {
        // With a "from" extra, leaving Kyc goes back to MProfile; without one, as openKyc builds
        // it, Kyc goes to Home.
        Kyc fromCard = Robolectric.buildActivity(Kyc.class, new Intent(context(), Kyc.class)
                .putExtra("type", "bank").putExtra("from", MProfile.class.getName())).setup().get();
        assertLeaves(fromCard, false, MProfile.class);
        assertLeaves(openKyc("bank"), true, Home.class);
    }

    // ---- helpers ----

    /** Opens Home (which loads the user's details into the session), then the drawer item; the intent it starts. */
    private Intent fromDrawer(int item) {
        return drawer(homeLoadsTheSession(), item);
    }

    private Home homeLoadsTheSession() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Home has finished loading once the session's notify value is set. Clearing its started
        // activities ensures the next intent read is the one the drawer starts.
        waitUntil(() -> !session().getString("uNotify", "").isEmpty());
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    private static Kyc openKyc(String type) {
        // The intent has no "from" extra, so Kyc behaves as when opened from the drawer.
        return Robolectric.buildActivity(Kyc.class, new Intent(context(), Kyc.class).putExtra("type", type)).setup().get();
    }

    private static void changePassword(Profile profile, String password, String confirm) {
        type(profile, R.id.et_newpwd, password);
        type(profile, R.id.et_cnfpwd, confirm);
        profile.findViewById(R.id.btn_changepwd).performClick();
    }

    /** Signs out, then signs in on the Login screen; the toast it shows. */
    private static String loginToast(String user, String password) {
        // Clearing the session signs out, so Login shows its form rather than moving on.
        session().edit().clear().commit();
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        type(login, R.id.user_id, user);
        type(login, R.id.user_pwd, password);
        // The wait ends only on a toast that differs from this one, so the login's message must
        // differ from the toast before it.
        String before = lastToast();
        login.findViewById(R.id.login_btn).performClick();
        waitUntil(() -> lastToast() != null && !lastToast().equals(before));
        return lastToast();
    }

    private static List<String> methods(WMoney withdraw) {
        CustomSearchableSpinner spinner = withdraw.findViewById(R.id.sp_pmethod);
        List<String> labels = new ArrayList<>();
        // Collects each adapter item as text, in the spinner's order, so tests can compare the
        // whole list at once.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            labels.add(String.valueOf(spinner.getAdapter().getItem(i)));
        }
        return labels;
    }

    /** Registers an account with the server, as the Register screen does; its id. */
    private static String register(String fullName, String userName, String mobile, String password) {
        try {
            // Spaces in the full name become '+' for the form body; the other values are sent as
            // given and must need no encoding. The answer's "id" is the new account's id.
            return new JSONObject(customer("type=registration&fullname=" + fullName.replace(' ', '+') + "&username="
                    + userName + "&uidai=&mobile=" + mobile + "&email=&password=" + password + "&referral=")).getString("id");
        } catch (Exception e) {
            // Any failure to register or parse the answer fails the test at once.
            throw new AssertionError(e);
        }
    }

    /** A POST to the server's customer.php; the answer's body. */
    private static String customer(String form) throws Exception {
        // Posts to the customer endpoint, the same one the profile and Kyc screens use.
        return post("http://app-backend.example/api/customer.php", form);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
