/*
 * Tests, run under Robolectric against the test server, for the roulette screens: the wheel, the
 * round list, the bid screen with its sheet, and the bid and result histories. The server's clock
 * is steered by runServerClock. It starts at real time plus a lead and then moves with the main
 * looper's uptime, so idleFor advances the app's countdowns and the server's rounds together.
 * untilNextRound picks a lead that puts the server at the start of a fresh round, so the tests
 * need not depend on the time of day. serverLead records the current lead, so phone-side and
 * server-side times can be converted. The remaining helpers open screens, read RecyclerView rows,
 * fill bid sheets, and read the wheel's rotation by reflection.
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
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.a3step.Home;
import com.tellavik.a3step.RouletteGame;
import com.tellavik.a3step.RouletteWheel;
import com.tellavik.a4step.activity.BidHistory3;
import com.tellavik.a4step.activity.GameHistory3;
import com.tellavik.a4step.activity.ResultHistory2;
import com.tellavik.a4step.bid.activity.RouletteBid;
import com.tellavik.a5step.LuckyWheelView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Roulette: the wheel, bids on a round, the bid history and the result history. */
public class RouletteTest extends AppTestBase {
    /** How far the server's clock was set ahead of the phone's. */
    private Duration serverLead = Duration.ZERO;

    /**
     * Every test runs as the demo user, whose wallet starts at 5000 points as the bid tests
     * assert.
     */
    @Before
    public void signedIn() {
        signInDemo();
    }

    // ---- jobs ----

    @Test
    public void wheelClosesBidsInTheLastMinuteSpinsToTheDeclaredDigitAndLoadsTheNextRound() throws Exception {
        // The card's intent is taken before the server clock is moved, so Home loads under the
        // real clock.
        Intent toWheel = rouletteCardIntent();
        // A two-second lead leaves the current round partly run, so its end is reached below by
        // idling.
        runServerClock(Duration.ofSeconds(2));
        RouletteWheel wheel = Robolectric.buildActivity(RouletteWheel.class, toWheel).setup().get();
        Button play = wheel.findViewById(R.id.play);
        // The clock text must start with hours, minutes and seconds, followed by more text after a
        // space.
        assertTrue(text(wheel, R.id.tv_time).matches("\\d\\d:\\d\\d:\\d\\d .+"));
        // The dialog shown at setup is the first load; a different latest dialog later means a new
        // load has begun.
        Dialog firstLoad = ShadowDialog.getLatestDialog();
        waitUntil(() -> !firstLoad.isShowing());

        String end = serverRows("/api/roulette_game.php?time=").getJSONObject(0).getString("to_time");
        // Jumps the looper to 65 seconds before the round ends, never below zero. For example,
        // with 300 seconds left it idles 235 seconds and then steps one second at a time.
        idleFor(Math.max(0, secondsUntil(end) - 65) * 1000);
        // The play button is disabled once the round enters its last minute.
        runClockUntil(() -> !play.isEnabled());
        runClockUntil(() -> ShadowDialog.getLatestDialog() != firstLoad);

        // The round that just ended is the last row declared today; the wheel must stop on its
        // declared digit.
        JSONArray ended = serverRows("/api/roulette_game.php?declared=" + today());
        JSONObject round = ended.getJSONObject(ended.length() - 1);
        assertEquals(round.getString("declare"), digitUnderPointer(wheel.findViewById(R.id.luckyWheel)));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && play.isEnabled());
        play.performClick();
        Intent toGame = waitForStarted(wheel);
        assertEquals(RouletteGame.class.getName(), toGame.getComponent().getClassName());
        // The next round's id is the ended round's id plus one.
        assertEquals(String.valueOf(round.getInt("id") + 1), toGame.getStringExtra("gId"));
    }

    @Test
    public void aBidOnARoundIsPaidFromTheWalletShownPerDigitAndTheCountdownReturnsToTheWheel() {
        Intent toWheel = rouletteCardIntent();
        // Puts the server at the start of a round, so a full round lies ahead for the bid.
        runServerClock(untilNextRound());
        RouletteWheel wheel = Robolectric.buildActivity(RouletteWheel.class, toWheel).setup().get();
        Dialog load = ShadowDialog.getLatestDialog();
        Button play = wheel.findViewById(R.id.play);
        waitUntil(() -> !load.isShowing() && play.isEnabled());
        play.performClick();
        RouletteBid bid = openRunningRound(waitForStarted(wheel));

        Dialog sheet = openSheet(bid, 5);
        // The sheet shows the demo wallet of 5000 points.
        assertTrue(text(sheet, R.id.wal_avl_price).endsWith("5000.0"));
        submit(sheet, "20");

        waitUntil(() -> "Bid placed successfully".equals(lastToast()) && "20 Points".equals(pointsOf(bid, 5)));
        // The badge formats the new balance with grouping: 5000 − 20 = 4,980.
        waitUntil(() -> "4,980".equals(text(bid, R.id.wallet_badge)));
        assertEquals("0 Points", pointsOf(bid, 4));
        // Idles until 30 seconds past the round's end as the phone's clock sees it; the bid
        // screen's countdown must then start the wheel.
        idleFor((secondsUntil(bid.getIntent().getStringExtra("gameTime")) + 30) * 1000);
        assertEquals(RouletteWheel.class.getName(), waitForStarted(bid).getComponent().getClassName());
    }

    @Test
    public void bidHistoryTileOfARoundShowsTheUsersBidsOnIt() throws Exception {
        // Saves organisation settings whose time span covers the whole day, so the screens do not
        // depend on the hour.
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        runServerClock(untilNextRound());
        String roundId = serverRows("/api/roulette_game.php?time=").getJSONObject(0).getString("id");
        // Places a bid of 30 points on digit 7 directly with the server for user 1, without going
        // through the UI.
        serverPost("/api/roulette_gaming.php", "type=start&u_id=1&g_id=" + roundId
                + "&game_name=Roulette&from_time=&to_time=&sub_game=&digits=7&points=30");
        RouletteGame game = Robolectric.buildActivity(RouletteGame.class).setup().get();
        game.findViewById(R.id.tv_bid_history).performClick();
        BidHistory3 history = Robolectric.buildActivity(BidHistory3.class, waitForStarted(game)).setup().get();

        // The tile of round n sits at position n − 1; for example, round "5" is row 4.
        View tile = row(history, R.id.rv_list, Integer.parseInt(roundId) - 1);
        tile.performClick();
        Intent toBids = waitForStarted(history);
        assertEquals(roundId, toBids.getStringExtra("gameId"));
        GameHistory3 bids = Robolectric.buildActivity(GameHistory3.class, toBids).setup().get();
        // The count header reads 1 because exactly one bid was placed on this round.
        waitUntil(() -> "Result (1)".equals(text(bids, R.id.tv_count)));
        View line = row(bids, R.id.rv_list, 0);
        assertEquals("7", text(line, R.id.tv_digits));
        assertEquals("30", text(line, R.id.tv_points));
    }

    @Test
    public void todayPickedTwiceWhileARoundsBidsLoadListsEachBidOnce() throws Exception {
        runServerClock(untilNextRound());
        String roundId = serverRows("/api/roulette_game.php?time=").getJSONObject(0).getString("id");
        serverPost("/api/roulette_gaming.php", "type=start&u_id=1&g_id=" + roundId
                + "&game_name=Roulette&from_time=&to_time=&sub_game=&digits=7&points=30");
        // A snapshot of the request threads taken before the screen opens, so only threads started
        // afterwards are checked.
        Set<Thread> before = volleyThreads();
        GameHistory3 bids = Robolectric.buildActivity(GameHistory3.class, roundBids(roundId)).setup().get();
        assertTodayPickedTwiceListsTheBidOnce(bids, before);
    }

    @Test
    public void theRouletteBidHistoriesGiveUpWhenTheServerRefuses() {
        // The counter shows the round list was requested once and not retried; the screen then
        // stops refreshing and reports no data.
        AtomicInteger rounds = server.refuse("/api/roulette_game.php");
        BidHistory3 tiles = Robolectric.buildActivity(BidHistory3.class).setup().get();
        assertGaveUpAtOnce(rounds);
        waitUntil(() -> !refreshing(tiles) && "No Data Found.".equals(lastToast()));

        // Both the bids request and the wallet request are refused, and neither may be retried.
        AtomicInteger bids = server.refuse("/api/roulette_gaming.php");
        AtomicInteger wallet = server.refuse("/api/check_avail_amount.php");
        GameHistory3 history = Robolectric.buildActivity(GameHistory3.class, roundBids("1")).setup().get();
        assertGaveUpAtOnce(bids);
        assertGaveUpAtOnce(wallet);
        waitUntil(() -> !refreshing(history));
    }

    @Test
    public void backAndUpLeaveTheRouletteScreens() {
        // Each screen is left with and without the flag. RouletteGame goes back to the wheel, the
        // two histories go to the game, and GameHistory3 goes to BidHistory3 either way.
        assertLeaves(Robolectric.buildActivity(RouletteGame.class).setup().get(), true, RouletteWheel.class);
        assertLeaves(Robolectric.buildActivity(ResultHistory2.class).setup().get(), false, RouletteGame.class);
        assertLeaves(Robolectric.buildActivity(BidHistory3.class).setup().get(), false, RouletteGame.class);
        assertLeaves(Robolectric.buildActivity(GameHistory3.class, roundBids("1")).setup().get(), false, BidHistory3.class);
        assertLeaves(Robolectric.buildActivity(GameHistory3.class, roundBids("1")).setup().get(), true, BidHistory3.class);
    }

    @Test
    public void resultHistoryListsTodaysDeclaredRoundsNewestFirst() throws Exception {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        runServerClock(untilNextRound());
        RouletteGame game = Robolectric.buildActivity(RouletteGame.class).setup().get();
        game.findViewById(R.id.tv_res_history).performClick();
        ResultHistory2 results = Robolectric.buildActivity(ResultHistory2.class, waitForStarted(game)).setup().get();

        // Declared rows come oldest first, so the last one is the newest, and the list must show
        // it in row 0.
        JSONArray declared = serverRows("/api/roulette_game.php?declared=" + today());
        JSONObject newest = declared.getJSONObject(declared.length() - 1);
        RecyclerView list = results.findViewById(R.id.rv_list);
        // Waits until every round declared today is listed, before reading row 0.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == declared.length());
        View first = row(results, R.id.rv_list, 0);
        assertEquals(newest.getString("declare"), text(first, R.id.tv_result));
        // The time range is shown as both ends in twelve-hour form, separated by " - ".
        assertEquals(twelveHour(newest.getString("from_time")) + " - " + twelveHour(newest.getString("to_time")),
                text(first, R.id.tv_time));
    }

    @Test
    public void aDigitDeclaredAfterTheCountdownStillSpinsTheWheelAndTheNextRoundLoads() throws Exception {
        runServerClock(untilNextRound());
        Set<Thread> before = volleyThreads();
        RouletteWheel wheel = Robolectric.buildActivity(RouletteWheel.class).setup().get();
        Button play = wheel.findViewById(R.id.play);
        Dialog firstLoad = ShadowDialog.getLatestDialog();
        waitUntil(() -> !firstLoad.isShowing());
        String end = serverRows("/api/roulette_game.php?time=").getJSONObject(0).getString("to_time");

        // The server's clock stands still, so the digit is not declared before the countdown ends.
        server.setClock(Clock.fixed(Instant.now().plus(serverLead), ZoneId.systemDefault()));
        // Idles five seconds past the end on the phone, while the stopped server clock keeps the
        // digit undeclared.
        idleFor((secondsUntil(end) + 5) * 1000);
        // Restarts the running clock with a lead equal to the seconds still left by real time,
        // placing the server at the round's end so it now declares the digit.
        runServerClock(Duration.ofSeconds(secondsUntil(end)));
        // Each step moves both clocks on a second, until the load of the next round opens a new
        // dialog.
        runClockUntil(() -> ShadowDialog.getLatestDialog() != firstLoad);

        JSONArray ended = serverRows("/api/roulette_game.php?declared=" + today());
        assertEquals(ended.getJSONObject(ended.length() - 1).getString("declare"),
                digitUnderPointer(wheel.findViewById(R.id.luckyWheel)));
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() && play.isEnabled());
        // Checks that the request queues started during the test have stopped.
        assertQueuesStopped(before);
    }

    @Test
    public void theWheelsClockStopsWithItsScreen() {
        ActivityController<RouletteWheel> controller = Robolectric.buildActivity(RouletteWheel.class).setup();
        Dialog load = ShadowDialog.getLatestDialog();
        waitUntil(() -> !load.isShowing());
        TextView clock = controller.get().findViewById(R.id.tv_time);
        // Tears the screen down fully before watching its clock text.
        controller.pause().stop().destroy();

        // Waits in real time while the looper runs, so any tick still scheduled would change the
        // text; after 700 ms the text is read, and 1.5 s later it must not have changed.
        waitFor(700);
        String shown = clock.getText().toString();
        waitFor(1500);
        assertEquals(shown, clock.getText().toString());
    }

    // ---- rules and error paths ----

    @Test
    public void theWheelGivesUpWhenTheServerRefusesAndBackLeavesIt() {
        // A refused round request closes the loading dialog at once, without retrying.
        AtomicInteger refusals = server.refuse("/api/roulette_game.php");
        RouletteWheel wheel = Robolectric.buildActivity(RouletteWheel.class).setup().get();
        Dialog load = ShadowDialog.getLatestDialog();
        assertGaveUpAtOnce(refusals);
        assertFalse(load.isShowing());

        // Back from the wheel starts Home and finishes the wheel.
        wheel.onBackPressed();
        assertEquals(Home.class.getName(), waitForStarted(wheel).getComponent().getClassName());
        assertTrue(wheel.isFinishing());
    }

    @Test
    public void theBidSheetChecksPointsAndBalanceBeforePosting() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        runServerClock(untilNextRound());
        RouletteBid bid = openRunningRound(null);

        Dialog sheet = openSheet(bid, 3);
        // Checks happen in this order: empty points, then too few points, then more than the
        // 5000-point wallet. Each failing check leaves the sheet open.
        submit(sheet, "");
        assertEquals("Enter Points", lastToast());
        submit(sheet, "5");
        assertEquals("Points should be greater than 10", lastToast());
        submit(sheet, "5001");
        assertEquals("Low balance in wallet!", lastToast());
        assertTrue(sheet.isShowing());
        // Exactly the whole wallet is accepted and shown against digit 3.
        submit(sheet, "5000");
        waitUntil(() -> "5000 Points".equals(pointsOf(bid, 3)));
        assertEquals("Bid placed successfully", lastToast());
    }

    @Test
    public void aDigitsLabelAddsUpTheUsersBidsOnIt() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        runServerClock(untilNextRound());
        RouletteBid bid = openRunningRound(null);

        // A second bid on the same digit adds to the first: 75 + 20 = 95.
        submit(openSheet(bid, 2), "75");
        waitUntil(() -> "75 Points".equals(pointsOf(bid, 2)));
        submit(openSheet(bid, 2), "20");
        waitUntil(() -> "95 Points".equals(pointsOf(bid, 2)));
    }

    @Test
    public void aRoundTakesNoBidsInItsLastMinute() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        runServerClock(untilNextRound());
        RouletteBid bid = openRunningRound(null);

        // gameTime is the end of the server's round. serverSecondsUntil removes the lead, so the
        // idle stops 40 seconds before that end on the server's clock, inside the last minute. For
        // example, 700 s by phone with a 310 s lead means 390 s on the server, so the test idles
        // 350 s.
        idleFor((serverSecondsUntil(bid.getIntent().getStringExtra("gameTime")) - 40) * 1000);
        Dialog sheet = openSheet(bid, 8);
        submit(sheet, "10");

        waitUntil(() -> "This round is closed".equals(lastToast()) && !sheet.isShowing());
    }

    @Test
    public void aRoundWhoseTimeHasPassedIsListedClosedAndDoesNotOpen() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        // The server's clock is behind the phone's: its current round has already ended on the phone.
        runServerClock(untilNextRound().minusMinutes(10));
        // With the server ten minutes behind the start of the next round, the list's first round
        // has already ended by the phone's clock.
        RouletteGame game = Robolectric.buildActivity(RouletteGame.class).setup().get();

        View past = row(game, R.id.rv_list, 0);
        assertEquals("Closed", text(past, R.id.tv_status));
        past.performClick();
        assertEquals("Closed", lastToast());
        assertNull(shadowOf(game).getNextStartedActivity());
        // A later row of the same list is still running.
        assertEquals("Running", text(row(game, R.id.rv_list, 2), R.id.tv_status));
    }

    @Test
    public void withTheServerDownTheRoundListSaysNoDataFound() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        // With the server stopped, the round request fails and the list reports no data.
        server.stop();
        Robolectric.buildActivity(RouletteGame.class).setup();

        waitUntil(() -> "No Data Found.".equals(lastToast()));
    }

    @Test
    public void backLeavesTheBidScreenAndItsCountdownOpensNoWheelLater() {
        saveOrganisation("tellavik@upi", "00:00:00", "23:59:59");
        runServerClock(untilNextRound());
        RouletteBid bid = openRunningRound(null);

        // Back starts RouletteGame. Idling 30 s past the round end must then start nothing,
        // because the countdown ended with the screen.
        bid.onBackPressed();
        assertEquals(RouletteGame.class.getName(), waitForStarted(bid).getComponent().getClassName());
        idleFor((secondsUntil(bid.getIntent().getStringExtra("gameTime")) + 30) * 1000);
        assertNull(shadowOf(bid).getNextStartedActivity());
    }

    // ---- helpers ----

    /** Opens Home as the signed-in user, taps its Roulette card and returns the intent it starts. */
    private Intent rouletteCardIntent() {
        // The card is tapped only when it is visible and the organisation settings include
        // point_minimum.
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        View card = home.findViewById(R.id.cv_roulette);
        waitUntil(() -> card.getVisibility() == View.VISIBLE && org().contains("point_minimum"));
        card.performClick();
        Intent next;
        // Started intents are consumed one by one until the wheel's intent is found; any other
        // intents are skipped.
        do {
            next = waitForStarted(home);
        } while (!next.getComponent().getClassName().equals(RouletteWheel.class.getName()));
        return next;
    }

    /**
     * From RouletteGame (started by the given intent, or directly) taps the first round of the list, which
     * must be running, and opens RouletteBid as it starts it.
     */
    private RouletteBid openRunningRound(Intent toGame) {
        // A null intent builds RouletteGame directly, as when it is not reached from the wheel.
        RouletteGame game = (toGame == null ? Robolectric.buildActivity(RouletteGame.class)
                : Robolectric.buildActivity(RouletteGame.class, toGame)).setup().get();
        View first = row(game, R.id.rv_list, 0);
        assertEquals("Running", text(first, R.id.tv_status));
        first.performClick();
        Intent toBid = waitForStarted(game);
        RouletteBid bid = Robolectric.buildActivity(RouletteBid.class, toBid).setup().get();
        // The bid screen has loaded once digit 0 shows "0 Points" and the badge shows the full
        // 5,000.
        waitUntil(() -> "0 Points".equals(pointsOf(bid, 0)) && "5,000".equals(text(bid, R.id.wallet_badge)));
        return bid;
    }

    /** The intent with which BidHistory3's tile of a round opens its bids. */
    private static Intent roundBids(String roundId) {
        // No time extra is given, so this intent only serves screens that need the round's id and
        // title.
        return new Intent(context(), GameHistory3.class).putExtra("gameId", roundId).putExtra("gameTitle", "Roulette");
    }

    private static Dialog openSheet(Activity bid, int digit) {
        // Each row of the digit list opens the bid sheet for that digit as the latest dialog.
        row(bid, R.id.rv_list2, digit).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        return sheet;
    }

    private static void submit(Dialog sheet, String points) {
        ((EditText) sheet.findViewById(R.id.ed_points)).setText(points);
        sheet.findViewById(R.id.btn_subm).performClick();
        // Idles the main looper after the click, so validation toasts are already present when the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String pointsOf(Activity bid, int digit) {
        // The points list has one row per digit; null while that row is not yet there.
        View line = rowNow(bid, R.id.rv_list1, digit);
        return line == null ? null : text(line, R.id.tv_points);
    }

    /** The row at position of a screen's list, once the list has it. */
    private static View row(Activity screen, int listId, int position) {
        // Waits for the row and then reads it again, because waitUntil returns no value.
        waitUntil(() -> rowNow(screen, listId, position) != null);
        return rowNow(screen, listId, position);
    }

    /** The row at position of a screen's list, laid out, or null while the list has no such row. */
    private static View rowNow(Activity screen, int listId, int position) {
        RecyclerView list = screen.findViewById(listId);
        // Null while there is no adapter or the adapter has no item at that position; the base
        // class's row lays out the item.
        return list.getAdapter() == null || list.getAdapter().getItemCount() <= position ? null : row(list, position);
    }

    /** Runs the main looper for that long of real time. */
    private static void waitFor(long millis) {
        // The deadline is measured by wall time, not looper time, so the wait lasts that long in
        // real time.
        long end = System.currentTimeMillis() + millis;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    /** Moves the main looper's clock on a second at a time (letting the server answer between) until done. */
    private static void runClockUntil(BooleanSupplier done) {
        waitUntil(() -> {
            // Each check advances looper time by a second, which through runServerClock also
            // advances the server's clock.
            idleFor(1000);
            return done.getAsBoolean();
        });
    }

    /**
     * Sets the server's clock to now plus lead, running on with the main looper's clock (idleFor), so that
     * the server's rounds end and are declared as the app's timers run, at any time of day.
     */
    private void runServerClock(Duration lead) {
        // Saved so serverSecondsUntil and the fixed clock in one test can work from the same lead.
        serverLead = lead;
        Instant start = Instant.now().plus(lead);
        // The looper's uptime at this moment is the base for the running clock below.
        long looperStart = SystemClock.uptimeMillis();
        server.setClock(new Clock() {
            @Override
            public ZoneId getZone() {
                return ZoneId.systemDefault();
            }

            @Override
            public Clock withZone(ZoneId zone) {
                throw new UnsupportedOperationException();
            }

            @Override
            public Instant instant() {
                // Server time is the start plus the looper time elapsed since; for example, a 2 s
                // lead followed by idleFor(1000) gives real start + 3 s.
                return start.plusMillis(SystemClock.uptimeMillis() - looperStart);
            }
        });
    }

    /** How far the start of the next round is: with the server's clock there, a whole round lies ahead. */
    private static Duration untilNextRound() {
        try {
            String end = serverRows("/api/roulette_game.php?time=").getJSONObject(0).getString("to_time");
            // The extra second puts the server just past the current round's end, into the next
            // round. For example, 620 seconds left gives a 621-second lead.
            return Duration.ofSeconds(secondsUntil(end) + 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static long secondsUntil(String time) {
        // Measured by the phone's wall clock within today; negative when the time has already
        // passed today.
        return Duration.between(LocalTime.now(), LocalTime.parse(time)).getSeconds();
    }

    /** Seconds until that time of today on the server's clock, before the looper's clock has moved on. */
    private long serverSecondsUntil(String time) {
        // Server time runs serverLead ahead of the phone, so the same time of day is that many
        // seconds nearer on the server.
        return secondsUntil(time) - serverLead.getSeconds();
    }

    private static String today() {
        // Today's local date, in the form the declared query takes.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /** The digit of the wheel's segment under its pointer (at turn 0, digit 0; each digit a tenth further). */
    private static String digitUnderPointer(LuckyWheelView wheel) throws Exception {
        Field angle = LuckyWheelView.class.getDeclaredField("angle");
        angle.setAccessible(true);
        // Reads the private rotation by reflection. Subtracting from 360 turns it into a turn
        // measured the other way, and the outer modulo maps a full turn to 0.
        float turn = ((360f - angle.getFloat(wheel) % 360f) % 360f);
        // Each digit is 36 degrees, and the final modulo wraps a turn near 360 back to digit 0.
        // For example, angle 400 gives a turn of 320 → 8.9 → 9, and angle 18 gives 342 → 9.5 → 10
        // → 0.
        return String.valueOf(Math.round(turn / 36f) % 10);
    }

    private static JSONArray serverRows(String pathAndQuery) throws Exception {
        // Reads the wheel server's rows as a JSON array; the caller passes path and query
        // together.
        return new JSONArray(fetch("http://wheelgame.example" + pathAndQuery));
    }

    private static void serverPost(String path, String form) throws Exception {
        // Every direct post must be answered with error "false", or the test fails there.
        assertEquals("false", new JSONObject(post("http://game-api.example" + path, form)).getString("error"));
    }
}
