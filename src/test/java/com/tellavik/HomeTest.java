/*
 * Robolectric tests of the Home dashboard, its navigation drawer and header, and the market chart
 * screen. Each test signs in the demo user, optionally restarts the base class's test server on
 * edited data, builds Home and waits on the main looper until its market list or header has loaded
 * before checking rows, dialogs, toasts and started intents. The row and market helpers look
 * markets up by their display name. recordRequests puts an HTTP recorder in front of that server
 * by repointing the http.proxyPort property, so it must run before Home starts, and the recorder
 * field it sets is what stopRecorder shuts down.
 */
package com.tellavik;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;
import com.suke.widget.SwitchButton;
import com.sun.net.httpserver.HttpServer;
import com.tellavik.a0step.dontcheck.ExitActivity;
import com.tellavik.a1step.Login;
import com.tellavik.a3step.CUs;
import com.tellavik.a3step.GChart;
import com.tellavik.a3step.Home;
import com.tellavik.a3step.NoticeBorad;
import com.tellavik.a3step.Notification;
import com.tellavik.a3step.Profile;
import com.tellavik.a3step.SData;
import com.tellavik.a4step.activity.AMoney;
import com.tellavik.a4step.activity.GameRate;
import com.tellavik.a4step.activity.History;
import com.tellavik.a4step.activity.Kyc;
import com.tellavik.a4step.activity.WMoney;
import com.tellavik.a4step.activity.Wallet;
import com.tellavik.a6step.ChatPage;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.time.LocalTime;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Home (dashboard), its drawer and header, the market chart. */
public class HomeTest extends AppTestBase {
    /**
     * Set only by recordRequests, so it stays null in tests that do not record.
     */
    private HttpServer recorder;

    @Before
    public void signedIn() {
        signInDemo();
    }

    @After
    public void stopRecorder() {
        // Only the recording tests create a recorder; stop(0) closes it at once, and JUnit runs
        // this before the base class's stopServer.
        if (recorder != null) {
            recorder.stop(0);
        }
    }

    // ---- Home ----

    @Test
    public void homeSavesTheCustomerAndShowsTheMarketsAndTheWallet() {
        Home home = startHome();

        // Home fetches the customer's details and adds them to the session Login saved; these
        // values come from the server's data file.
        assertEquals("DEMO1", session().getString("uRCode", ""));
        assertEquals("12 Market Road, Pune", session().getString("uAddress", ""));
        assertEquals("250-7*-***", text(row(home, "MILAN DAY"), R.id.tv_result));
        assertEquals("Running for today", text(row(home, "MILAN DAY"), R.id.tv_status));
        // The wallet balance arrives by its own request after the list, so this waits for the
        // badge's grouped form of the balance.
        waitUntil(() -> "5,000".equals(((TextView) home.findViewById(R.id.wallet_badge)).getText().toString()));
        assertEquals(View.VISIBLE, home.findViewById(R.id.cv_starline).getVisibility());
    }

    @Test
    public void resultsShowStarsForWhatIsNotDeclaredYet() {
        Home home = startHome();

        // Each undeclared digit shows as a star: nothing declared gives all stars, a half-declared
        // result keeps its known part, and a full result shows as is.
        assertEquals("***-**-***", text(row(home, "MORNING STAR"), R.id.tv_result));
        assertEquals("250-7*-***", text(row(home, "MILAN DAY"), R.id.tv_result));
        assertEquals("148-35-258", text(row(home, "RAJDHANI NIGHT"), R.id.tv_result));
    }

    @Test
    public void statusTimesAndCountdownFollowTheServersMarketTimes() throws Exception {
        Home home = startHome();
        JSONObject kalyan = market("KALYAN");
        View running = row(home, "KALYAN");

        assertEquals(twelveHour(kalyan.getString("from_time")), text(running, R.id.tv_open));
        assertEquals(twelveHour(kalyan.getString("to_time")), text(running, R.id.tv_close));
        assertEquals("Running for today", text(running, R.id.tv_status));
        // Lets the countdown tick at least once on the looper's clock before it is read.
        idleFor(1000);
        // The timer text parses as a time of day, so its second of the day is the seconds left;
        // for example, with to_time 23:00:00 at 22:00:00 the timer shows 01:00:00, 3600 s.
        long left = LocalTime.parse(text(running, R.id.tv_timer)).toSecondOfDay();
        long expected = LocalTime.parse(kalyan.getString("to_time")).toSecondOfDay() - LocalTime.now().toSecondOfDay();
        // Wall-clock time passes while the test runs, so the timer is only required to be within
        // 10 s of the value worked out here.
        assertTrue(left + " vs " + expected, Math.abs(left - expected) < 10);
        idleFor(3000);
        // The countdown runs on the looper's clock, so three looper seconds take exactly 3 off it.
        assertEquals(left - 3, LocalTime.parse(text(running, R.id.tv_timer)).toSecondOfDay());

        View closed = row(home, "RAJDHANI NIGHT");
        assertEquals("Closed for today", text(closed, R.id.tv_status));
        assertEquals("", text(closed, R.id.tv_timer));
        closed.findViewById(R.id.rl_play).performClick();
        assertEquals("Closed.", lastToast());

        View holiday = row(home, "MAIN BAZAR");
        assertEquals("Declared holiday", text(holiday, R.id.tv_status));
        holiday.findViewById(R.id.rl_play).performClick();
        assertEquals("Declared holiday", lastToast());
        // Neither the closed nor the holiday market's play button may start a screen; they only
        // toast.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void bettingOffHidesTheGameFeatures() throws Exception {
        // Changes the first user in the data file to have betting "0".
        restartServer(d -> d.getJSONArray("users").getJSONObject(0).put("betting", "0"));
        Home home = startHome();

        assertEquals(View.GONE, home.findViewById(R.id.cv_starline).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.cv_roulette).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.fb_livechat).getVisibility());
        assertFalse(toolbarMenu(home).findItem(R.id.wallet).isVisible());
        // With betting off, the drawer cannot be opened.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED,
                ((DrawerLayout) home.findViewById(R.id.drawer_layout)).getDrawerLockMode(home.findViewById(R.id.nav_view)));
        View market = row(home, "MILAN DAY");
        assertEquals(View.GONE, market.findViewById(R.id.rl_play).getVisibility());
        assertEquals(View.GONE, market.findViewById(R.id.iv_chart).getVisibility());
    }

    @Test
    public void aTrashedSuspendedOrUnknownAccountIsSignedOut() throws Exception {
        // Each case sets one field of the first user: trash or suspend to "1", or an id of 77 so
        // the server no longer knows user 1.
        String[][] cases = {{"trash", "1"}, {"suspend", "1"}, {"id", "77"}};
        for (String[] change : cases) {
            // restartServer reads the original data file each time, so only this case's change
            // applies.
            restartServer(d -> d.getJSONArray("users").getJSONObject(0).put(change[0], change[1]));
            // The previous round cleared the session, so the user is signed in again.
            signInDemo();
            // Built directly rather than with startHome, whose wait for five markets would time
            // out here.
            Home home = Robolectric.buildActivity(Home.class).setup().get();

            Intent next = waitForStarted(home);

            assertEquals(change[0], Login.class.getName(), next.getComponent().getClassName());
            assertEquals(change[0], "", session().getString("uId", ""));
            assertTrue(change[0], home.isFinishing());
        }
    }

    @Test
    public void pullToRefreshLoadsTheMarketsAgain() throws Exception {
        Home home = startHome();
        RecyclerView list = home.findViewById(R.id.game_list);
        // Kept so the refresh can be recognised by Home setting a new adapter instance.
        RecyclerView.Adapter<?> before = list.getAdapter();

        SwipeRefreshLayout swipe = home.findViewById(R.id.s_rlayout);
        pullToRefresh(swipe);

        waitUntil(() -> list.getAdapter() != before && list.getAdapter().getItemCount() == 5);
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void aVersionThatIsNoNumberLoadsTheDashboard() throws Exception {
        // A version string that is not a number must not stop the dashboard from loading.
        restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", ""));
        startHome();
    }

    @Test
    public void aNewerVersionAsksFirstAndLaterLoadsTheDashboardUnlessMandatory() throws Exception {
        restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", "2"));
        Home home = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        RecyclerView list = home.findViewById(R.id.game_list);
        // The update question comes before the markets load, so the list has no adapter yet.
        assertNull(list.getAdapter());

        // Answering no to an optional update goes on to load the dashboard.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 5);

        restartServer(d -> d.getJSONObject("version").put("type", "1").put("version", "2").put("mandatory", "1"));
        // Cleared so the wait below sees the second screen's dialog, not the first one.
        ShadowAlertDialog.reset();
        Home again = Robolectric.buildActivity(Home.class).setup().get();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version of the app is available.", shadowOf(dialog).getMessage().toString());
        // The same answer to a mandatory update leaves the app through ExitActivity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(ExitActivity.class.getName(), waitForStarted(again).getComponent().getClassName());
    }

    @Test
    public void maintenanceShowsItsTimesOfDay() throws Exception {
        restartServer(d -> d.getJSONObject("version").put("type", "2")
                .put("m_start", "2025-11-20 12:15:00").put("m_end", "2025-11-20 23:40:00"));
        Robolectric.buildActivity(Home.class).setup();
        // Moves the looper clock on by 100 ms each round so work posted with a delay can fall due
        // and show the popup.
        waitUntil(() -> {
            idleFor(100);
            return latestPopup() != null;
        });
        View popup = latestPopup().getContentView();
        // The server's date-times are shown as month name, day, year and a 12-hour time.
        assertEquals("November 20, 2025, 12:15 PM", text(popup, R.id.m_s_date));
        assertEquals("November 20, 2025, 11:40 PM", text(popup, R.id.m_e_date));
    }

    // ---- drawer and header ----

    @Test
    public void eachDrawerItemOpensItsScreenWithItsExtras() {
        Home home = startHome();
        // The contact number shows once the organisation settings have loaded, which some drawer
        // items, such as withdraw, rely on.
        waitUntil(() -> !text(home.findViewById(R.id.nav_view), R.id.tv_contactnum).isEmpty());
        // Each row is the menu item, the screen it must start and that intent's "type" extra, null
        // where the screen gets none.
        Object[][] items = {
                {R.id.nav_profile, Profile.class, null}, {R.id.nav_wallet, Wallet.class, null},
                {R.id.nav_addfunds, AMoney.class, null}, {R.id.nav_withdrawfunds, WMoney.class, null},
                {R.id.nav_history, History.class, null}, {R.id.nav_grate, GameRate.class, null},
                {R.id.nav_bank, Kyc.class, "bank"}, {R.id.nav_paytm, Kyc.class, "paytm"},
                {R.id.nav_phonepe, Kyc.class, "pnpe"}, {R.id.nav_gpay, Kyc.class, "gpay"},
                {R.id.nav_notification, Notification.class, null}, {R.id.nav_notice, NoticeBorad.class, null},
                {R.id.nav_livechat, ChatPage.class, null}, {R.id.nav_htplay, SData.class, "hplay"},
                {R.id.nav_support, CUs.class, null}};
        for (Object[] item : items) {
            Intent next = drawer(home, (Integer) item[0]);
            assertEquals(((Class<?>) item[1]).getName(), next.getComponent().getClassName());
            // getStringExtra gives null when the extra is absent, so the null rows check that no
            // type is sent.
            assertEquals(item[2], next.getStringExtra("type"));
        }
    }

    @Test
    public void withdrawOutsideItsHoursShowsTheHours() throws Exception {
        // The window is put in the other half of the day so the current time is always outside it;
        // at 15:00, for example, the window is 09:00 to 10:30.
        boolean morning = LocalTime.now().getHour() < 12;
        restartServer(d -> d.getJSONObject("organisation").put("wopen_time", morning ? "13:00:00" : "09:00:00")
                .put("wclose_time", morning ? "14:30:00" : "10:30:00"));
        Home home = startHome();
        waitUntil(() -> !text(home.findViewById(R.id.nav_view), R.id.tv_contactnum).isEmpty());

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_withdrawfunds, 0);

        assertEquals(morning ? "You can withdraw between 01:00 PM to 02:30 PM" : "You can withdraw between 09:00 AM to 10:30 AM",
                lastToast());
        // Outside the hours the withdraw screen is not opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheAppsStoreLink() {
        Intent chooser = drawer(startHome(), R.id.nav_share);

        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share intent is wrapped in a chooser and carried as its EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Let me recommend you this application :\nhttps://play.google.com/store/apps/details?id=com.tellavik",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void logoutAsksThenClearsTheSessionAndOpensLogin() {
        Home home = startHome();
        NavigationView nav = home.findViewById(R.id.nav_view);

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        androidx.appcompat.app.AlertDialog ask = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to logout?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs what the button posted so the dialog's dismissal has taken effect.
        idleFor(0);
        assertFalse(ask.isShowing());
        // Cancelling keeps the user signed in and starts nothing.
        assertEquals("1", session().getString("uId", ""));
        assertNull(shadowOf(home).getNextStartedActivity());

        nav.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .performClick();
        assertEquals(Login.class.getName(), waitForStarted(home).getComponent().getClassName());
        assertEquals("", session().getString("uId", ""));
        assertTrue(home.isFinishing());
    }

    @Test
    public void theHeaderCallsSupportAndOpensWhatsApp() {
        Home home = startHome();
        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        // Both numbers come from the organisation settings, so this waits for them to fill the
        // header.
        waitUntil(() -> "9000000001".equals(text(header, R.id.tv_contactnum)));
        assertEquals("9000000002", text(header, R.id.tv_whatsapp));

        header.findViewById(R.id.call_support).performClick();
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:9000000001", call.getDataString());

        header.findViewById(R.id.whatsapp_support).performClick();
        // The WhatsApp intent is started only after this delay on the looper's clock.
        idleFor(500);
        Intent whatsapp = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, whatsapp.getAction());
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The jid is the WhatsApp number with the WhatsApp server's suffix, and the text holds the
        // signed-in user's name and mobile.
        assertEquals("9000000002@s.whatsapp.net", whatsapp.getStringExtra("jid"));
        assertEquals("Hello\nMy Name : Demo Player\nMy Mobile No. : 9876543210", whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNotificationSwitchSavesTheChoice() throws Exception {
        // Recording must begin before Home starts so its first requests pass through the recorder.
        List<String> requests = recordRequests();
        Home home = startHome();
        idleFor(1000);
        // the user's details have set the switch, which has sent its state back: a later tap is not overtaken
        waitUntil(() -> requests.stream().anyMatch(r -> r.startsWith("/api/notify_me.php") && r.contains("notify_me=1")));
        SwitchButton notify = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.notf_status);
        assertTrue(notify.isChecked());
        // Being subscribed to this topic is what the switch's on state means for messaging.
        assertTrue(topics().contains("demoapp"));

        // Delivered as a touch down and up rather than performClick, as a finger would.
        tap(notify);
        idleFor(1000);

        // Polls the server's stored user until the switch's off state has reached it.
        waitUntil(() -> "0".equals(serverUser("1").optString("notify_me")));
        assertFalse(topics().contains("demoapp"));
    }

    @Test
    public void deviceDetailsGoToUpdateProfile() throws Exception {
        // Started before Home so the profile update passes through the recorder.
        List<String> requests = recordRequests();
        startHome();
        // The device details are sent only after a delay on the looper's clock.
        idleFor(600);

        // The trailing space matches the path-then-body form of each record, so only this exact
        // path counts.
        waitUntil(() -> requests.stream().anyMatch(r -> r.startsWith("/api/update_profile.php ")));
        String sent = requests.stream().filter(r -> r.startsWith("/api/update_profile.php ")).findFirst().get();
        assertTrue(sent, sent.contains("id=1"));
        // The body is form-encoded, with spaces as "+" and the colon as %3A.
        assertTrue(sent, sent.contains("version_no=App+Version+%3A+1.0.1+Device+%3A+"));
        assertTrue(sent, sent.contains("mac_id="));
        assertTrue(sent, sent.contains("app_id="));
    }

    // ---- market chart ----

    @Test
    public void theChartIconOpensTheMarketsChartAndBackOrUpLeavesItForHome() throws Exception {
        Home home = startHome();
        row(home, "MILAN DAY").findViewById(R.id.iv_chart).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(GChart.class.getName(), next.getComponent().getClassName());

        GChart chart = Robolectric.buildActivity(GChart.class, next).setup().get();
        assertEquals("MILAN DAY Result Chart", chart.getSupportActionBar().getTitle().toString());
        String url = shadowOf((WebView) chart.findViewById(R.id.webview)).getLastLoadedUrl();
        // The WebView's URL is fetched through the proxy to check that the server serves this
        // market's chart.
        assertTrue(fetch(url).contains("MILAN DAY Chart"));

        chart.onBackPressed();
        // Back starts Home again rather than only closing the chart.
        assertEquals(Home.class.getName(), shadowOf(chart).getNextStartedActivity().getComponent().getClassName());

        // A fresh chart screen, since the first has already been left.
        GChart again = Robolectric.buildActivity(GChart.class, next).setup().get();
        again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(Home.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        // Up both starts Home and finishes the chart.
        assertTrue(again.isFinishing());
    }

    // ---- helpers ----

    /** The market's row of Home's list, laid out. */
    private static View row(Home home, String name) {
        // The list is laid out tall enough for every market to be a child view, so the search
        // below covers all of them without scrolling.
        RecyclerView list = home.findViewById(R.id.game_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.tv_game))) {
                return list.getChildAt(i);
            }
        }
        // A name with no row fails the test here rather than returning null.
        throw new AssertionError("no row " + name);
    }

    private static android.view.Menu toolbarMenu(Home home) {
        return ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu();
    }

    /** The market as the server's game_name.php lists it. */
    private static JSONObject market(String name) throws Exception {
        // Reads the market list directly from the server so times are compared with what it sends,
        // matched on its name1 field.
        JSONArray markets = new JSONArray(fetch("http://demoapp.example/api/game_name.php"));
        for (int i = 0; i < markets.length(); i++) {
            if (markets.getJSONObject(i).getString("name1").equals(name)) {
                return markets.getJSONObject(i);
            }
        }
        throw new AssertionError("no market " + name);
    }

    /** Puts a recorder between the app and the server: each request's path and body, in the order answered. */
    private List<String> recordRequests() throws Exception {
        // Thread-safe because the recorder's handler adds entries on its own threads while the
        // test reads them.
        List<String> seen = new CopyOnWriteArrayList<>();
        Proxy server = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")));
        // Port 0 takes a free port on the loopback address.
        recorder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        recorder.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            // A proxied request carries the full URL, so the same URL is opened again through the
            // real server.
            HttpURLConnection c = (HttpURLConnection) exchange.getRequestURI().toURL().openConnection(server);
            c.setRequestMethod(exchange.getRequestMethod());
            if (body.length > 0) {
                c.setDoOutput(true);
                c.getOutputStream().write(body);
            }
            // The server's answer is read in full before it is relayed, so the headers can give
            // its exact length.
            byte[] answer = c.getInputStream().readAllBytes();
            exchange.getResponseHeaders().set("Content-Type", c.getContentType());
            exchange.sendResponseHeaders(c.getResponseCode(), answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
            // Added only after the response is sent, so the list keeps the order in which requests
            // were answered, each as path, a space, then body.
            seen.add(exchange.getRequestURI().getPath() + " " + new String(body, UTF_8));
        });
        recorder.start();
        // Later app requests use the recorder as their proxy; a restartServer call would point
        // them back at the server.
        System.setProperty("http.proxyPort", String.valueOf(recorder.getAddress().getPort()));
        return seen;
    }
}
