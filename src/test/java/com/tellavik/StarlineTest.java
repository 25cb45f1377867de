/*
 * Exercises the Starline market as the signed-in demo user. Home's card opens StarlineGame's list
 * of seven slots, a running slot opens GameType2's six type tiles, and a tile opens StarlineBid,
 * where bids are added, confirmed in a dialog and sent. It also covers the chart, result history
 * and bid history reached from the slot list, and how each screen reacts when an endpoint is
 * refused. Helpers rebuild this navigation for every test by clicking the same views, then start
 * each next activity from the intent the previous one started. The demo wallet starts at 5,000
 * points, and the worked totals below depend on that.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellavik.a2step.type.GameType2;
import com.tellavik.a3step.GChart;
import com.tellavik.a3step.Home;
import com.tellavik.a3step.StarlineGame;
import com.tellavik.a4step.activity.BidHistory2;
import com.tellavik.a4step.activity.GameHistory2;
import com.tellavik.a4step.activity.ResultHistory1;
import com.tellavik.a4step.bid.activity.StarlineBid;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Starline, its bid history and its result history, from Home's Starline card. */
public class StarlineTest extends AppTestBase {

    // Positions in GameType2's tiles.
    private static final int ODD_EVEN = 0, SINGLE_DIGIT = 1, SINGLE_PANA = 2, SP_DP_TP = 5;

    /**
     * Runs before each test so every screen below finds the demo user's session.
     */
    @Before
    public void signedIn() {
        signInDemo();
    }

    @Test
    public void theStarlineCardListsTheSlotsAndASingleDigitBidIsPlaced() {
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View card = home.findViewById(R.id.cv_starline);
        // Waits until the card is visible and the organisation's point_minimum is stored, so both
        // loads have finished before the click.
        waitUntil(() -> card.getVisibility() == View.VISIBLE
                && org().getString("point_minimum", null) != null);
        card.performClick();
        Intent toStarline = waitForStarted(home);
        // Starline is market key 1; the same extras are rebuilt by starline() and market() below.
        assertEquals("1", toStarline.getStringExtra("type_key"));
        assertEquals("Tellavik Starline", toStarline.getStringExtra("type_name"));

        StarlineGame game = Robolectric.buildActivity(StarlineGame.class, toStarline).setup().get();
        RecyclerView slots = slotList(game);
        // The test server has seven slots. The first is closed and shows its result. The fourth is
        // the first still running, so its result is masked.
        assertEquals(7, slots.getAdapter().getItemCount());
        assertEquals("148-3", text(row(slots, 0), R.id.tv_result));
        assertEquals("Closed", text(row(slots, 0), R.id.tv_status));
        assertEquals("***-*", text(row(slots, 3), R.id.tv_result));
        assertEquals("Running", text(row(slots, 3), R.id.tv_status));
        row(slots, 3).findViewById(R.id.iv_play).performClick();

        // GameType2 is started from the intent the play click produced, so it gets the slot's
        // extras.
        GameType2 types = Robolectric.buildActivity(GameType2.class, waitForStarted(game)).setup().get();
        RecyclerView tiles = types.findViewById(R.id.rv_list);
        waitUntil(() -> tiles.getAdapter() != null);
        // Six tiles, in the order the position constants assume.
        assertEquals(6, tiles.getAdapter().getItemCount());
        row(tiles, SINGLE_DIGIT).findViewById(R.id.iv_type).performClick();

        StarlineBid bid = openedBid(types);
        // One Single Digit bid: digit 5 at 10 points.
        add(bid, "5", "10");
        assertEquals(1, ((RecyclerView) bid.findViewById(R.id.bid_list)).getAdapter().getItemCount());
        Dialog confirm = submit(bid);
        // The confirmation shows the total and the wallet after the bid, so 5,000 minus 10 gives
        // 4990.0, before anything is sent.
        assertEquals("10.0", text(confirm, R.id.tv_amount));
        assertEquals("4990.0", text(confirm, R.id.tv_awallet));
        confirm.findViewById(R.id.btt_submit).performClick();
        waitUntil(() -> "Bid placed successfully".equals(lastToast()));
        // After success StarlineBid starts itself again, giving a fresh bid screen.
        assertEquals(StarlineBid.class.getName(), waitForStarted(bid).getComponent().getClassName());
    }

    @Test
    public void theChartShowsTheStarlineChartAndBackReturnsToTheSameMarket() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineGame game = starline();
        // slotList is called only to wait for the slots, so the chart link is clicked on a loaded
        // screen.
        slotList(game);
        game.findViewById(R.id.tv_res_chart).performClick();

        GChart chart = Robolectric.buildActivity(GChart.class, waitForStarted(game)).setup().get();
        WebView page = chart.findViewById(R.id.webview);
        // The chart is a web page; the WebView's shadow records the URL it last loaded.
        assertEquals("http://games-server.example/back_end/starline_chart.php", shadowOf(page).getLastLoadedUrl());
        // Back from the chart restarts StarlineGame with the market's extras, rather than only
        // finishing back to it.
        chart.onBackPressed();

        Intent back = waitForStarted(chart);
        assertTrue(chart.isFinishing());
        assertEquals(StarlineGame.class.getName(), back.getComponent().getClassName());
        assertEquals("1", back.getStringExtra("type_key"));
        StarlineGame again = Robolectric.buildActivity(StarlineGame.class, back).setup().get();
        // The restarted screen rebuilds its title from the extras, so the market is the same one.
        assertEquals("Tellavik Starline Game", again.getSupportActionBar().getTitle().toString());
        assertEquals(7, slotList(again).getAdapter().getItemCount());
        // Back from the slot list goes to Home and finishes.
        again.onBackPressed();
        assertEquals(Home.class.getName(), waitForStarted(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void theSlotListGivesUpWhenTheServerRefusesAndTheScreensQueuesStop() {
        AtomicInteger refusals = server.refuse("/api/starline_game_name.php");
        // Volley request threads alive before the screen starts, so assertQueuesStopped can tell
        // which threads this screen added.
        Set<Thread> before = volleyThreads();
        StarlineGame game = starline();
        assertGaveUpAtOnce(refusals);
        // A refused slot list ends with this toast and no spinner left running.
        waitUntil(() -> "No Data Found.".equals(lastToast()));
        assertFalse(refreshing(game));
        assertQueuesStopped(before);
    }

    @Test
    public void aPlacedBidShowsInTheSlotsBidHistoryWithTheWalletLowered() {
        placeSinglePanaBid();

        GameHistory2 bids = slotBidHistory();
        TextView count = bids.findViewById(R.id.tv_count);
        TextView wallet = bids.findViewById(R.id.wallet_badge);
        // Both are loaded asynchronously. 5,000 minus the 20-point bid is 4,980, which the badge
        // shows as 4.98k.
        waitUntil(() -> "Result (1)".equals(count.getText().toString()) && "4.98k".equals(wallet.getText().toString()));
        View line = row(bids.findViewById(R.id.rv_list), 0);
        assertEquals("123", text(line, R.id.tv_digits));
        assertEquals("20", text(line, R.id.tv_points));
    }

    @Test
    public void slotsScrolledBackIntoViewCountDownToTheirOwnTimeOnly() {
        RecyclerView slots = slotList(starline());
        // Measuring and laying out at 1000 by 300 pixels makes the list attach only the rows that
        // fit, so scrolling really recycles views.
        slots.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        slots.layout(0, 0, 1000, 300);
        // Scrolling far past the end brings the last slots into view; the views now showing them
        // are recorded.
        slots.scrollBy(0, 20000);
        List<View> last = new ArrayList<>();
        for (int i = 0; i < slots.getChildCount(); i++) {
            last.add(slots.getChildAt(i));
        }
        // Time passes while those rows sit at the bottom, so their timers tick.
        idleFor(500);

        slots.scrollBy(0, -20000);
        // Back at the top, the recorded views may be rebound to the first slots.
        idleFor(600);

        assertEquals(0, slots.getChildAdapterPosition(slots.getChildAt(0)));
        boolean boundAgain = false;
        for (int i = 0; i < slots.getChildCount(); i++) {
            View row = slots.getChildAt(i);
            // True once any view recorded at the bottom now shows a top row, which proves a view
            // was recycled.
            boundAgain |= last.contains(row);
            String time = text(row, R.id.tv_time);
            // Seconds from now to the slot's time today; a 03:00 PM slot checked at 14:59:00
            // expects 60.
            long expected = LocalTime.parse(time, DateTimeFormatter.ofPattern("hh:mm a", Locale.US)).toSecondOfDay()
                    - LocalTime.now().toSecondOfDay();
            // A slot whose time has passed must show an empty timer.
            if (expected <= 0) {
                assertEquals(time, "", text(row, R.id.tv_timer));
            } else {
                // The timer text is parsed as a time of day, e.g. 00:01:00 is 60 seconds. It must
                // be within 10 seconds of the row's own slot, which fails if a recycled view kept
                // counting down for the slot it was first bound to.
                long left = LocalTime.parse(text(row, R.id.tv_timer)).toSecondOfDay();
                assertTrue(time + ": " + left + " vs " + expected, Math.abs(left - expected) < 10);
            }
        }
        // Without recycling, the loop above would prove nothing about rebinding.
        assertTrue("a row was bound again", boundAgain);
    }

    @Test
    public void todayPickedTwiceWhileTheBidsLoadListsEachBidOnceAndEveryQueueStops() {
        placeSinglePanaBid();

        // Snapshot taken after the bid, so only the history screen's threads are compared.
        Set<Thread> before = volleyThreads();
        GameHistory2 bids = slotBidHistory();
        assertTodayPickedTwiceListsTheBidOnce(bids, before);
    }

    @Test
    public void theStarlineHistoriesGiveUpWhenTheServerRefuses() {
        // The same refused endpoint serves both history screens.
        AtomicInteger slots = server.refuse("/api/starline_game_name.php");
        BidHistory2 tiles = Robolectric.buildActivity(BidHistory2.class, market(BidHistory2.class)).setup().get();
        assertGaveUpAtOnce(slots);
        waitUntil(() -> !refreshing(tiles) && "No Data Found.".equals(lastToast()));
        // The counter and the toast are reset so the second screen's refusal and message are not
        // confused with the first's.
        slots.set(0);
        ShadowToast.reset();
        ResultHistory1 results = Robolectric.buildActivity(ResultHistory1.class, market(ResultHistory1.class)).setup().get();
        assertGaveUpAtOnce(slots);
        waitUntil(() -> !refreshing(results) && "No Data Found.".equals(lastToast()));

        // The slot's bid history loads both the bids and the wallet, so each is refused and each
        // is checked for a single attempt.
        AtomicInteger bids = server.refuse("/api/starline_game.php");
        AtomicInteger wallet = server.refuse("/api/check_avail_amount.php");
        GameHistory2 history = Robolectric.buildActivity(GameHistory2.class, slotBids()).setup().get();
        assertGaveUpAtOnce(bids);
        assertGaveUpAtOnce(wallet);
        waitUntil(() -> !refreshing(history));
    }

    @Test
    public void backAndUpLeaveTheStarlineHistories() {
        ResultHistory1 results = Robolectric.buildActivity(ResultHistory1.class, market(ResultHistory1.class)).setup().get();
        assertLeaves(results, false, StarlineGame.class);
        BidHistory2 tiles = Robolectric.buildActivity(BidHistory2.class, market(BidHistory2.class)).setup().get();
        assertLeaves(tiles, false, StarlineGame.class);
        // The slot's bid history goes back to the tile list, for both values of the flag.
        assertLeaves(Robolectric.buildActivity(GameHistory2.class, slotBids()).setup().get(), false, BidHistory2.class);
        assertLeaves(Robolectric.buildActivity(GameHistory2.class, slotBids()).setup().get(), true, BidHistory2.class);
    }

    @Test
    public void theResultHistoryListsEachSlotsResult() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineGame game = starline();
        slotList(game);
        game.findViewById(R.id.tv_res_history).performClick();

        ResultHistory1 results = Robolectric.buildActivity(ResultHistory1.class, waitForStarted(game)).setup().get();
        RecyclerView list = results.findViewById(R.id.rv_list);
        // One row per slot, the same seven as the slot list.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);
        assertEquals("148-3", text(row(list, 0), R.id.tv_result));
        // The third slot is closed too and has its own result; the fourth is still masked.
        assertEquals("566-7", text(row(list, 2), R.id.tv_result));
        assertEquals("***-*", text(row(list, 3), R.id.tv_result));
    }

    @Test
    public void addTakesOnlyANumberOfTheChosenKindWithEnoughPoints() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineBid bid = openBid(SINGLE_PANA);
        RecyclerView added = bid.findViewById(R.id.bid_list);

        // Each rejected add shows only its first failure. Empty digits, two digits and 112 (a
        // repeated digit is not a Single Pana) are refused, then empty points and 5, which is
        // below the 10 minimum.
        add(bid, "", "10");
        assertEquals("Enter Digits", lastToast());
        add(bid, "12", "10");
        assertEquals("Invalid Digits", lastToast());
        add(bid, "112", "10");
        assertEquals("Invalid Digits", lastToast());
        add(bid, "123", "");
        assertEquals("Enter Points", lastToast());
        add(bid, "123", "5");
        assertEquals("Points should be greater than 10", lastToast());
        // None of the rejected inputs reached the list.
        assertEquals(0, added.getAdapter().getItemCount());

        add(bid, "123", "10");
        assertEquals(1, added.getAdapter().getItemCount());
    }

    @Test
    public void submitRefusesNoBidsAndMoreThanTheWallet() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        // Single Digit, so any one digit is valid and only the checks below the points are tested.
        StarlineBid bid = openBid(SINGLE_DIGIT);

        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("No Bid Added", lastToast());
        // 6000 is accepted by add but exceeds the 5,000 wallet, so submit refuses before showing
        // the confirmation dialog.
        add(bid, "7", "6000");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("Low balance in wallet!", lastToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theServerRefusesABidTheWalletNoLongerCovers() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        // Both screens load the wallet as 5,000. Once the other screen spends 4,000, the stale
        // screen still passes 2,000 locally, but the server, which now has 1,000 left, refuses it.
        StarlineBid stale = openBid(SINGLE_DIGIT);
        StarlineBid other = openBid(SINGLE_DIGIT);
        add(other, "1", "4000");
        submit(other).findViewById(R.id.btt_submit).performClick();
        waitUntil(() -> "Bid placed successfully".equals(lastToast()));

        add(stale, "2", "2000");
        submit(stale).findViewById(R.id.btt_submit).performClick();
        waitUntil(() -> "Insufficient balance in wallet".equals(lastToast()));
        // After the refusal the submit button is shown again so the user can retry.
        assertEquals(View.VISIBLE, stale.findViewById(R.id.btn_subm).getVisibility());
    }

    @Test
    public void aClosedSlotCannotBeOpenedNorBidOn() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineGame game = starline();
        RecyclerView slots = slotList(game);
        // The first slot is closed: its play button only toasts and starts nothing.
        row(slots, 0).findViewById(R.id.iv_play).performClick();
        assertEquals("Closed", lastToast());
        assertNull(shadowOf(game).getNextStartedActivity());

        // A slot whose time passes while its bid screen is open.
        Intent late = new Intent(context(), StarlineBid.class).putExtra("gameId", "1").putExtra("gameTitle", "")
                .putExtra("gameMarket", "1").putExtra("gameTime", "00:00:00").putExtra("typeId", "20")
                .putExtra("typeTitle", "Single Digits");
        StarlineBid bid = Robolectric.buildActivity(StarlineBid.class, late).setup().get();
        // Gives the screen time to notice the slot time has passed and disable both buttons.
        idleFor(100);
        Button add = bid.findViewById(R.id.btn_add);
        Button submit = bid.findViewById(R.id.btn_subm);
        assertFalse(add.isEnabled() || submit.isEnabled());
        assertEquals("Bidding Closed", add.getText().toString());
        assertEquals("Bidding Closed", submit.getText().toString());
    }

    @Test
    public void oddEvenBidsEveryOddDigitAtThePointsGivenAndItsHistoryAddsUpToWhatWasPaid() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineBid bid = openBid(ODD_EVEN);
        RecyclerView chips = bid.findViewById(R.id.points_list);
        // Odd-even lists the five odd digits, 1 to 9, as chips.
        waitUntil(() -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == 5);
        assertEquals("1", text(row(chips, 0), R.id.tv_value));
        assertEquals("9", text(row(chips, 4), R.id.tv_value));

        ((EditText) bid.findViewById(R.id.ed_points)).setText("1");
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("Points should be greater than 10", lastToast());

        ((EditText) bid.findViewById(R.id.ed_points)).setText("10");
        Dialog confirm = submit(bid);
        // Five bids at 10 points each give 50.0.
        assertEquals("5", text(confirm, R.id.tv_bids));
        assertEquals("50.0", text(confirm, R.id.tv_amount));
        confirm.findViewById(R.id.btt_submit).performClick();
        waitUntil(() -> "Bid placed successfully".equals(lastToast()));

        // The slot's bid history lists one row per digit, each at its own price, adding up to what was paid.
        GameHistory2 bids = slotBidHistory();
        // 5,000 minus 50 is 4,950, shown as 4.95k, with one history row per digit.
        waitUntil(() -> "Result (5)".equals(text(bids, R.id.tv_count)) && "4.95k".equals(text(bids, R.id.wallet_badge)));
        View line = row(bids.findViewById(R.id.rv_list), 0);
        assertEquals("9", text(line, R.id.tv_digits));
        assertEquals("10.0", text(line, R.id.tv_amount));
    }

    @Test
    public void spDpTpListsThePanasWhoseDigitsAddUpToTheDigit() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineBid bid = openBid(SP_DP_TP);
        RecyclerView chips = bid.findViewById(R.id.points_list);
        CheckBox sp = bid.findViewById(R.id.cb_sp);
        CheckBox dp = bid.findViewById(R.id.cb_dp);

        // Ticking SP with no digit toasts; it is unticked so that ticking it again after entering
        // 5 lists the panas.
        sp.setChecked(true);
        assertEquals("Enter Digits", lastToast());
        sp.setChecked(false);
        ((EditText) bid.findViewById(R.id.ac_digits)).setText("5");
        sp.setChecked(true);
        // Twelve Single Panas for digit 5; ticking DP adds nine Double Panas, making 21.
        assertEquals(12, chips.getAdapter().getItemCount());
        dp.setChecked(true);
        assertEquals(21, chips.getAdapter().getItemCount());
        assertEquals("140", text(row(chips, 0), R.id.tv_value));
        // Rows 0 to 11 are Single Panas, such as 140, so row 12 is the first Double Pana, 113.
        assertEquals("113", text(row(chips, 12), R.id.tv_value));

        ((EditText) bid.findViewById(R.id.ed_points)).setText("10");
        Dialog confirm = submit(bid);
        // 21 panas at 10 points each give 210.0.
        assertEquals("210.0", text(confirm, R.id.tv_amount));
        confirm.findViewById(R.id.btt_submit).performClick();
        waitUntil(() -> "Bid placed successfully".equals(lastToast()));
    }

    @Test
    public void aBidTheServerRefusesIsSentOnceAndTheSubmitButtonComesBack() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        AtomicInteger refusals = server.refuse("/api/starline_game.php");
        StarlineBid bid = openBid(ODD_EVEN);
        RecyclerView chips = bid.findViewById(R.id.points_list);
        waitUntil(() -> chips.getAdapter() != null && chips.getAdapter().getItemCount() == 5);
        ((EditText) bid.findViewById(R.id.ed_points)).setText("10");
        // Odd-even with points set and no add, since its chips are the bids.
        submit(bid).findViewById(R.id.btt_submit).performClick();

        // The refused bid is sent once and not retried.
        assertGaveUpAtOnce(refusals);
        assertEquals(View.VISIBLE, bid.findViewById(R.id.btn_subm).getVisibility());
    }

    @Test
    public void pullToRefreshClearsTheShownBidsWithTheAddedOnes() throws Exception {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineBid bid = openBid(SINGLE_DIGIT);
        add(bid, "5", "10");
        add(bid, "7", "10");
        RecyclerView added = bid.findViewById(R.id.bid_list);
        assertEquals(2, added.getAdapter().getItemCount());

        SwipeRefreshLayout swipe = bid.findViewById(R.id.s_rlayout);
        // Refreshing reloads the screen and empties the bids added but not yet sent.
        pullToRefresh(swipe);
        waitUntil(() -> !swipe.isRefreshing());

        assertEquals(0, added.getAdapter().getItemCount());
        bid.findViewById(R.id.btn_subm).performClick();
        assertEquals("No Bid Added", lastToast());
    }

    @Test
    public void backAndUpLeaveTheSlotsBidScreens() {
        StarlineGame game = starline();
        row(slotList(game), 3).findViewById(R.id.iv_play).performClick();
        GameType2 types = Robolectric.buildActivity(GameType2.class, waitForStarted(game)).setup().get();
        RecyclerView tiles = types.findViewById(R.id.rv_list);
        waitUntil(() -> tiles.getAdapter() != null);
        row(tiles, SINGLE_DIGIT).findViewById(R.id.iv_type).performClick();
        // The bid screen goes back to the type tiles; the tiles go back to Home.
        assertLeaves(openedBid(types), true, GameType2.class);
        assertLeaves(types, false, Home.class);
    }

    // ---- helpers ----

    /** StarlineGame as Home's Starline card opens it. */
    private static StarlineGame starline() {
        Intent i = new Intent(context(), StarlineGame.class).putExtra("type_key", "1")
                .putExtra("type_name", "Tellavik Starline");
        // setup() starts the slot-list load; callers wait for it with slotList.
        return Robolectric.buildActivity(StarlineGame.class, i).setup().get();
    }

    /** The intent with which StarlineGame opens a history screen of its market. */
    private static Intent market(Class<? extends Activity> screen) {
        return new Intent(context(), screen).putExtra("type_key", "1").putExtra("type_name", "Tellavik Starline");
    }

    /** The intent with which BidHistory2's tile of a slot opens its bids. */
    private static Intent slotBids() {
        // gameId 4 is the fourth slot, the first running one, which is where the bid helpers place
        // their bids.
        return new Intent(context(), GameHistory2.class).putExtra("gameId", "4").putExtra("gameTitle", "12:00:00")
                .putExtra("gameMarketKey", "1").putExtra("gameMarketTitle", "Tellavik Starline");
    }

    private static RecyclerView slotList(StarlineGame game) {
        RecyclerView slots = game.findViewById(R.id.rv_list);
        // Waits for exactly seven rows, so a partly filled list is not taken as loaded.
        waitUntil(() -> slots.getAdapter() != null && slots.getAdapter().getItemCount() == 7);
        return slots;
    }

    /** From StarlineGame's bid history, the bids on the first running slot (the fourth). */
    private static GameHistory2 slotBidHistory() {
        StarlineGame game = starline();
        slotList(game);
        game.findViewById(R.id.tv_bid_history).performClick();
        BidHistory2 history = Robolectric.buildActivity(BidHistory2.class, waitForStarted(game)).setup().get();
        RecyclerView tiles = history.findViewById(R.id.rv_list);
        // The bid history shows one tile per slot; row 3 opens the fourth slot's bids.
        waitUntil(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() == 7);
        row(tiles, 3).performClick();
        return Robolectric.buildActivity(GameHistory2.class, waitForStarted(history)).setup().get();
    }

    /** Places a Single Pana bid of 20 points on 123 in the first running slot. */
    private static void placeSinglePanaBid() {
        // Uses openBid, so the bid lands in the fourth slot that slotBidHistory reads.
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        StarlineBid bid = openBid(SINGLE_PANA);
        add(bid, "123", "20");
        submit(bid).findViewById(R.id.btt_submit).performClick();
        waitUntil(() -> "Bid placed successfully".equals(lastToast()));
    }

    /** From StarlineGame, the first running slot (the fourth) and the game type tile at the position. */
    private static StarlineBid openBid(int typePosition) {
        StarlineGame game = starline();
        // Row 3 is the first running slot; earlier rows are closed and would only toast.
        row(slotList(game), 3).findViewById(R.id.iv_play).performClick();
        GameType2 types = Robolectric.buildActivity(GameType2.class, waitForStarted(game)).setup().get();
        RecyclerView tiles = types.findViewById(R.id.rv_list);
        waitUntil(() -> tiles.getAdapter() != null);
        row(tiles, typePosition).findViewById(R.id.iv_type).performClick();
        return openedBid(types);
    }

    /** The StarlineBid the activity started, once its numbers and the wallet are loaded. */
    private static StarlineBid openedBid(Activity from) {
        StarlineBid bid = Robolectric.buildActivity(StarlineBid.class, waitForStarted(from)).setup().get();
        AutoCompleteTextView digits = bid.findViewById(R.id.ac_digits);
        // For every typeId but 24 the digits field gets an adapter of choices to wait for; for 24
        // only the wallet is awaited.
        boolean listed = !"24".equals(bid.getIntent().getStringExtra("typeId"));
        TextView wallet = bid.findViewById(R.id.wallet_badge);
        // The wallet badge reading 5,000 shows the wallet has loaded, so adding and submitting can
        // be checked against it.
        waitUntil(() -> (digits.getAdapter() != null || !listed) && "5,000".equals(wallet.getText().toString()));
        return bid;
    }

    private static void add(StarlineBid bid, String digits, String points) {
        ((EditText) bid.findViewById(R.id.ac_digits)).setText(digits);
        ((EditText) bid.findViewById(R.id.ed_points)).setText(points);
        // Each add is validated at once and shows its toast synchronously.
        bid.findViewById(R.id.btn_add).performClick();
    }

    /** Submits and returns the wallet dialog that asks to confirm. */
    private static Dialog submit(StarlineBid bid) {
        bid.findViewById(R.id.btn_subm).performClick();
        // The confirmation is the latest dialog shown; if a toast refused the submit, the assert's
        // message includes it.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue("no confirmation, toast: " + lastToast(), confirm != null && confirm.isShowing());
        return confirm;
    }
}
