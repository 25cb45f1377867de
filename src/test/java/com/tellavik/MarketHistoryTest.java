/*
 * Robolectric tests of the bid history screens as the demo user. placeBids posts bids straight to
 * the server's multibid endpoint, the way GameBid sends them. openMarketHistory goes through
 * History, its bid history card and BidHistory1's market tile to GameHistory1, then waits for bids
 * and the wallet badge. Tests read rows, counts and win rows, switch day through the date picker,
 * and check refused requests and leaving each screen.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellavik.a4step.activity.BidHistory1;
import com.tellavik.a4step.activity.GameHistory1;
import com.tellavik.a4step.activity.History;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Bid history of markets: History, BidHistory1's market tiles, GameHistory1. */
public class MarketHistoryTest extends AppTestBase {

    @Before
    public void signedIn() {
        // Every test runs signed in as the demo user.
        signInDemo();
    }

    @Test
    public void aMarketsHistoryListsTodaysBidsNewestFirst() throws IOException {
        // bid_array lists bids as digits-points-session, each ended by "|", and jodi leaves the
        // session empty. The MILAN DAY bid proves the count of 2 covers only MORNING STAR.
        placeBids("1", "MORNING STAR", "Single Digits", "5-10-open|7-20-close|");
        placeBids("2", "MILAN DAY", "Jodi Digits", "45-30-|");

        GameHistory1 history = openMarketHistory("MORNING STAR");

        assertEquals("Result (2)", text(history, R.id.tv_count));
        // Newest first puts the close bid (7 for 20) on top, and its amount equals its points.
        View newest = row(history, 0);
        assertEquals("MORNING STAR (Single Digits-Close)", text(newest, R.id.tv_game));
        assertEquals("7", text(newest, R.id.tv_digits));
        assertEquals("20", text(newest, R.id.tv_points));
        assertEquals("20", text(newest, R.id.tv_amount));
        assertEquals("MORNING STAR (Single Digits-Open)", text(row(history, 1), R.id.tv_game));
    }

    @Test
    public void aBidShowsItsWinOnceItsSessionsResultIsDeclared() throws IOException {
        // MILAN DAY has today's open result (250-7) but no close result yet
        placeBids("2", "MILAN DAY", "Single Digits", "7-10-open|7-10-close|");
        // Rows run jodi, close single, then open single. Only the open bid's session has a result,
        // so only row 2 shows its win.
        placeBids("2", "MILAN DAY", "Jodi Digits", "70-10-|");

        GameHistory1 history = openMarketHistory("MILAN DAY");

        assertEquals("Result (3)", text(history, R.id.tv_count));
        assertEquals(View.GONE, row(history, 0).findViewById(R.id.ll_win).getVisibility());
        assertEquals(View.GONE, row(history, 1).findViewById(R.id.ll_win).getVisibility());
        assertEquals(View.VISIBLE, row(history, 2).findViewById(R.id.ll_win).getVisibility());
    }

    @Test
    public void anotherDateShowsThatDaysBids() throws IOException {
        placeBids("1", "MORNING STAR", "Single Digits", "5-10-open|");
        GameHistory1 history = openMarketHistory("MORNING STAR");
        assertEquals("Result (1)", text(history, R.id.tv_count));

        history.findViewById(R.id.tv_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero. The picked day has no bids, so the count becomes
        // "Result (0)".
        picker.updateDate(2025, 0, 1);
        SwipeRefreshLayout spinner = history.findViewById(R.id.sl_data);
        spinner.setRefreshing(true); // the answer for the picked day stops it
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !spinner.isRefreshing());

        assertEquals("2025-01-01", text(history, R.id.tv_date));
        assertEquals("Result (0)", text(history, R.id.tv_count));
    }

    @Test
    public void todayPickedTwiceWhileTheBidsLoadListsEachBidOnce() throws IOException {
        placeBids("1", "MORNING STAR", "Single Digits", "5-10-open|");
        // The request threads running before the screen is built go to the helper together with
        // the screen.
        Set<Thread> before = volleyThreads();
        GameHistory1 history = Robolectric.buildActivity(GameHistory1.class, marketBids()).setup().get();
        assertTodayPickedTwiceListsTheBidOnce(history, before);
    }

    @Test
    public void theBidHistoryScreensGiveUpWhenTheServerRefuses() {
        AtomicInteger markets = server.refuse("/api/game_name.php");
        BidHistory1 tiles = Robolectric.buildActivity(BidHistory1.class).setup().get();
        // Each refused path must be sent once. BidHistory1 then stops refreshing and shows "No
        // Data Found."; GameHistory1 stops refreshing even though both its bids and its wallet
        // requests fail.
        assertGaveUpAtOnce(markets);
        waitUntil(() -> !refreshing(tiles) && "No Data Found.".equals(lastToast()));

        AtomicInteger bids = server.refuse("/api/game.php");
        AtomicInteger wallet = server.refuse("/api/check_avail_amount.php");
        GameHistory1 history = Robolectric.buildActivity(GameHistory1.class, marketBids()).setup().get();
        assertGaveUpAtOnce(bids);
        assertGaveUpAtOnce(wallet);
        waitUntil(() -> !refreshing(history));
    }

    @Test
    public void backAndUpLeaveTheBidHistoryScreens() {
        // BidHistory1 goes back to History, and GameHistory1 goes back to BidHistory1 either way
        // of leaving.
        assertLeaves(Robolectric.buildActivity(BidHistory1.class).setup().get(), false, History.class);
        assertLeaves(Robolectric.buildActivity(GameHistory1.class, marketBids()).setup().get(), false, BidHistory1.class);
        assertLeaves(Robolectric.buildActivity(GameHistory1.class, marketBids()).setup().get(), true, BidHistory1.class);
    }

    // ---- helpers ----

    /** The intent with which BidHistory1's MORNING STAR tile opens its bids. */
    private static Intent marketBids() {
        return new Intent(context(), GameHistory1.class).putExtra("gameId", "1").putExtra("gameTitle", "MORNING STAR");
    }

    /** History, its bid history card, then the market's tile. */
    private GameHistory1 openMarketHistory(String market) {
        History start = Robolectric.buildActivity(History.class).setup().get();
        start.findViewById(R.id.cv_bid_history).performClick();
        BidHistory1 markets = follow(waitForStarted(start), BidHistory1.class);
        RecyclerView tiles = markets.findViewById(R.id.rv_list);
        // BidHistory1 shows five market tiles; the loop searches them by title.
        waitUntil(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() == 5);
        for (int i = 0; i < 5; i++) {
            View tile = row(tiles, i);
            if (text(tile, R.id.tv_title).equals(market)) {
                tile.performClick();
                GameHistory1 history = follow(waitForStarted(markets), GameHistory1.class);
                // Waiting for a non-zero count means this helper suits only markets that already
                // have bids.
                waitUntil(() -> !text(history, R.id.tv_count).equals("Result (0)") && !text(history, R.id.wallet_badge).isEmpty());
                return history;
            }
        }
        throw new AssertionError("no tile " + market);
    }

    private static View row(GameHistory1 history, int position) {
        return row((RecyclerView) history.findViewById(R.id.rv_list), position);
    }

    /** Places bids for the demo user as GameBid sends them (multibid_game.php). */
    private static void placeBids(String marketId, String market, String subGame, String bidArray) throws IOException {
        // u_id 1 is the demo user. Market names hold spaces and bid_array holds "|", so every
        // value is URL-encoded.
        String form = "type=start&u_id=1&g_id=" + marketId + "&from_time=10:00:00&to_time=12:00:00&game_name=" + enc(market)
                + "&sub_game=" + enc(subGame) + "&bid_array=" + enc(bidArray);
        String answer = post("http://bidserver.example/api/multibid_game.php", form);
        // The answer is the failure message, so a refused placement shows what the server said.
        assertTrue(answer, answer.contains("\"error\":\"false\""));
    }

    private static String enc(String s) {
        // Form encoding in UTF-8, so a space becomes "+" and "|" becomes "%7C".
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
