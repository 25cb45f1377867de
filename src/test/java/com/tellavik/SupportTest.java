/*
 * Robolectric tests for the support screens: notifications, the notice board, contact us, the
 * how-to-play page and live chat. Each screen is reached from Home or built directly, and the
 * tests check what it shows against the data the test server from AppTestBase returns. Most tests
 * build an activity, wait until a view filled in the background reaches an expected state, then
 * click and inspect the intent the screen started. Tests that change server data with
 * restartServer, or count refused requests with server.refuse, must do so before the screen is
 * built, because each screen fetches its data while it is being set up.
 */
package com.tellavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tellavik.a3step.CUs;
import com.tellavik.a3step.Home;
import com.tellavik.a3step.NoticeBorad;
import com.tellavik.a3step.Notification;
import com.tellavik.a3step.SData;
import com.tellavik.a6step.ChatPage;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Notification, NoticeBorad, CUs, SData (How to play), ChatPage, each reached from Home. */
public class SupportTest extends AppTestBase {

    /**
     * Runs before every test, so each screen finds a signed-in demo user and its session details,
     * which later appear in the WhatsApp and email texts.
     */
    @Before
    public void signedIn() {
        signInDemo();
    }

    // ---- Notification ----

    @Test
    public void theToolbarIconListsTheNotifications() {
        // The notification entry is an action view on the toolbar menu, so the test clicks that
        // view instead of selecting the menu item.
        Home home = startHome();
        ((androidx.appcompat.widget.Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.notification)
                .getActionView().performClick();
        // Builds the next screen from the intent Home actually started, so any extras Home put on
        // it carry over.
        Intent next = waitForStarted(home);
        assertEquals(Notification.class.getName(), next.getComponent().getClassName());

        Notification screen = Robolectric.buildActivity(Notification.class, next).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_notification);
        // The adapter can still be null before the response arrives, so it is checked before its
        // count; the server data hold two notifications.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        View first = row(list, 0);
        assertEquals("Welcome", text(first, R.id.n_title));
        assertEquals("Welcome to Tellavik. Add points to start playing.", text(first, R.id.n_content));
        assertEquals("2025-01-01 09:00:00", text(first, R.id.n_date));
        // The first notification has no image, so its image view must be hidden rather than left
        // empty.
        assertEquals(View.GONE, first.findViewById(R.id.n_image).getVisibility());
        assertEquals("Starline", text(row(list, 1), R.id.n_title));
    }

    // ---- NoticeBorad ----

    @Test
    public void theNoticeBoardShowsTheOrganisationsNotice() {
        // drawer() opens a fresh Home and returns the intent its drawer item starts, so the board
        // is built exactly as the menu launches it.
        NoticeBorad board = Robolectric.buildActivity(NoticeBorad.class, drawer(R.id.nav_notice)).setup().get();
        TextView notice = board.findViewById(R.id.tv_notice);
        // The notice view stays hidden until the text has loaded; trim ignores any whitespace
        // around the text.
        waitUntil(() -> notice.getVisibility() == View.VISIBLE);
        assertEquals("Results are declared on time every day. Withdrawals are paid within 24 hours.",
                notice.getText().toString().trim());
    }

    @Test
    public void theNoticeBoardAndContactUsGiveUpWhenTheServerRefuses() {
        // One refusal counter serves both screens, since both fetch the same path; it is reset to
        // zero between them so the second check counts only the requests made by CUs.
        AtomicInteger refusals = server.refuse("/api/organisation.php");
        // The thread snapshot is taken before the screen starts, so assertQueuesStopped compares
        // against the threads that existed earlier.
        Set<Thread> before = volleyThreads();
        Robolectric.buildActivity(NoticeBorad.class).setup();
        assertGaveUpAtOnce(refusals);
        assertQueuesStopped(before);

        refusals.set(0);
        Robolectric.buildActivity(CUs.class).setup();
        assertGaveUpAtOnce(refusals);
        // Once CUs gives up, the latest dialog must no longer be showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- CUs ----

    @Test
    public void contactUsShowsTheContactsAndOpensCallEmailAndWhatsApp() {
        CUs contact = Robolectric.buildActivity(CUs.class, drawer(R.id.nav_support)).setup().get();
        TextView phone = contact.findViewById(R.id.tv_contactnum);
        // The phone number appearing shows that the contact data has arrived; the email and
        // WhatsApp fields are read only after this.
        waitUntil(() -> "9000000001".equals(phone.getText().toString()));
        assertEquals("support@tellavik.example", text(contact.getWindow().getDecorView(), R.id.tv_email));
        assertEquals("9000000002", text(contact.getWindow().getDecorView(), R.id.tv_whatsapp));

        // The phone row starts an ACTION_VIEW with a tel: URI, so it opens a dialer and does not
        // place the call.
        phone.performClick();
        Intent call = shadowOf(contact).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:9000000001", call.getDataString());

        contact.findViewById(R.id.tv_email).performClick();
        // The started intent wraps the email intent under EXTRA_INTENT, as a chooser does, so the
        // inner intent is unwrapped before it is checked.
        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto", email.getData().getScheme());
        assertEquals("support@tellavik.example", email.getData().getSchemeSpecificPart());

        contact.findViewById(R.id.tv_whatsapp).performClick();
        // The WhatsApp intent is only seen after the looper advances, so 500 ms are idled before
        // it is read.
        idleFor(500);
        Intent whatsapp = shadowOf(contact).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsapp.getPackage());
        // The jid is the WhatsApp number from the contact data with the address suffix appended,
        // and the text is built from the signed-in user's session details.
        assertEquals("9000000002@s.whatsapp.net", whatsapp.getStringExtra("jid"));
        assertEquals("My Details :\nFullname : Demo Player\nMobile No. : 9876543210\nUsername : demo",
                whatsapp.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anEmptyContactIsHiddenAndNoneHidesTheBlock() throws Exception {
        // Blanking only the WhatsApp number leaves the phone and email, so that one row hides
        // while the lin_5 block stays visible.
        restartServer(d -> d.getJSONObject("organisation").put("whatsapp", ""));
        CUs contact = Robolectric.buildActivity(CUs.class).setup().get();
        waitUntil(() -> "9000000001".equals(text(contact.getWindow().getDecorView(), R.id.tv_contactnum)));
        assertEquals(View.GONE, contact.findViewById(R.id.tv_whatsapp).getVisibility());
        assertEquals(View.VISIBLE, contact.findViewById(R.id.lin_5).getVisibility());

        // With all three contacts blank, every row hides and so does the lin_5 block. Waiting for
        // the phone row to go GONE marks the response as handled.
        restartServer(d -> d.getJSONObject("organisation").put("whatsapp", "").put("phone", "").put("email", ""));
        CUs none = Robolectric.buildActivity(CUs.class).setup().get();
        waitUntil(() -> none.findViewById(R.id.tv_contactnum).getVisibility() == View.GONE);
        assertEquals(View.GONE, none.findViewById(R.id.lin_5).getVisibility());
    }

    @Test
    public void feedbackIsEmailedToSupportWithTheUsersDetails() {
        CUs contact = Robolectric.buildActivity(CUs.class).setup().get();
        waitUntil(() -> "support@tellavik.example".equals(text(contact.getWindow().getDecorView(), R.id.tv_email)));
        ((EditText) contact.findViewById(R.id.et_feedback)).setText("Please add more markets.");

        contact.findViewById(R.id.submit).performClick();

        Intent email = shadowOf(contact).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Feedback uses a bare "mailto:" URI and puts the recipient in EXTRA_EMAIL, unlike the
        // email row, which puts the address in the URI.
        assertEquals("mailto:", email.getDataString());
        assertEquals("support@tellavik.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals(contact.getString(R.string.qury_sug) + " - " + contact.getString(R.string.app_name),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        // The body is the typed feedback, a newline, then the same details block that the WhatsApp
        // message carries.
        assertEquals("Please add more markets.\nMy Details :\nFullname : Demo Player\nMobile No. : 9876543210\nUsername : demo",
                email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void backLeavesContactUsAndAPageOpenedWithItsTitleAloneForHome() {
        CUs contact = Robolectric.buildActivity(CUs.class).setup().get();
        // Back does more than finish: it also starts Home, and both are checked.
        contact.onBackPressed();
        assertEquals(Home.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        assertTrue(contact.isFinishing());

        // SData takes its action-bar title from the "title" extra, so a page opened with "Help"
        // must show "Help".
        SData page = Robolectric.buildActivity(SData.class, new Intent(context(), SData.class).putExtra("title", "Help"))
                .setup().get();
        assertEquals("Help", page.getSupportActionBar().getTitle().toString());
        page.onBackPressed();
        assertEquals(Home.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    // ---- SData ----

    @Test
    public void howToPlayLoadsItsPage() throws Exception {
        // The How To Play drawer item opens SData with its title and page set by Home.
        SData page = Robolectric.buildActivity(SData.class, drawer(R.id.nav_htplay)).setup().get();

        assertEquals("How To Play", page.getSupportActionBar().getTitle().toString());
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        // Only the path and query are compared, because the host comes from the server setup;
        // fetching the same URL confirms that the server serves that page.
        assertEquals("/pages.php?id=1", new URL(url).getFile());
        assertTrue(fetch(url).contains("<title>How To Play</title>"));
    }

    // ---- ChatPage ----

    @Test
    public void chatShowsTheConversationAndSendsWhatTheUserTypes() {
        Home home = startHome();
        home.findViewById(R.id.fb_livechat).performClick();
        ChatPage chat = Robolectric.buildActivity(ChatPage.class, waitForStarted(home)).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv_chat);
        // The server's chat data hold three messages: a text, an image and an audio clip, checked
        // in that order below.
        waitUntil(() -> list.getAdapter().getItemCount() == 3);

        assertEquals("Hello! How can we help you?", text(row(list, 0), R.id.c_content));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.c_image).getVisibility());
        assertEquals(View.VISIBLE, row(list, 2).findViewById(R.id.bt_play).getVisibility());
        assertEquals("hello.wav", text(row(list, 2), R.id.tv_play));

        EditText input = chat.findViewById(R.id.et_message);
        input.setText("When is the Kalyan result?");
        chat.findViewById(R.id.bt_send).performClick();

        waitUntil(() -> list.getAdapter().getItemCount() == 4);
        View mine = row(list, 3);
        assertEquals("When is the Kalyan result?", text(mine, R.id.c_content));
        // A message the user sent is marked by its ll_empty_left view being visible.
        assertEquals(View.VISIBLE, mine.findViewById(R.id.ll_empty_left).getVisibility());
        assertEquals("", input.getText().toString());
        // A fresh ChatPage fetches the chat again and must find four messages, which shows the
        // message was stored on the server and not only added locally.
        ChatPage reopened = Robolectric.buildActivity(ChatPage.class).setup().get();
        waitUntil(() -> ((RecyclerView) reopened.findViewById(R.id.rv_chat)).getAdapter().getItemCount() == 4);
    }

    @Test
    public void anEmptyChatMessageIsNotSent() {
        ChatPage chat = Robolectric.buildActivity(ChatPage.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv_chat);
        waitUntil(() -> list.getAdapter().getItemCount() == 3);

        ((EditText) chat.findViewById(R.id.et_message)).setText("   ");
        chat.findViewById(R.id.bt_send).performClick();

        assertEquals("Type a message", lastToast());
        // Reopening still finds three messages, so nothing was posted.
        ChatPage reopened = Robolectric.buildActivity(ChatPage.class).setup().get();
        RecyclerView again = reopened.findViewById(R.id.rv_chat);
        waitUntil(() -> again.getAdapter().getItemCount() == 3);
    }

    @Test
    public void playTakesTheTappedClipEvenWhileAnotherPlaysAndLoadsItWithoutHoldingTheScreen() throws Exception {
        // Adds a second audio clip from the admin, so the chat holds clips at rows 2 and 3
        // (hello.wav, then bye.wav).
        restartServer(d -> d.getJSONArray("chat").put(new JSONObject().put("user_id", "1").put("sender", "admin")
                .put("message", "").put("file", "bye.wav").put("type", "audio").put("date", "2025-01-01 10:08:00")));
        String files = "http://app-server.example/back_end/upload/chat/";
        for (String clip : new String[] {"hello.wav", "bye.wav"}) {
            // ShadowMediaPlayer needs media info registered for each data source; MediaInfo(3000,
            // 2000) gives each clip a 3000 ms duration and a 2000 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files + clip), new ShadowMediaPlayer.MediaInfo(3000, 2000));
        }
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // The listener records each player's shadow in creation order, so players.get(0) belongs
        // to the first clip tapped.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ChatPage chat = Robolectric.buildActivity(ChatPage.class).setup().get();
        RecyclerView list = chat.findViewById(R.id.rv_chat);
        waitUntil(() -> list.getAdapter().getItemCount() == 4);

        long tapped = SystemClock.uptimeMillis();
        row(list, 2).findViewById(R.id.bt_play).performClick();
        // A tap that prepared the clip synchronously would use up the 2000 ms preparation delay
        // before returning, pushing uptime past this bound.
        assertTrue("the tap held the screen while the clip loaded", SystemClock.uptimeMillis() - tapped < 2000);
        // Idling for the preparation delay lets the background prepare finish, so the first player
        // has started.
        idleFor(2000);
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
        // Tapping the second clip while the first plays must release the first player (END) and
        // start a new one on bye.wav, giving two players in total.
        row(list, 3).findViewById(R.id.bt_play).performClick();
        idleFor(2000);

        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        assertEquals(DataSource.toDataSource(files + "bye.wav"), players.get(1).getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
        idleFor(3000); // the clip ends and the shared player is released
    }

    // ---- helpers ----

    /** Opens Home, then the drawer item; the intent Home starts. */
    private static Intent drawer(int item) {
        // Each call starts a new Home, so the intent always comes from a fresh instance.
        return drawer(startHome(), item);
    }
}
