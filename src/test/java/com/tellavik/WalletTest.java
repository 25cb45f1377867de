/*
 * Robolectric tests for the wallet screens: the balance screen, deposits, withdrawals, histories,
 * game rates and the payment-success page. Tests either walk from Home, where openHome waits until
 * the organisation settings and payment details are saved, or sign in, write settings with
 * saveOrganisation and build a screen directly. Whether a deposit counts as paid is set through
 * UpiPaidSwitch.answerPaid; each test that sets it to true puts it back to false in a finally
 * block. Server data persist within a test, so deposits, bids or withdrawals posted earlier appear
 * in history screens built later. One test routes requests to a fixed-answer HttpServer, which the
 * @After hook stops.
 */
package com.tellavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.shreyaspatil.EasyUpiPayment.UpiPaidSwitch;
import com.sun.net.httpserver.HttpServer;
import com.tellavik.a0step.dontcheck.TouchImageView;
import com.tellavik.a3step.Home;
import com.tellavik.a3step.Profile;
import com.tellavik.a4step.activity.AMoney;
import com.tellavik.a4step.activity.GameRate;
import com.tellavik.a4step.activity.WHistory;
import com.tellavik.a4step.activity.WMoney;
import com.tellavik.a4step.activity.Wallet;
import com.tellavik.a4step.helper.CustomSearchableSpinner;
import com.tellavik.a7step.activity.PSuccess;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.time.LocalTime;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class WalletTest extends AppTestBase {
    /**
     * Stays null unless answerAllWith ran in the current test.
     */
    private HttpServer fixedServer;

    /**
     * stop(0) closes the server without waiting for open exchanges, so the next test starts
     * without it.
     */
    @After
    public void stopFixedServer() {
        if (fixedServer != null) {
            fixedServer.stop(0);
        }
    }

    // ---- Wallet ----

    @Test
    public void walletShowsTheBalanceAndOpensItsScreens() {
        Wallet wallet = openWalletFromHome();

        // Wallet formats the balance with the rupee sign and digit grouping, while AMoney and
        // WMoney show the plain double "5000.0".
        waitUntil(() -> text(wallet, R.id.wal_avl_price).equals("₹5,000"));
        // opened returns the class of the started screen; null skips the type check for screens
        // that take no history type.
        assertEquals(AMoney.class, opened(wallet, R.id.cv_add_funds, null));
        assertEquals(WMoney.class, opened(wallet, R.id.cv_wid_funds, null));
        assertEquals(WHistory.class, opened(wallet, R.id.cv_bid_history, "bid"));
        assertEquals(WHistory.class, opened(wallet, R.id.cv_win_histoey, "win"));
        assertEquals(WHistory.class, opened(wallet, R.id.cv_trans_history, "transaction"));
    }

    @Test
    public void outsideTheWithdrawHoursWalletShowsTheHours() {
        signInDemo();
        // Picks a withdraw window on the other half of the day, so the current time is always
        // outside it: before noon the window is 13:00–14:00, otherwise 01:00–02:00.
        boolean morning = LocalTime.now().getHour() < 12;
        saveOrganisation("tellavik@upi", morning ? "13:00:00" : "01:00:00", morning ? "14:00:00" : "02:00:00");
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();

        wallet.findViewById(R.id.cv_wid_funds).performClick();

        // The toast shows the window in 12-hour form with AM or PM.
        assertEquals(morning ? "You can withdraw between 01:00 PM to 02:00 PM"
                : "You can withdraw between 01:00 AM to 02:00 AM", lastToast());
        assertNull(shadowOf(wallet).getNextStartedActivity());
    }

    // ---- AMoney ----

    @Test
    public void anUnpaidDepositIsRecordedButNotCredited() {
        Wallet wallet = openWalletFromHome();
        AMoney addMoney = follow(wallet, R.id.cv_add_funds, AMoney.class);
        waitUntil(() -> text(addMoney, R.id.wal_avl_price).equals("5000.0"));

        // answerPaid is false here, so the payment comes back unpaid and the toast reads "Payment
        // Cancel".
        deposit(addMoney, "500");

        waitUntil(() -> "Payment Cancel".equals(lastToast()));
        WHistory history = Robolectric.buildActivity(WHistory.class).setup().get();
        // The unpaid deposit is still recorded, as a Failure entry at row 0, the newest, and the
        // balance stays 5000.0.
        waitUntil(() -> row(history, 0, R.id.w_t_amt).equals("+ 500.0"));
        assertEquals("Failure", row(history, 0, R.id.w_t_status));
        assertEquals("5000.0", text(history, R.id.wal_avl_price));
    }

    @Test
    public void aPaidDepositIsCreditedAndTheSuccessPageOpens() {
        signInDemo();
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        AMoney addMoney = Robolectric.buildActivity(AMoney.class).setup().get();
        // Must be set before the deposit starts; the finally block resets it even when an
        // assertion fails.
        UpiPaidSwitch.answerPaid(true);
        try {
            deposit(addMoney, "600");

            Intent next = waitForStarted(addMoney);
            assertEquals(PSuccess.class.getName(), next.getComponent().getClassName());
            assertEquals("Payment Success", lastToast());
            // Also builds PSuccess from the intent it was started with, to check that it sets up
            // from those extras.
            Robolectric.buildActivity(PSuccess.class, next).setup();
        } finally {
            UpiPaidSwitch.answerPaid(false);
        }
        Wallet wallet = Robolectric.buildActivity(Wallet.class).setup().get();
        // 5000 plus the 600 deposit gives ₹5,600.
        waitUntil(() -> text(wallet, R.id.wal_avl_price).equals("₹5,600"));
    }

    @Test
    public void aDepositBelowTheMinimumIsRefused() {
        signInDemo();
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        AMoney addMoney = Robolectric.buildActivity(AMoney.class).setup().get();

        deposit(addMoney, "");
        assertEquals("Enter Point to add", lastToast());
        // 499 is below the 500.0 minimum; the deposit of 500 in the unpaid test passes this check.
        deposit(addMoney, "499");
        assertEquals("Deposit point should be greater than 500.0", lastToast());

        assertNull(ShadowDialog.getLatestDialog()); // no request was sent
        assertNull(shadowOf(addMoney).getNextStartedActivity());
    }

    @Test
    public void withNoUpiIdTheDepositIsRequestedOnWhatsApp() {
        signInDemo();
        // With an empty UPI id, AMoney asks for the deposit over WhatsApp instead of taking a
        // payment.
        saveOrganisation("", "00:00:00", "23:59:59");
        AMoney addMoney = Robolectric.buildActivity(AMoney.class).setup().get();

        deposit(addMoney, "700");
        assertEquals("Currently, we are not accepting payment through app, please contact on our number.", lastToast());
        // The WhatsApp intent is only seen after the looper advances, so 500 ms are idled first.
        idleFor(500);

        Intent request = shadowOf(addMoney).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, request.getAction());
        assertEquals("com.whatsapp", request.getPackage());
        assertEquals("9000000002@s.whatsapp.net", request.getStringExtra("jid"));
        // The amount appears as a double, so 700 becomes 700.0.
        assertTrue(request.getStringExtra(Intent.EXTRA_TEXT).startsWith("I want to deposit 700.0\nMy Name : Demo Player"));
        assertNull(ShadowDialog.getLatestDialog()); // nothing sent to add_wallet.php
    }

    // ---- WMoney ----

    @Test
    public void aWithdrawRequestShowsInTheWithdrawHistory() {
        Wallet wallet = openWalletFromHome();
        WMoney withdraw = follow(wallet, R.id.cv_wid_funds, WMoney.class);
        waitUntil(() -> text(withdraw, R.id.wal_avl_price).equals("5000.0"));

        CustomSearchableSpinner method = withdraw.findViewById(R.id.sp_pmethod);
        method.performClick();
        // The custom spinner lists its choices in a dialog's lv_items ListView; the first choice
        // is Paytm.
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.lv_items);
        assertEquals("Paytm", choices.getItemAtPosition(0));
        shadowOf(choices).performItemClick(0);
        ((EditText) withdraw.findViewById(R.id.ed_amt)).setText("1000");
        withdraw.findViewById(R.id.btn_send_money).performClick();

        Intent next = waitForStarted(withdraw);
        // After a request succeeds, WMoney starts WHistory with type "request".
        assertEquals("request", next.getStringExtra("type"));
        WHistory history = Robolectric.buildActivity(WHistory.class, next).setup().get();
        // The server data already hold one pending 1000 request, so the new one makes two. The
        // balance drops to 4000.0 when the request is made.
        waitUntil(() -> adapterCount(history) == 2);
        assertEquals("4000.0", text(history, R.id.wal_avl_price));
        assertEquals("- 1000.0", row(history, 0, R.id.w_t_amt));
        assertEquals("Pending", row(history, 0, R.id.w_t_status));
    }

    @Test
    public void withNoSavedPaymentDetailsWithdrawOpensProfile() {
        signInDemo();
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");

        // Home was never opened, so no payment details are saved, and WMoney turns the user to
        // Profile as soon as it starts.
        WMoney withdraw = Robolectric.buildActivity(WMoney.class).setup().get();

        assertEquals("Add Your Bank & Other Details", lastToast());
        assertEquals(Profile.class.getName(), waitForStarted(withdraw).getComponent().getClassName());
    }

    @Test
    public void aWithdrawOfTooFewOrTooManyPointsIsRefused() {
        WMoney withdraw = withdrawScreenWithPaytmSaved();

        // Checks run in this order: empty, then more than the 5000 balance (5001), then below the
        // 1000.0 minimum (999).
        withdrawPoints(withdraw, "");
        assertEquals("Enter Point to withdraw", lastToast());
        withdrawPoints(withdraw, "5001");
        assertEquals("Low Point in wallet!", lastToast());
        withdrawPoints(withdraw, "999");
        assertEquals("Withdrawal point should be greater than 1000.0", lastToast());

        assertNull(ShadowDialog.getLatestDialog()); // no request was sent
        assertNull(shadowOf(withdraw).getNextStartedActivity());
    }

    @Test
    public void aWithdrawTheServerRefusesShowsItsMessage() {
        WMoney first = withdrawScreenWithPaytmSaved();
        // Both screens load the same 5000 balance before either withdraws.
        WMoney second = Robolectric.buildActivity(WMoney.class).setup().get();
        waitUntil(() -> text(second, R.id.wal_avl_price).equals("5000.0"));

        withdrawPoints(first, "3000");
        // Waiting for the first screen to move on ensures its 3000 is taken (leaving 2000) before
        // the second sends its own 3000.
        waitForStarted(first);
        withdrawPoints(second, "3000"); // the balance it shows is no longer there

        // The refusal text comes from the server's answer, shown as a toast.
        waitUntil(() -> "Insufficient balance in wallet".equals(lastToast()));
        assertNull(shadowOf(second).getNextStartedActivity());
    }

    @Test
    public void aWithdrawAndAPaidDepositsStatusGiveUpWhenTheServerRefuses() {
        WMoney withdraw = withdrawScreenWithPaytmSaved();
        // The refusal is set up after the screen has loaded, so only the withdraw request itself
        // is refused and not the balance fetch.
        AtomicInteger withdrawRefusals = server.refuse("/api/withdraw_request.php");
        withdrawPoints(withdraw, "1000");
        assertGaveUpAtOnce(withdrawRefusals);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(withdraw).getNextStartedActivity());

        AMoney addMoney = Robolectric.buildActivity(AMoney.class).setup().get();
        // A paid deposit reports its status to wallet_status.php; refusing that path must leave
        // the user on AMoney with a notice instead of opening PSuccess.
        AtomicInteger statusRefusals = server.refuse("/api/wallet_status.php");
        UpiPaidSwitch.answerPaid(true);
        try {
            deposit(addMoney, "600");
            assertGaveUpAtOnce(statusRefusals);
        } finally {
            UpiPaidSwitch.answerPaid(false);
        }
        assertEquals("Payment not recorded, please contact us", lastToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(addMoney).getNextStartedActivity());
    }

    @Test
    public void anUnreadableBalanceLeavesTheWalletScreensUsable() throws IOException {
        signInDemo();
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        // An empty avail_amount is a well-formed answer whose balance cannot be read; all three
        // screens are built against it.
        AtomicReference<String> answer = answerAllWith("{\"error\":\"false\",\"avail_amount\":\"\"}");
        Set<Thread> before = volleyThreads();
        Robolectric.buildActivity(Wallet.class).setup();
        Robolectric.buildActivity(WMoney.class).setup();
        Robolectric.buildActivity(AMoney.class).setup();
        assertQueuesStopped(before); // each took the answer

        // The first body tried again is that empty-amount answer, then an error answer, then a
        // non-JSON page; for each one, the history screen must end with its loading dialog closed.
        for (String unreadable : List.of(answer.get(), "{\"error\":\"true\",\"msg\":\"User not found\"}", "<html>Busy</html>")) {
            answer.set(unreadable);
            history("transaction");
            waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
    }

    // ---- WHistory ----

    @Test
    public void transactionHistoryListsTheWalletAndOpensAReceipt() {
        Wallet wallet = openWalletFromHome();
        WHistory history = follow(wallet, R.id.cv_trans_history, WHistory.class);

        waitUntil(() -> adapterCount(history) == 2);
        assertEquals("5000.0", text(history, R.id.wal_avl_price));
        assertEquals("- 1000.0", row(history, 0, R.id.w_t_amt));
        assertEquals("+ 6000.0", row(history, 1, R.id.w_t_amt));
        assertEquals("Success", row(history, 1, R.id.w_t_status));
        // The deposit at row 1 has no receipt, so its image view is hidden; the withdraw at row 0
        // has one and is tapped next.
        assertEquals(View.GONE, rowView(history, 1, R.id.p_image).getVisibility());

        rowView(history, 0, R.id.p_image).performClick();

        TouchImageView receipt = ShadowDialog.getLatestDialog().findViewById(R.id.iv_image);
        // The receipt image loads in the background, so the test waits for a drawable.
        waitUntil(() -> receipt.getDrawable() != null);
    }

    @Test
    public void eachHistoryShowsItsOwnKindOfEntries() {
        signInDemo();
        // Places one bid through the game endpoint, adding an entry that the bid history shows as
        // - 10.0.
        post("/api/multibid_game.php", "type", "start", "u_id", "1", "g_id", "1", "from_time", "10:00:00",
                "to_time", "12:00:00", "game_name", "MORNING STAR", "sub_game", "Single Digits", "bid_array", "5-10-open|");

        WHistory bids = history("bid");
        waitUntil(() -> adapterCount(bids) == 1);
        assertEquals("- 10.0", row(bids, 0, R.id.w_t_amt));
        WHistory requests = history("request");
        waitUntil(() -> adapterCount(requests) == 1);
        assertEquals("- 1000.0", row(requests, 0, R.id.w_t_amt));
        WHistory wins = history("win");
        waitUntil(() -> adapterCount(wins) == 0);
        WHistory all = history("transaction");
        // The transaction history holds every kind: the new bid plus the two entries already there
        // (the 1000 request and the 6000 deposit).
        waitUntil(() -> adapterCount(all) == 3);
    }

    @Test
    public void historyLoadsFurtherPagesWithTheirReceiptsAsTheUserScrolls() {
        signInDemo();
        // 25 failed deposits plus the 2 existing entries make 27, more than the first page of 20
        // holds.
        for (int i = 0; i < 25; i++) {
            post("/api/add_wallet.php", "f_uid", "1", "amount", "100", "status", "failure");
        }
        WHistory history = history("transaction");
        waitUntil(() -> adapterCount(history) == 20);

        scrollToEnd(history);
        // One scroll to the end loads the remaining 7, making 27; row 26, the oldest, is the 6000
        // deposit, and row 25 is the request with a receipt.
        waitUntil(() -> adapterCount(history) == 27);
        assertEquals("+ 6000.0", row(history, 26, R.id.w_t_amt));
        assertEquals(View.VISIBLE, rowView(history, 25, R.id.p_image).getVisibility());

        scrollToEnd(history);
        // A further scroll finds nothing more, shows the toast and leaves the count at 27.
        waitUntil(() -> "All data loaded.".equals(lastToast()));
        assertEquals(27, adapterCount(history));
    }

    // ---- GameRate ----

    @Test
    public void gameRatesShowTheServersRates() {
        Home home = openHome();
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_grate, 0);
        Intent next = waitForStarted(home);
        assertEquals(GameRate.class.getName(), next.getComponent().getClassName());

        GameRate rates = Robolectric.buildActivity(GameRate.class, next).setup().get();

        // Section titles and rate rows share one list of 16 rows; row 0 and row 14 are titles.
        waitUntil(() -> adapterCount(rates) == 16);
        assertEquals("Game Win Ratio For All Bids", text(rowView(rates, 0, R.id.tv_title)));
        // Each rate row shows "₹rate ON ₹1 : name".
        assertEquals("₹9.5 ON ₹1 : Single Digits", text(rowView(rates, 1, R.id.tv_name)));
        assertEquals("₹95.0 ON ₹1 : Jodi Digits", text(rowView(rates, 2, R.id.tv_name)));
        assertEquals("Roulette Game Win Ratio", text(rowView(rates, 14, R.id.tv_title)));
        assertEquals("₹9.0 ON ₹1 : Roulette Game", text(rowView(rates, 15, R.id.tv_name)));
    }

    @Test
    public void gameRatesGiveUpWhenTheServerRefusesAndBackLeavesThem() {
        AtomicInteger refusals = server.refuse("/api/organisation.php");
        GameRate rates = Robolectric.buildActivity(GameRate.class).setup().get();
        assertGaveUpAtOnce(refusals);
        // After giving up, the screen must stop its refresh indicator.
        waitUntil(() -> !refreshing(rates));

        // Leaving GameRate goes to Profile, not Home.
        assertLeaves(rates, false, Profile.class);
    }

    @Test
    public void backAndUpLeaveTheWalletScreensForHome() {
        signInDemo();
        assertLeaves(Robolectric.buildActivity(Wallet.class).setup().get(), false, Home.class);
        assertLeaves(Robolectric.buildActivity(AMoney.class).setup().get(), true, Home.class);
        assertLeaves(Robolectric.buildActivity(WMoney.class).setup().get(), false, Home.class);
        assertLeaves(history("transaction"), true, Home.class);
        assertLeaves(Robolectric.buildActivity(PSuccess.class).setup().get(), false, Home.class);
    }

    // ---- helpers ----

    /** Puts a server that answers every request with the body (changeable) in place of the stand-in. */
    private AtomicReference<String> answerAllWith(String body) throws IOException {
        // The body is held in an AtomicReference, so a test can change it between requests while
        // the server thread reads it.
        AtomicReference<String> answer = new AtomicReference<>(body);
        // Port 0 lets the system pick a free port on the loopback address.
        fixedServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        fixedServer.createContext("/", exchange -> {
            // The request body is read fully before replying.
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = answer.get().getBytes(UTF_8);
            // The length is the UTF-8 byte count, not the character count; the rupee sign, for
            // example, takes 3 bytes.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        fixedServer.start();
        // Setting http.proxyPort to this server's port routes HTTP requests made through a proxy
        // on this host to it.
        System.setProperty("http.proxyPort", String.valueOf(fixedServer.getAddress().getPort()));
        return answer;
    }

    /** Signs the demo user in and opens Home, which saves the organisation settings and payment details. */
    private static Home openHome() {
        signInDemo();
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        // Both values are written by Home after its requests return, so waiting for them makes
        // later screens find the settings and payment details.
        waitUntil(() -> !org().getString("wotime", "").isEmpty()
                && !session().getString("uPaytm", "").isEmpty());
        return home;
    }

    /** Home's toolbar wallet button, then the Wallet screen it starts. */
    private static Wallet openWalletFromHome() {
        Home home = openHome();
        Toolbar toolbar = home.findViewById(R.id.toolbar);
        // The wallet entry is a toolbar action view, so its view is clicked directly.
        toolbar.getMenu().findItem(R.id.wallet).getActionView().performClick();
        Intent next = waitForStarted(home);
        assertEquals(Wallet.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(Wallet.class, next).setup().get();
    }

    /** The withdraw screen of the demo user, with the Paytm number saved as Home saves it, balance loaded. */
    private static WMoney withdrawScreenWithPaytmSaved() {
        signInDemo();
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        // commit writes synchronously, so WMoney finds the details as soon as it is created.
        session().edit().putString("uPaytm", "9876543210").putString("uPhonepe", "")
                .putString("uGooglePe", "").putString("uBank", "").commit();
        WMoney withdraw = Robolectric.buildActivity(WMoney.class).setup().get();
        waitUntil(() -> text(withdraw, R.id.wal_avl_price).equals("5000.0"));
        return withdraw;
    }

    /** Clicks the view and returns the class it starts; the history type, when given, must be the one sent. */
    private static Class<?> opened(Activity from, int viewId, String historyType) {
        from.findViewById(viewId).performClick();
        Intent next = waitForStarted(from);
        if (historyType != null) {
            assertEquals(historyType, next.getStringExtra("type"));
        }
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // Wraps the checked exception so the helper can be used inside test methods without a
            // throws clause.
            throw new AssertionError(e);
        }
    }

    /** Clicks the view and starts the screen it opens. */
    private static <T extends Activity> T follow(Activity from, int viewId, Class<T> screen) {
        from.findViewById(viewId).performClick();
        Intent next = waitForStarted(from);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    private static WHistory history(String type) {
        return Robolectric.buildActivity(WHistory.class, new Intent(context(), WHistory.class).putExtra("type", type))
                .setup().get();
    }

    private static void deposit(AMoney screen, String points) {
        ((EditText) screen.findViewById(R.id.ed_amt)).setText(points);
        screen.findViewById(R.id.btn_add_money).performClick();
    }

    private static void withdrawPoints(WMoney screen, String points) {
        ((EditText) screen.findViewById(R.id.ed_amt)).setText(points);
        screen.findViewById(R.id.btn_send_money).performClick();
    }

    private static RecyclerView list(Activity screen) {
        // GameRate keeps its list in rv_list; the other screens use t_rec_view.
        return screen.findViewById(screen instanceof GameRate ? R.id.rv_list : R.id.t_rec_view);
    }

    private static int adapterCount(Activity screen) {
        RecyclerView list = list(screen);
        // Returns -1 while no adapter is set, so waiting for a count, including 0, does not pass
        // before the list has loaded.
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    /** A view of the row at the position, once the list has laid it out. */
    private static View rowView(Activity screen, int position, int viewId) {
        RecyclerView list = list(screen);
        // RecyclerView only has holders for rows it has laid out, so the row is scrolled into
        // place before it is looked up.
        list.scrollToPosition(position);
        final RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        // The one-element array carries the holder out of the lambda.
        waitUntil(() -> (holder[0] = list.findViewHolderForAdapterPosition(position)) != null);
        return holder[0].itemView.findViewById(viewId);
    }

    private static String row(Activity screen, int position, int viewId) {
        return text(rowView(screen, position, viewId));
    }

    private static void scrollToEnd(Activity screen) {
        RecyclerView list = list(screen);
        // Scrolling to the last item and then by a large offset reaches the end of the list, which
        // asks for the next page; 3000 ms are then idled so it can load.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitUntil(() -> true);
        list.scrollBy(0, 100000);
        idleFor(3000);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** A form POST to the stand-in server, as another screen of the app sends it. */
    private static void post(String path, String... keysAndValues) {
        StringBuilder form = new StringBuilder();
        // keysAndValues must alternate keys and values; only the values are URL-encoded, so
        // "5-10-open|" is sent as "5-10-open%7C".
        for (int i = 0; i < keysAndValues.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                    .append(URLEncoder.encode(keysAndValues[i + 1], UTF_8));
        }
        try {
            // Each post must succeed, shown by "error":"false" in the answer, so the test fails at
            // once if setup data could not be stored.
            assertTrue(AppTestBase.post("http://backend.example" + path, form.toString()).contains("\"error\":\"false\""));
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
