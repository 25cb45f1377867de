/*
 * Robolectric tests of placing market bids as the signed-in demo user. openMarket taps a market's
 * play button on Home to reach GameType1. openTile taps one of its tiles to reach GameBid,
 * StandardBid or SangamBid, and waits until the wallet badge reads 5,000 and the number lists have
 * loaded. The other helpers fill fields, tap add or submit and confirm through the latest dialog.
 * Because the badge reads 5,000 when a bid screen opens, each expected balance is 5,000 minus the
 * points paid. Tests also cover the toasts for refused input, and check that a refused request is
 * sent once and the submit button comes back.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.a2step.type.GameType1;
import com.tellavik.a3step.Home;
import com.tellavik.a4step.bid.activity.GameBid;
import com.tellavik.a4step.bid.activity.SangamBid;
import com.tellavik.a4step.bid.activity.StandardBid;
import com.tellavik.a4step.helper.NumberItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Market bids: Home's market list, GameType1's tiles and the three bid screens. */
public class MarketBidTest extends AppTestBase {

    // GameType1's tiles, in the order it lists them
    private static final int SINGLE_DIGITS = 0, JODI = 1, SINGLE_PANA = 2, DOUBLE_PANA = 3, TRIPLE_PANA = 4,
            HALF_SANGAM = 5, FULL_SANGAM = 6, ODD_EVEN = 7, RED_BRACKET = 8, SP_DP_TP = 9;

    /**
     * Every test runs signed in as the demo user.
     */
    @Before
    public void signedIn() {
        signInDemo();
    }

    // ---- the jobs ----

    @Test
    public void singleDigitBidsAreAddedRemovedAndPaidFromTheWallet() {
        GameType1 types = openMarket("MORNING STAR");
        // The ten tiles match the ten position constants above.
        assertEquals(10, ((RecyclerView) types.findViewById(R.id.rv_list)).getAdapter().getItemCount());
        GameBid bid = openTile(types, SINGLE_DIGITS, GameBid.class);

        // Two bids are added and the second row (7 for 30) is removed, leaving 5 for 20. The
        // confirmation then shows 20.0, and the wallet drops from 5,000 to 4,980.
        addBid(bid, "5", "20");
        addBid(bid, "7", "30");
        RecyclerView list = bid.findViewById(R.id.points_list);
        assertEquals(2, list.getAdapter().getItemCount());
        row(list, 1).findViewById(R.id.iv_bid_remove).performClick();
        assertEquals(1, list.getAdapter().getItemCount());

        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("20.0", text(confirm(), R.id.tv_amount));
        submitConfirmed();

        // After a successful bid the screen opens a new GameBid, and that screen's wallet badge is
        // the one checked.
        GameBid again = follow(waitForStarted(bid), GameBid.class);
        assertEquals("Bid placed successfully", lastToast());
        waitUntil(() -> "4,980".equals(wallet(again)));
    }

    @Test
    public void halfSangamBidIsPaidFromTheWallet() {
        SangamBid bid = openTile(openMarket("MORNING STAR"), HALF_SANGAM, SangamBid.class);

        // Open digit 5 with close pana 123 for 50 points costs exactly the points: 5,000 − 50 =
        // 4,950.
        submitSangam(bid, "5", "", "", "123", "50");
        assertEquals("50.0", text(confirm(), R.id.tv_amount));
        submitConfirmed();

        SangamBid again = follow(waitForStarted(bid), SangamBid.class);
        assertEquals("Bid placed successfully", lastToast());
        waitUntil(() -> "4,950".equals(wallet(again)));
    }

    @Test
    public void oddDigitsAreBidTogetherAndPaidFromTheWallet() {
        StandardBid bid = openTile(openMarket("MORNING STAR"), ODD_EVEN, StandardBid.class);
        // The odd-even tile starts with the odd digits chosen; 10 points on each of five digits
        // gives 5 bids, 50.0 in total and a wallet of 4,950.
        assertEquals(List.of("1", "3", "5", "7", "9"), chips(bid));

        ((EditText) bid.findViewById(R.id.ed_points)).setText("10");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("5", text(confirm(), R.id.tv_bids));
        assertEquals("50.0", text(confirm(), R.id.tv_amount));
        submitConfirmed();

        StandardBid again = follow(waitForStarted(bid), StandardBid.class);
        assertEquals("Bid placed successfully", lastToast());
        waitUntil(() -> "4,950".equals(wallet(again)));
    }

    // ---- rules of the bid screens ----

    @Test
    public void aDigitMustBeOneOfItsTypesNumbers() {
        GameType1 types = openMarket("MORNING STAR");
        // Each row holds a tile, a number that type accepts, one it refuses as not of the type,
        // and one of the wrong length. An empty entry is skipped by the loop. For example, single
        // pana accepts 128 but refuses 112 and 12. Both refusals must show "Invalid Digits", and
        // only the accepted number may reach the list.
        String[][] cases = {
            // tile, accepted, refused (not of the type), refused (length)
            {"" + SINGLE_PANA, "128", "112", "12"},
            {"" + DOUBLE_PANA, "112", "128", "11"},
            {"" + TRIPLE_PANA, "000", "100", "00"},
            {"" + JODI, "45", "", "4"},
            {"" + RED_BRACKET, "05", "45", "5"},
        };
        for (String[] c : cases) {
            // Each case opens a fresh GameBid, so a count of 1 means only the accepted number was
            // added.
            GameBid bid = openTile(types, Integer.parseInt(c[0]), GameBid.class);
            for (String refused : new String[] {c[2], c[3]}) {
                if (!refused.isEmpty()) {
                    addBid(bid, refused, "10");
                    assertEquals(c[0] + ": " + refused, "Invalid Digits", lastToast());
                }
            }
            addBid(bid, c[1], "10");
            assertEquals(c[0] + ": " + c[1], 1, ((RecyclerView) bid.findViewById(R.id.points_list)).getAdapter().getItemCount());
        }
    }

    @Test
    public void theDigitFieldSuggestsTheNumbersOfItsType() {
        GameBid bid = openTile(openMarket("MORNING STAR"), DOUBLE_PANA, GameBid.class);
        ListAdapter suggestions = ((AutoCompleteTextView) bid.findViewById(R.id.ac_digits)).getAdapter();

        ((Filterable) suggestions).getFilter().filter("55");
        waitUntil(() -> suggestions.getCount() > 0);

        Set<String> shown = new HashSet<>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            shown.add(((NumberItem) suggestions.getItem(i)).getNumber());
        }
        assertEquals(Set.of("550", "556", "557", "558", "559"), shown);
    }

    @Test
    public void pointsBelowTheMinimumAreRefused() {
        GameBid bid = openTile(openMarket("MORNING STAR"), SINGLE_DIGITS, GameBid.class);
        RecyclerView list = bid.findViewById(R.id.points_list);

        // Empty points give "Enter Points" and 9 is refused, yet 10 is accepted, so the minimum of
        // 10 itself is allowed.
        addBid(bid, "5", "");
        assertEquals("Enter Points", lastToast());
        addBid(bid, "5", "9");
        assertEquals("Points should be greater than 10", lastToast());
        assertEquals(0, list.getAdapter().getItemCount());
        addBid(bid, "5", "10");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void onceTheMarketHasOpenedOnlyCloseBidsAreTaken() {
        // In MILAN DAY, single digits refuse open bids until the close session is chosen, after
        // which the added row is marked "close". Jodi still shows the closed label, and full
        // sangam's submit stays disabled.
        GameType1 types = openMarket("MILAN DAY");
        GameBid bid = openTile(types, SINGLE_DIGITS, GameBid.class);
        Button add = bid.findViewById(R.id.btn_add);
        assertEquals("Bidding Closed", add.getText().toString());
        assertFalse(add.isEnabled());

        bid.findViewById(R.id.rb_close).performClick();
        assertTrue(add.isEnabled());
        addBid(bid, "5", "10");
        RecyclerView list = bid.findViewById(R.id.points_list);
        assertEquals("close", ((TextView) row(list, 0).findViewById(R.id.tv_bid_session)).getText().toString());

        GameBid jodi = openTile(types, JODI, GameBid.class);
        assertEquals("Bidding Closed", ((Button) jodi.findViewById(R.id.btn_add)).getText().toString());
        SangamBid sangam = openTile(types, FULL_SANGAM, SangamBid.class);
        assertFalse(sangam.findViewById(R.id.btn_subm).isEnabled());
    }

    @Test
    public void bidsTheWalletCannotCoverAreRefused() {
        GameType1 types = openMarket("MORNING STAR");
        GameBid bid = openTile(types, SINGLE_DIGITS, GameBid.class);
        // Submitting an empty list gives "No Bid Added". A bid of 5001 points exceeds the 5,000
        // shown, so it is refused before any confirmation dialog appears.
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("No Bid Added", lastToast());
        addBid(bid, "5", "5001");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("Low balance in wallet!", lastToast());
        assertNull(ShadowDialog.getLatestDialog());

        // A second screen still counts the 5000 the wallet held when it opened: the server refuses.
        GameBid second = openTile(types, SINGLE_DIGITS, GameBid.class);
        // The first screen pays 3000, leaving 2,000 on the server. The second screen's 3000 bid
        // still passes its own check against 5,000, so only the server refuses it, and submit
        // stays visible for another try.
        row((RecyclerView) bid.findViewById(R.id.points_list), 0).findViewById(R.id.iv_bid_remove).performClick();
        addBid(bid, "5", "3000");
        bid.findViewById(R.id.btn_subm).performClick();
        submitConfirmed();
        waitForStarted(bid);
        addBid(second, "6", "3000");
        second.findViewById(R.id.btn_subm).performClick();
        submitConfirmed();
        waitUntil(() -> "Insufficient balance in wallet".equals(lastToast()));
        assertEquals(View.VISIBLE, second.findViewById(R.id.btn_subm).getVisibility());
    }

    @Test
    public void sangamPanasMustBePanasAndCloseHalfSangamTakesOpenPanaAndCloseDigit() {
        GameType1 types = openMarket("MORNING STAR");
        SangamBid full = openTile(types, FULL_SANGAM, SangamBid.class);
        // Each bad full sangam is refused by a toast before confirmation: 121 as the open pana, 12
        // as the close pana, 5 points below the minimum, and 5001 over the wallet.
        submitSangam(full, "", "", "121", "123", "10");
        assertEquals("Invalid Open Pana", lastToast());
        submitSangam(full, "", "", "123", "12", "10");
        assertEquals("Invalid Close Pana", lastToast());
        submitSangam(full, "", "", "123", "456", "5");
        assertEquals("Points should be greater than 10", lastToast());
        submitSangam(full, "", "", "123", "456", "5001");
        assertEquals("Low balance in wallet!", lastToast());
        assertNull(ShadowDialog.getLatestDialog());

        SangamBid half = openTile(types, HALF_SANGAM, SangamBid.class);
        // Choosing close on half sangam swaps the open digit field for the open pana field, so
        // this bid is open pana 123 with close digit 7.
        half.findViewById(R.id.rb_close).performClick();
        assertEquals(View.VISIBLE, half.findViewById(R.id.ll_openpana).getVisibility());
        assertEquals(View.GONE, half.findViewById(R.id.ll_opendigit).getVisibility());
        submitSangam(half, "", "7", "123", "", "10");
        submitConfirmed();
        waitForStarted(half);
        assertEquals("Bid placed successfully", lastToast());
    }

    @Test
    public void spDpTpListsThePanasOfTheDigit() {
        StandardBid bid = openTile(openMarket("MORNING STAR"), SP_DP_TP, StandardBid.class);
        ((EditText) bid.findViewById(R.id.ac_digits)).setText("8");
        bid.findViewById(R.id.cb_sp).performClick();
        List<String> single = chips(bid);
        assertEquals(12, single.size());
        assertTrue(single.contains("567"));
        for (String pana : single) {
            assertEquals(pana, 8, digitSum(pana) % 10);
        }

        bid.findViewById(R.id.cb_dp).performClick();
        bid.findViewById(R.id.cb_tp).performClick();
        List<String> all = chips(bid);
        // Double and triple panas add 9 and 1 more; 666 is the triple (18). Removing one chip
        // leaves 21, so 10 points each is 210.0 and the wallet falls to 4,790.
        assertEquals(12 + 9 + 1, all.size());
        assertTrue(all.contains("666"));
        for (String pana : all) {
            assertEquals(pana, 8, digitSum(pana) % 10);
        }
        RecyclerView list = bid.findViewById(R.id.points_list);
        row(list, 0).findViewById(R.id.iv_chip_remove).performClick();
        assertEquals(21, list.getAdapter().getItemCount());

        ((EditText) bid.findViewById(R.id.ed_points)).setText("10");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("210.0", text(confirm(), R.id.tv_amount));
        submitConfirmed();
        StandardBid again = follow(waitForStarted(bid), StandardBid.class);
        assertEquals("Bid placed successfully", lastToast());
        waitUntil(() -> "4,790".equals(wallet(again)));
    }

    @Test
    public void oddEvenPointsCountOncePerDigitAgainstMinimumAndWallet() {
        // Points are charged once per digit over five digits. 1 point makes 5, which is below the
        // minimum of 10. 2 points makes 10.0, which is accepted. 1001 points makes 5,005, which is
        // more than the wallet.
        StandardBid bid = openTile(openMarket("MORNING STAR"), ODD_EVEN, StandardBid.class);
        bid.findViewById(R.id.rb_even).performClick();
        assertEquals(List.of("0", "2", "4", "6", "8"), chips(bid));
        bid.findViewById(R.id.rb_odd).performClick();

        EditText points = bid.findViewById(R.id.ed_points);
        points.setText("1");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("Points should be greater than 10", lastToast());
        points.setText("2");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("10.0", text(confirm(), R.id.tv_amount));
        // Cancelling the confirmation leaves the screen ready for the next submit.
        confirm().findViewById(R.id.btt_cancel).performClick();
        points.setText("1001");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("Low balance in wallet!", lastToast());
    }

    @Test
    public void aBidTheServerRefusesIsSentOnceAndTheSubmitButtonComesBack() {
        GameType1 types = openMarket("MORNING STAR");
        // refuse returns the counter that assertGaveUpAtOnce reads. GameBid sends
        // multibid_game.php, and the odd-even StandardBid sends game.php.
        AtomicInteger multiBids = server.refuse("/api/multibid_game.php");
        GameBid bid = openTile(types, SINGLE_DIGITS, GameBid.class);
        addBid(bid, "5", "20");
        bid.findViewById(R.id.btn_subm).performClick();
        submitConfirmed();
        assertGaveUpAtOnce(multiBids);
        assertEquals(View.VISIBLE, bid.findViewById(R.id.btn_subm).getVisibility());

        AtomicInteger bids = server.refuse("/api/game.php");
        StandardBid odd = openTile(types, ODD_EVEN, StandardBid.class);
        ((EditText) odd.findViewById(R.id.ed_points)).setText("10");
        odd.findViewById(R.id.btn_subm).performClick();
        submitConfirmed();
        assertGaveUpAtOnce(bids);
        assertEquals(View.VISIBLE, odd.findViewById(R.id.btn_subm).getVisibility());
    }

    @Test
    public void backAndUpLeaveTheMarketsBidScreens() {
        GameType1 types = openMarket("MORNING STAR");
        // The second argument switches between the two ways of leaving; each bid screen goes back
        // to GameType1, and GameType1 goes back to Home.
        assertLeaves(openTile(types, SINGLE_DIGITS, GameBid.class), false, GameType1.class);
        assertLeaves(openTile(types, ODD_EVEN, StandardBid.class), true, GameType1.class);
        assertLeaves(openTile(types, HALF_SANGAM, SangamBid.class), false, GameType1.class);
        assertLeaves(types, true, Home.class);
    }

    // ---- helpers ----

    /** Home as the user sees it after signing in; taps the market's play button. */
    private GameType1 openMarket(String name) {
        // Five market rows and a stored point_minimum mean both the market list and the settings
        // have loaded before a row is tapped.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        RecyclerView markets = home.findViewById(R.id.game_list);
        waitUntil(() -> markets.getAdapter() != null && markets.getAdapter().getItemCount() == 5
                && org().contains("point_minimum"));
        // Rows are matched on tv_game text, and rl_play opens GameType1; a name with no row fails
        // the test.
        for (int i = 0; i < markets.getAdapter().getItemCount(); i++) {
            View row = row(markets, i);
            if (((TextView) row.findViewById(R.id.tv_game)).getText().toString().equals(name)) {
                row.findViewById(R.id.rl_play).performClick();
                return follow(waitForStarted(home), GameType1.class);
            }
        }
        throw new AssertionError("no market " + name);
    }

    /** Taps a bid type's tile on GameType1; the bid screen has loaded its numbers and the wallet. */
    private <T extends Activity> T openTile(GameType1 types, int position, Class<T> screen) {
        RecyclerView tiles = types.findViewById(R.id.rv_list);
        waitUntil(() -> tiles.getAdapter() != null);
        row(tiles, position).findViewById(R.id.iv_type).performClick();
        T bid = follow(waitForStarted(types), screen);
        // Only when the spinner has stopped, the badge reads 5,000 and the number lists are in is
        // the screen ready. ShadowDialog.reset then clears dialogs from loading, so confirm() and
        // assertNull see only dialogs from the test's own steps.
        waitUntil(() -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) bid.findViewById(R.id.s_rlayout)).isRefreshing()
                && "5,000".equals(wallet(bid)) && numbersLoaded(bid, position));
        ShadowDialog.reset();
        return bid;
    }

    /** Each number list the screen asks the server for has come: its field has its adapter. */
    private static boolean numbersLoaded(Activity bid, int position) {
        // Half sangam fills all four fields, full sangam only the two panas, and GameBid and the
        // odd-even StandardBid the digit field. SP DP TP needs none.
        int[] fields = bid instanceof SangamBid
                ? (position == HALF_SANGAM
                        ? new int[] {R.id.ac_opendigit, R.id.ac_closeDigit, R.id.ac_openPana, R.id.ac_closepana}
                        : new int[] {R.id.ac_openPana, R.id.ac_closepana})
                : (bid instanceof GameBid || position == ODD_EVEN ? new int[] {R.id.ac_digits} : new int[0]);
        for (int field : fields) {
            // A field without an adapter has not received its list yet.
            if (((AutoCompleteTextView) bid.findViewById(field)).getAdapter() == null) {
                return false;
            }
        }
        return true;
    }

    /** The wallet badge of a bid screen's toolbar. */
    private static String wallet(Activity bid) {
        TextView badge = bid.findViewById(R.id.wallet_badge);
        // Returns null while the badge is missing or hidden, so waits keep polling until a balance
        // shows.
        return badge == null || badge.getVisibility() != View.VISIBLE ? null : badge.getText().toString();
    }

    /** The digits or pannas StandardBid shows as chips. */
    private static List<String> chips(StandardBid bid) {
        RecyclerView list = bid.findViewById(R.id.points_list);
        // Chips can appear after the click that chooses them, so at least one row is awaited.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) row(list, i).findViewById(R.id.tv_chip_digits)).getText().toString());
        }
        return shown;
    }

    /**
     * The outcome is a new row in points_list or a refusal toast.
     */
    private static void addBid(GameBid bid, String digits, String points) {
        ((EditText) bid.findViewById(R.id.ac_digits)).setText(digits);
        ((EditText) bid.findViewById(R.id.ed_points)).setText(points);
        bid.findViewById(R.id.btn_add).performClick();
    }

    /**
     * Empty strings clear a field, so fields left over from an earlier call on the same screen
     * never leak into this bid.
     */
    private static void submitSangam(SangamBid bid, String openDigit, String closeDigit, String openPana,
            String closePana, String points) {
        ((EditText) bid.findViewById(R.id.ac_opendigit)).setText(openDigit);
        ((EditText) bid.findViewById(R.id.ac_closeDigit)).setText(closeDigit);
        ((EditText) bid.findViewById(R.id.ac_openPana)).setText(openPana);
        ((EditText) bid.findViewById(R.id.ac_closepana)).setText(closePana);
        ((EditText) bid.findViewById(R.id.et_points)).setText(points);
        bid.findViewById(R.id.btn_subm).performClick();
    }

    private static Dialog confirm() {
        // The confirmation must be showing, or the test fails with "confirmation shown".
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("confirmation shown", dialog != null && dialog.isShowing());
        return dialog;
    }

    private static void submitConfirmed() {
        // Tapping the confirmation's submit is what sends the bid to the server.
        confirm().findViewById(R.id.btt_submit).performClick();
    }

    private static int digitSum(String pana) {
        // Adds the digits of a pana, for example "567" gives 18, whose last digit is the chosen
        // digit 8.
        return pana.chars().map(c -> c - '0').sum();
    }
}
