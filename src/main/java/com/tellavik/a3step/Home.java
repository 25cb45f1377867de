/*
 * Drives the signed-in home screen. It checks the installed version with the server, then loads
 * the customer profile, wallet balance, organisation settings and game list. Finally it shows or
 * hides the wallet and notification menu items, the drawer, the starline and roulette cards and
 * the chat button, according to a stored app_action flag. Startup is a chain of callbacks:
 * checkAppVersion leads to checkVersion, which ends in an update dialog, a maintenance popup or
 * loadCustomerDetails; that call falls back to fetchBasicUserDetails and otherwise fans out into
 * the remaining loads. Responses share state through fields and two SharedPreferences files,
 * teraSession for the user session and orgDetails for organisation values and app_action. A
 * pull-to-refresh reruns the whole chain from the version check.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Layout;
import android.text.SpannableString;
import android.text.style.AlignmentSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.game.list.GameItem;
import app.game.list.GameListAdapter;
import app.network.json.JsonArrayRequest;
import app.network.json.JsonParser;
import app.network.json.NetworkUtils;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.Task;

import com.tellavik.R;
import com.tellavik.a0step.dontcheck.ExitActivity;
import com.tellavik.a1step.Login;
import com.tellavik.a4step.activity.AMoney;
import com.tellavik.a4step.activity.GameRate;
import com.tellavik.a4step.activity.History;
import com.tellavik.a4step.activity.Kyc;
import com.tellavik.a4step.activity.WMoney;
import com.tellavik.a4step.activity.Wallet;
import com.tellavik.a6step.ChatPage;
import com.google.android.material.internal.NavigationMenuView;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.suke.widget.SwitchButton;
import com.tuann.floatingactionbuttonexpandable.FloatingActionButtonExpandable;

import java.net.NetworkInterface;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each network method builds its own Volley queue and stops it after its single request finishes.
 * Responses are delivered on the main thread, so they can touch views and fields directly.
 */
public class Home extends AppCompatActivity {

    /**
     * Session values copied from teraSession here and again by loadSession after the profile
     * response rewrites them. The chat prefill and every per-user request read these fields rather
     * than the preferences.
     */
    String userId, userFullName, userName, userMobile;
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private NavigationView navView;
    boolean online;
    SwipeRefreshLayout swipeRefresh;
    TextView noInternetText, contactNumberText, whatsappText, walletBadge;
    RecyclerView gameList;
    RecyclerView.LayoutManager gameLayoutManager;
    GameListAdapter gameAdapter;
    /**
     * Public and static, so it outlives this instance. Within this class it is only ever written,
     * set to 0 when the drawer reports an item with no matching case.
     */
    public static int navSelection = 0;
    /**
     * Set by the first back press and cleared 2000 ms later, so leaving the app takes two presses
     * within that window.
     */
    boolean backPressedOnce = false;
    ProgressBar progressBar;
    SwitchButton notifySwitch;
    Menu optionsMenu;
    FloatingActionButtonExpandable chatFab;
    CardView starlineCard, rouletteCard;
    /**
     * Device details that sendDeviceDetails gathers just before the profile update.
     * availableAmount keeps the raw wallet text from fetchWalletBalance, with the text null turned
     * into empty.
     */
    String appVersionName, appVersionCode, deviceModel, macAddress, fcmToken,
            availableAmount = "";
    /**
     * Parsed wallet balance. It stays 0 until a numeric reply arrives, and 0 hides the toolbar
     * badge. A reply that fails to parse leaves the previous value in place.
     */
    double walletBalance = 0;
    /**
     * Organisation settings filled by loadOrganisationInfo. They start empty and are reset to
     * empty at the start of each load, so the support buttons do nothing until a response supplies
     * a number. market1Name is passed to the starline screen.
     */
    String supportEmail = "", supportPhone = "", supportWhatsapp = "", upiId = "", pointPrice = "",
            minBidPoints = "", minWithdrawal = "", minDeposit = "", market1Name = "", market2Name = "";
    /**
     * Backing list for GameListAdapter. loadGameList replaces it with a fresh list on every call,
     * so items never accumulate across refreshes.
     */
    List<GameItem> gameItems = new ArrayList<>();
    /**
     * Withdrawal window as HH:mm:ss text from the organisation response. The withdraw drawer item
     * compares the current clock against these two values.
     */
    String withdrawOpenTime = "", withdrawCloseTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Layout, session fields, listeners and the first load are all set up here. The feature
        // visibility is settled only later, by posted runnables and network callbacks.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_home);
        ImageView bannerImage = findViewById(R.id.bimage);
        // Uses the app_action value saved by an earlier run, because checkVersion has not answered
        // yet at this point. A fresh install reads the default 0 and keeps the banner hidden.
        SharedPreferences spynActiveStatus = getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
        String app_action = spynActiveStatus.getString("app_action", "0");
        if (app_action.equalsIgnoreCase("1")) {
            bannerImage.setVisibility(View.VISIBLE);
        }
        FrameLayout mainFrame = findViewById(R.id.main_frame);
        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.hyperspace_jump);
        mainFrame.startAnimation(hyperspaceJump);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView tv_title1 = findViewById(R.id.tv_title_1);
        tv_title1.setText("Best Online Matka App");
        // A marquee TextView scrolls only while selected, so this line is what starts the title
        // moving.
        tv_title1.setSelected(true);
        drawerLayout = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);

        // Reads the session saved at login. Missing keys become empty strings, so with no stored
        // session userId is empty and the per-user requests send an empty id.
        SharedPreferences prefs = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = prefs.getString("uId", "");
        userFullName = prefs.getString("uFullName", "");
        userName = prefs.getString("uUserName", "");
        userMobile = prefs.getString("uMobile", "");
        String userEmail = prefs.getString("uEmail", "");
        String userRefferlCode = prefs.getString("uRCode", "");
        String userImg = prefs.getString("uProfile", "");

        progressBar = findViewById(R.id.pbar);
        progressBar.setVisibility(View.GONE);

        // The support contact rows and the notification switch live in the drawer header, not in
        // the activity layout, so they are looked up through header view 0.
        View headerView = navView.getHeaderView(0);
        contactNumberText = headerView.findViewById(R.id.tv_contactnum);
        whatsappText = headerView.findViewById(R.id.tv_whatsapp);
        RelativeLayout call_support = headerView.findViewById(R.id.call_support);
        RelativeLayout whatsapp_support = headerView.findViewById(R.id.whatsapp_support);
        notifySwitch = headerView.findViewById(R.id.notf_status);
        // Toggling the switch changes this device's topic subscription and also records the choice
        // on the server, 1 for on and 0 for off. loadCustomerDetails later sets the switch from
        // the server's notify_me value.
        notifySwitch.setOnCheckedChangeListener((view, isChecked) -> {
            if (isChecked) {
                FirebaseMessaging.getInstance().subscribeToTopic("demoapp");
                updateNotifyStatus(userId, "1");
            } else {
                FirebaseMessaging.getInstance().unsubscribeFromTopic("demoapp");
                updateNotifyStatus(userId, "0");
            }
        });

        swipeRefresh = findViewById(R.id.s_rlayout);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        noInternetText = findViewById(R.id.internet_not);
        gameItems = new ArrayList<>();
        gameList = findViewById(R.id.game_list);
        gameLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        gameList.setLayoutManager(gameLayoutManager);
        gameList.setNestedScrollingEnabled(true);

        starlineCard = findViewById(R.id.cv_starline);
        rouletteCard = findViewById(R.id.cv_roulette);
        chatFab = findViewById(R.id.fb_livechat);

        // Opens the starline screen with type_key 1 and the market name from the organisation
        // response. The name is empty if that response has not arrived yet.
        starlineCard.setOnClickListener(view -> {
            Intent i = new Intent(Home.this, StarlineGame.class);
            i.putExtra("type_key", "1");
            i.putExtra("type_name", market1Name);
            startActivity(i);
        });

        rouletteCard.setOnClickListener(view -> {
            Intent i = new Intent(Home.this, RouletteWheel.class);
            startActivity(i);
        });

        call_support.setOnClickListener(view -> {
            // Dials only when supportPhone holds a real value. Null, empty and the literal text
            // null, which org.json returns for a JSON null, are all ignored, so the tap does
            // nothing.
            if (supportPhone != null && !supportPhone.equalsIgnoreCase("null") && !supportPhone.isEmpty()) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + supportPhone));
                startActivity(i);
            }
        });

        contactNumberText.setOnClickListener(view -> {
            if (supportPhone != null && !supportPhone.equalsIgnoreCase("null") && !supportPhone.isEmpty()) {
                Intent i = new Intent(Intent.ACTION_DIAL);
                i.setData(Uri.parse("tel:" + supportPhone));
                startActivity(i);
            }
        });

        // First tries to save the support number as a contact under the app name. 500 ms later it
        // sends a prefilled text share to one fixed package. If no activity can take that intent,
        // the ActivityNotFoundException is swallowed and the tap has no visible effect.
        whatsapp_support.setOnClickListener(view -> {
            if (supportWhatsapp != null && !supportWhatsapp.equalsIgnoreCase("null") && !supportWhatsapp.isEmpty()) {
                saveContactWithPermission(supportWhatsapp, getString(R.string.app_name));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Strips - + . ^ : , and spaces, so +12 345-678 becomes 12345678. The
                            // fixed suffix is then appended to form the jid extra.
                            String whatUrl = supportWhatsapp.replaceAll("[-+.^:,]", "").replaceAll(" ", "");
                            String str = "Hello" + "\n";
                            str += "My Name : " + userFullName;
                            str += "\n";
                            str += "My Mobile No. : " + userMobile;
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra("jid", whatUrl + "@s.whatsapp.net");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, str + "");
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }, 500);
            }
        });

        // Same flow as the call-support row beside it. The prefilled text here also carries the
        // username, and it opens with a details heading instead of a greeting.
        whatsappText.setOnClickListener(view -> {
            if (supportWhatsapp != null && !supportWhatsapp.equalsIgnoreCase("null") && !supportWhatsapp.isEmpty()) {
                saveContactWithPermission(supportWhatsapp, getString(R.string.app_name));
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String whatUrl = supportWhatsapp.replaceAll("[-+.^:,]", "").replaceAll(" ", "");
                            String str = "My Details :" + "\n";
                            str += "Fullname : " + userFullName;
                            str += "\n";
                            str += "Mobile No. : " + userMobile;
                            str += "\n";
                            str += "Username : " + userName;
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.putExtra("jid", whatUrl + "@s.whatsapp.net");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, str + "");
                            sendIntent.setPackage("com.whatsapp");
                            sendIntent.setType("text/plain");
                            startActivity(sendIntent);
                        } catch (ActivityNotFoundException e) {
                        }
                    }
                }, 500);
            }
        });

        // The floating chat button and the drawer's live chat entry both open the same chat
        // screen.
        chatFab.setOnClickListener(view -> {
            Intent i = new Intent(Home.this, ChatPage.class);
            startActivity(i);
        });

        // A pull rechecks connectivity and clears the spinner at once. When online it hides the
        // offline message and reruns the whole chain from the version check, which rebuilds the
        // list and reapplies visibility.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                online = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!online) {
                    noInternetText.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                } else {
                    swipeRefresh.setRefreshing(false);
                    noInternetText.setVisibility(View.GONE);
                    gameList.setVisibility(View.VISIBLE);
                    checkAppVersion();
                }
            }
        });

        // The first load runs once the layout is attached. When offline, only the message shows
        // and no request is sent, so the screen stays in its hidden state until a successful
        // refresh.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                online = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!online) {
                    noInternetText.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                } else {
                    gameList.setVisibility(View.VISIBLE);
                    checkAppVersion();
                }
            }
        });

        // Queued behind the load runnable on the same main-thread queue, so the features are
        // hidden before any response can reach applyAppActionVisibility. It dereferences
        // optionsMenu, which only onCreateOptionsMenu sets.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                hideMainFeatures();
            }
        });
    }

    /**
     * Reduced state: wallet and notification items hidden, drawer locked shut, starline and
     * roulette cards and chat button gone. It requires optionsMenu to be non-null.
     */
    private void hideMainFeatures() {
        optionsMenu.findItem(R.id.wallet).setVisible(false);
        optionsMenu.findItem(R.id.notification).setVisible(false);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        starlineCard.setVisibility(View.GONE);
        rouletteCard.setVisibility(View.GONE);
        chatFab.setVisibility(View.GONE);
    }

    /**
     * Reapplies visibility from the app_action value in orgDetails. checkVersion writes that value
     * from the server, and loadCustomerDetails forces it to 0 when the customer's betting field is
     * 0. Only the value 1 wires the drawer handler, fills the version entry and unlocks the
     * drawer. Any other value, including the default 0, gives the same state as hideMainFeatures.
     */
    private void applyAppActionVisibility() {
        SharedPreferences spynActiveStatus = getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
        String app_action = spynActiveStatus.getString("app_action", "0");
        if (app_action.equalsIgnoreCase("1")) {
            optionsMenu.findItem(R.id.wallet).setVisible(true);
            optionsMenu.findItem(R.id.notification).setVisible(true);
            setupNavigationDrawer();
            showAppVersionInMenu();
            disableNavScrollbar(navView);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            starlineCard.setVisibility(View.VISIBLE);
            rouletteCard.setVisibility(View.VISIBLE);
            chatFab.setVisibility(View.VISIBLE);
        } else {
            optionsMenu.findItem(R.id.wallet).setVisible(false);
            optionsMenu.findItem(R.id.notification).setVisible(false);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            starlineCard.setVisibility(View.GONE);
            rouletteCard.setVisibility(View.GONE);
            chatFab.setVisibility(View.GONE);
        }
    }

    /**
     * Relies on child 0 of the NavigationView being its internal menu list, which the cast
     * assumes. It then turns off that list's vertical scrollbar. A null view or missing child is
     * ignored.
     */
    private void disableNavScrollbar(NavigationView nav) {
        if (nav == null) return;
        NavigationMenuView navMenuView = (NavigationMenuView) nav.getChildAt(0);
        if (navMenuView != null) {
            navMenuView.setVerticalScrollBarEnabled(false);
        }
    }

    @Override
    public void onBackPressed() {
        if (backPressedOnce) {
            // finishAffinity closes this activity and the activities below it in the same task,
            // not just this screen.
            finishAffinity();
            return;
        }
        this.backPressedOnce = true;
        Toast.makeText(this, "Press Back Again to Exit from " + getString(R.string.app_name), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                backPressedOnce = false;
            }
        }, 2000);

    }

    /**
     * Truncates toward zero before formatting, so 1234.99 is formatted as 1234 and -5.7 as -5. The
     * fraction is never shown, only the grouped whole number.
     */
    public static String formatCurrency(Number amount) {
        long amountToDisplay = amount.longValue();
        DecimalFormat formatter = new DecimalFormat("#,##,###");
        return formatter.format(amountToDisplay);
    }

    /**
     * Shows the spinner and attaches an empty adapter, then fetches every game as one JSON array
     * and builds a fresh adapter from the parsed items. A row that fails to parse is logged and
     * skipped while the rest still show. On error the list stays hidden, and a toast appears
     * unless the activity is finishing or destroyed.
     */
    private void loadGameList() {
        Log.e("Dattwwwwwwwwa", "::Calles");
        progressBar.setVisibility(View.VISIBLE);
        gameList.setVisibility(View.GONE);
        gameItems = new ArrayList<>();
        gameAdapter = new GameListAdapter(this, gameList, gameItems);
        gameList.setAdapter(gameAdapter);
        String url = "http://demoapp.example/api/game_name.php";
        Log.e("Dtatta", ":" + url);
        com.android.volley.toolbox.JsonArrayRequest getRequest = new com.android.volley.toolbox.JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        progressBar.setVisibility(View.GONE);
                        gameList.setVisibility(View.VISIBLE);
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                String gid = jsonObject.getString("id");
                                String gname = jsonObject.getString("name1");
                                String stime = jsonObject.getString("from_time");
                                String etime = jsonObject.getString("to_time");
                                // getString yields the text null for a JSON null. Both times are
                                // mapped to empty in that case so the row does not display that
                                // word.
                                if (stime == null || stime.equalsIgnoreCase("null")) {
                                    stime = "";
                                }
                                if (etime == null || etime.equalsIgnoreCase("null")) {
                                    etime = "";
                                }
                                String openPana = jsonObject.getString("open_pana");
                                String openDigit = jsonObject.getString("open_digit");
                                String closeDigit = jsonObject.getString("close_digit");
                                String closePana = jsonObject.getString("close_pana");
                                // Builds the result as pana-digits-pana, with * for unknown parts.
                                // All four empty gives ***-**-***. Open 123 and 6 with both close
                                // fields empty gives 123-6*-***. 123, 6, 4, 789 gives 123-64-789.
                                // Close digit 4 with no close pana gives 123-64-***.
                                String resultNumber = "";
                                if (openPana.isEmpty() && openDigit.isEmpty() && closeDigit.isEmpty() && closePana.isEmpty()) {
                                    Log.e("Dtatta", ":1");
                                    resultNumber = "***-**-***";
                                } else if (openPana.equalsIgnoreCase("null") && openDigit.equalsIgnoreCase("null") && closeDigit.equalsIgnoreCase("null") && closePana.equalsIgnoreCase("null")) {
                                    Log.e("Dtatta", ":2");
                                    resultNumber = "***-**-***";
                                } else if (closeDigit.isEmpty() && closePana.isEmpty()) {
                                    Log.e("Dtatta", ":3");
                                    if (openPana == null || openPana.equalsIgnoreCase("null") || openPana.isEmpty()) {
                                        openPana = "***";
                                    }
                                    if (openDigit == null || openDigit.equalsIgnoreCase("null") || openDigit.isEmpty()) {
                                        openDigit = "*";
                                    }
                                    resultNumber = openPana + "-" + openDigit + "*-***";
                                } else {
                                    Log.e("Dtatta", ":4");
                                    if (openPana == null || openPana.equalsIgnoreCase("null") || openPana.isEmpty()) {
                                        openPana = "***";
                                    }
                                    if (openDigit == null || openDigit.equalsIgnoreCase("null") || openDigit.isEmpty()) {
                                        openDigit = "*";
                                    }
                                    if (closeDigit == null || closeDigit.equalsIgnoreCase("null") || closeDigit.isEmpty()) {
                                        closeDigit = "*";
                                    }
                                    if (closePana == null || closePana.equalsIgnoreCase("null") || closePana.isEmpty()) {
                                        closePana = "***";
                                    }
                                    resultNumber = openPana + "-" + openDigit + closeDigit + "-" + closePana;
                                }
                                // force_close and game_date are passed through unchanged. The
                                // third GameItem argument is always an empty string in this
                                // screen.
                                String forceClose = jsonObject.getString("force_close");
                                String gameDate = jsonObject.getString("game_date");
                                GameItem gameItem = new GameItem(gid, gname, "", stime, etime, resultNumber, forceClose, gameDate);
                                gameItems.add(gameItem);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        gameList.setVisibility(View.VISIBLE);
                        // A new adapter over the filled list replaces the empty one attached
                        // before the request, so the rows appear in response order.
                        gameAdapter = new GameListAdapter(Home.this, gameList, gameItems);
                        gameList.setAdapter(gameAdapter);
                        swipeRefresh.setRefreshing(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                gameList.setVisibility(View.GONE);
                if ((!isFinishing()) && (!isDestroyed())) {
                    Toast.makeText(Home.this, "No Data Found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // retry rethrows the error, so the first timeout or failure is final and no second attempt
        // is made. 50000 ms is the timeout for that single attempt.
        getRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        // Each call gets its own queue. The finished listener stops it as soon as this one request
        // completes, so its dispatch threads end.
        RequestQueue queue = Volley.newRequestQueue(Home.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(getRequest);
    }

    /**
     * Installs the drawer item handler and a toggle on the toolbar. It is called from
     * applyAppActionVisibility each time app_action is 1. Each case closes the drawer before
     * acting and returns true, so the item counts as handled.
     */
    private void setupNavigationDrawer() {
        navView.setNavigationItemSelectedListener(item -> {
            switch (item.getItemId()) {
                case R.id.nav_wallet:
                    drawerLayout.closeDrawers();
                    Intent i = new Intent(Home.this, Wallet.class);
                    startActivity(i);
                    return true;
                case R.id.nav_profile:
                    drawerLayout.closeDrawers();
                    Intent i2 = new Intent(Home.this, Profile.class);
                    startActivity(i2);
                    return true;
                case R.id.nav_addfunds:
                    drawerLayout.closeDrawers();
                    Intent i3 = new Intent(Home.this, AMoney.class);
                    startActivity(i3);
                    return true;
                case R.id.nav_withdrawfunds:
                    drawerLayout.closeDrawers();
                    // Builds today's open and close instants from the HH:mm:ss strings. The
                    // withdraw screen is allowed only when now is strictly between them on the
                    // same day. With open 10:00:00 and close 18:00:00, both 09:59:59 and 18:00:00
                    // are refused. While the times are still empty, parsing throws and the tap
                    // only closes the drawer.
                    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    try {
                        Date withdrawOpenTimeServer = simpleDateFormat.parse(getTodayDate() + " " + withdrawOpenTime);
                        Date withdrawCloseTimeServer = simpleDateFormat.parse(getTodayDate() + " " + withdrawCloseTime);
                        Date currentDateTimeServer = simpleDateFormat.parse(getCurrentDateTime());
                        if (withdrawOpenTimeServer.before(currentDateTimeServer) && withdrawCloseTimeServer.after(currentDateTimeServer)) {
                            Intent i4 = new Intent(Home.this, WMoney.class);
                            startActivity(i4);
                        } else {
                            Toast.makeText(Home.this, "You can withdraw between " + formatTime12h(withdrawOpenTime) + " to " + formatTime12h(withdrawCloseTime), Toast.LENGTH_SHORT).show();
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    return true;
                case R.id.nav_grate:
                    drawerLayout.closeDrawers();
                    Intent gr = new Intent(Home.this, GameRate.class);
                    startActivity(gr);
                    return true;
                case R.id.nav_bank:
                    drawerLayout.closeDrawers();
                    Intent ib = new Intent(Home.this, Kyc.class);
                    // The four payout entries open the same Kyc screen and differ only in the type
                    // string passed in the extra.
                    ib.putExtra("type", "bank");
                    startActivity(ib);
                    return true;
                case R.id.nav_paytm:
                    drawerLayout.closeDrawers();
                    Intent ip = new Intent(Home.this, Kyc.class);
                    ip.putExtra("type", "paytm");
                    startActivity(ip);
                    return true;
                case R.id.nav_phonepe:
                    drawerLayout.closeDrawers();
                    Intent ipp = new Intent(Home.this, Kyc.class);
                    ipp.putExtra("type", "pnpe");
                    startActivity(ipp);
                    return true;
                case R.id.nav_gpay:
                    drawerLayout.closeDrawers();
                    Intent igp = new Intent(Home.this, Kyc.class);
                    igp.putExtra("type", "gpay");
                    startActivity(igp);
                    return true;
                case R.id.nav_history:
                    drawerLayout.closeDrawers();
                    Intent h = new Intent(Home.this, History.class);
                    startActivity(h);
                    return true;
                case R.id.nav_notification:
                    drawerLayout.closeDrawers();
                    Intent hn = new Intent(Home.this, Notification.class);
                    startActivity(hn);
                    return true;
                case R.id.nav_notice:
                    drawerLayout.closeDrawers();
                    Intent nb = new Intent(Home.this, NoticeBorad.class);
                    startActivity(nb);
                    return true;
                case R.id.nav_support:
                    drawerLayout.closeDrawers();
                    Intent contactUs = new Intent(Home.this, CUs.class);
                    startActivity(contactUs);
                    return true;
                case R.id.nav_htplay:
                    drawerLayout.closeDrawers();
                    Intent hp = new Intent(Home.this, SData.class);
                    hp.putExtra("title", "How To Play");
                    hp.putExtra("type", "hplay");
                    startActivity(hp);
                    return true;
                case R.id.nav_livechat:
                    drawerLayout.closeDrawers();
                    Intent lc = new Intent(Home.this, ChatPage.class);
                    startActivity(lc);
                    return true;
                case R.id.nav_share:
                    drawerLayout.closeDrawers();
                    // Shares a plain-text recommendation carrying this package's store address
                    // through the system chooser.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String shareMessage = "Let me recommend you this application :\n";
                    shareMessage = shareMessage + "https://play.google.com/store/apps/details?id=" + getPackageName();
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                    startActivity(Intent.createChooser(shareIntent, "Sharing via"));
                    return true;
                case R.id.nav_logout:
                    drawerLayout.closeDrawers();
                    // Non-cancelable confirmation. Yes clears every teraSession key, including
                    // uId, opens Login and finishes this screen. No just closes the dialog.
                    androidx.appcompat.app.AlertDialog.Builder dbox = new androidx.appcompat.app.AlertDialog.Builder(Home.this);
                    dbox.setCancelable(false);
                    dbox.setMessage("Are you sure you want to logout?");
                    dbox.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.clear();
                            editor.apply();
                            Intent intent = new Intent(getBaseContext(), Login.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    dbox.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    dbox.create().show();
                    return true;
                default:
                    navSelection = 0;
                    return true;
            }
        });

        // The overridden open and close callbacks only call super. The toggle therefore just keeps
        // the toolbar icon in step with the drawer.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(Home.this, drawerLayout, toolbar, R.string.pro_openDrawer, R.string.pro_closeDrawer) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }
        };

        // A null tint list keeps the menu icons in their own colours instead of the default tint.
        navView.setItemIconTintList(null);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
    }

    /**
     * Day part from the device clock and default time zone. The withdraw check prefixes it to the
     * server's time strings.
     */
    private String getTodayDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Formatted here and parsed back by the withdraw check, so all three instants go through the
     * same pattern at second precision.
     */
    private String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Scans the network interfaces for one named wlan0 and formats its hardware address as
     * colon-separated uppercase hex. Bytes 0x0A and -1 give 0A:FF, because %02X prints a negative
     * byte as its unsigned value. A wlan0 with no hardware address gives an empty string. No
     * wlan0, or any exception during the scan, gives the fixed fallback string.
     */
    public static String getMacAddress() {
        try {
            List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : all) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;

                byte[] macBytes = nif.getHardwareAddress();
                if (macBytes == null) {
                    return "";
                }

                StringBuilder res1 = new StringBuilder();
                for (byte b : macBytes) {
                    res1.append(String.format("%02X:", b));
                }

                // Removes the colon left after the last byte, so 0A:FF: becomes 0A:FF.
                if (res1.length() > 0) {
                    res1.deleteCharAt(res1.length() - 1);
                }
                return res1.toString();
            }
        } catch (Exception ex) {
        }
        return "02:00:00:00:00:00";
    }

    /**
     * Posts a version check and branches on the reply. Every outcome except a newer version or
     * maintenance continues with loadCustomerDetails, so the user still gets in when the check
     * fails. That includes a network error, a null body, an error value other than false, a JSON
     * failure or a non-numeric version.
     */
    private void checkVersion(final int version) {
        String url = "http://demoapp.example/api/version.php";
        Log.e("Ddyayaya", "::" + url);
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("Ddyayaya", "::" + response);
                        if (!(response == null || response.equals("null"))) {
                            JSONObject object = new JsonParser(response).parse();
                            try {
                                if (object.has("error") && object.getString("error").equals("false")) {

                                    // Any app_action in a successful reply is saved to orgDetails
                                    // before the branching, with empty or null text stored as 0.
                                    // applyAppActionVisibility reads it later in the chain.
                                    if (object.has("app_action")) {
                                        String app_action = object.getString("app_action");
                                        if (app_action == null || app_action.equalsIgnoreCase("null") || app_action.isEmpty()) {
                                            app_action = "0";
                                        }
                                        SharedPreferences spynActiveStatus = getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor edit = spynActiveStatus.edit();
                                        edit.putString("app_action", app_action);
                                        edit.apply();
                                    }

                                    // Type 1 compares versions. With installed code 12 and reply
                                    // version 13 the update dialog appears; 12 or lower goes
                                    // straight to the customer load.
                                    if (object.getString("type").trim().equals("1")) {
                                        int updatedversion = Integer.parseInt(object.getString("version"));
                                        if (!String.valueOf(updatedversion).equals("")) {
                                            if (updatedversion > version) {
                                                showUpdateDialog(object.getString("content"), object.getString("mandatory"));
                                            } else {
                                                loadCustomerDetails(userId);
                                            }
                                        }
                                    } else if (object.getString("type").trim().equals("2")) {
                                        // Type 2 shows the maintenance popup and does not continue
                                        // the chain, so no profile, wallet or games load.
                                        showMaintenancePopup(object.getString("m_start"), object.getString("m_end"), object.getString("m_content"));
                                    } else {
                                        loadCustomerDetails(userId);
                                    }

                                } else {
                                    loadCustomerDetails(userId);
                                }
                            } catch (JSONException | NumberFormatException e) {
                                loadCustomerDetails(userId);
                            }
                        } else {
                            loadCustomerDetails(userId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadCustomerDetails(userId);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                // Sent as form fields of the POST. appid is a fixed value here, not taken from the
                // package.
                params.put("type", "view");
                params.put("appid", "demoapp");
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(Home.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Clears the organisation fields before fetching, so a failed or empty reply leaves them empty
     * rather than stale. The reply fills the fields, saves them to orgDetails and writes the phone
     * and messaging numbers into the drawer header.
     */
    private void loadOrganisationInfo() {
        supportEmail = "";
        supportPhone = "";
        supportWhatsapp = "";
        upiId = "";
        pointPrice = "";
        minBidPoints = "";
        minWithdrawal = "";
        minDeposit = "";
        withdrawOpenTime = "";
        withdrawCloseTime = "";
        String strJson = "http://demoapp.example/api/organisation.php";
        Log.e("Dattata", ":0:" + strJson);
        com.android.volley.toolbox.JsonArrayRequest getRequest = new com.android.volley.toolbox.JsonArrayRequest(strJson,
                new Response.Listener<JSONArray>() {

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("Dattata", ":0:" + response.length());
                        // With several objects in the array, each one overwrites the fields and
                        // preferences, so the last one wins. An empty array leaves everything at
                        // the reset values.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                supportEmail = jsonObject.getString("email");
                                supportPhone = jsonObject.getString("phone");
                                supportWhatsapp = jsonObject.getString("whatsapp");
                                upiId = jsonObject.getString("upi");
                                pointPrice = jsonObject.getString("point_per_price");
                                minBidPoints = jsonObject.getString("min_bid_point");
                                minWithdrawal = jsonObject.getString("min_withdrawal");
                                market1Name = jsonObject.getString("market1");
                                market2Name = jsonObject.getString("market2");
                                if (market1Name == null || market1Name.equalsIgnoreCase("null")) {
                                    market1Name = "";
                                }
                                if (market2Name == null || market2Name.equalsIgnoreCase("null")) {
                                    market2Name = "";
                                }
                                // Null text is replaced with fixed defaults for minimum
                                // withdrawal, deposit and bid. Empty values are kept as they are.
                                if (minWithdrawal == null || minWithdrawal.equalsIgnoreCase("null")) {
                                    minWithdrawal = "1000";
                                }
                                minDeposit = jsonObject.getString("min_deposit");
                                if (minDeposit == null || minDeposit.equalsIgnoreCase("null")) {
                                    minDeposit = "500";
                                }
                                if (minBidPoints == null || minBidPoints.equalsIgnoreCase("null")) {
                                    minBidPoints = "10";
                                }
                                withdrawOpenTime = jsonObject.getString("wopen_time");
                                withdrawCloseTime = jsonObject.getString("wclose_time");
                                // Saved under keys that differ from the field names: point_price,
                                // point_minimum, wotime and wctime. Anything reading these from
                                // orgDetails must use those keys. The market names are not saved.
                                SharedPreferences spynActiveStatus = getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
                                SharedPreferences.Editor edit = spynActiveStatus.edit();
                                edit.putString("email", supportEmail);
                                edit.putString("phone", supportPhone);
                                edit.putString("whatsapp", supportWhatsapp);
                                edit.putString("upi", upiId);
                                edit.putString("point_price", pointPrice);
                                edit.putString("point_minimum", minBidPoints);
                                edit.putString("min_withdrawal", minWithdrawal);
                                edit.putString("min_deposit", minDeposit);
                                edit.putString("wotime", withdrawOpenTime);
                                edit.putString("wctime", withdrawCloseTime);
                                edit.apply();
                                contactNumberText.setText(supportPhone);
                                whatsappText.setText(supportWhatsapp);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            // On failure nothing is shown, and the fields keep the empty values set at the start.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        getRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(Home.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(getRequest);
    }

    /**
     * Fetches the customer profile by id and applies it. It logs out on a trash or suspend value,
     * syncs the notification topic and switch, rewrites the teraSession profile keys and then
     * starts the remaining loads. Any JSON problem, including an empty array, or a network error
     * falls back to fetchBasicUserDetails.
     */
    public void loadCustomerDetails(final String userId) {
        String url = "http://demoapp.example/api/customer.php";
        Request<JSONArray> request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {

                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("DattaUser", "::" + response);
                        swipeRefresh.setRefreshing(false);
                        try {
                            // Only the first array element is read. An empty array throws here and
                            // takes the fallback path.
                            JSONObject object = response.getJSONObject(0);
                            String Id = object.getString("id");
                            String Fname = object.getString("fullname");
                            String Uidai = object.getString("uidai");
                            String UserName = object.getString("username");
                            String Mobile = object.getString("mobile");
                            String Email = object.getString("email");
                            String Ref_Code = object.getString("cref_code");
                            String Photo = object.getString("photo");
                            String dob = object.getString("dob");
                            String facebook = object.getString("facebook");
                            String address = object.getString("address");
                            String trash = object.getString("trash");

                            String paytm = object.getString("paytm");
                            String phonepe = object.getString("phonepe");
                            String googlepay = object.getString("googlepay");
                            String bank = object.getString("bank_details");

                            // Only the exact lowercase text null keeps the session. Any other
                            // value, even NULL, clears teraSession and sends the user to Login
                            // with a slide transition.
                            if (!trash.equals("null") || !trash.equalsIgnoreCase("null")) {
                                SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.clear();
                                editor.apply();
                                finish();
                                Intent intent = new Intent(getBaseContext(), Login.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                                return;
                            }
                            // When notify_me is absent, the switch and subscription are left
                            // unchanged and uNotify is saved as empty.
                            String notifyMe = "";
                            if (object.has("notify_me")) {
                                notifyMe = object.getString("notify_me");
                                if (notifyMe.equalsIgnoreCase("1")) {
                                    FirebaseMessaging.getInstance().subscribeToTopic("demoapp");
                                    notifySwitch.setChecked(true);
                                } else {
                                    FirebaseMessaging.getInstance().unsubscribeFromTopic("demoapp");
                                    notifySwitch.setChecked(false);
                                }
                            }

                            // apply writes to disk in the background but updates the in-memory
                            // preferences at once. loadSession right after this therefore sees the
                            // new values.
                            SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("uFullName", Fname);
                            editor.putString("uUidai", Uidai);
                            editor.putString("uUserName", UserName);
                            editor.putString("uMobile", Mobile);
                            editor.putString("uEmail", Email);
                            editor.putString("uRCode", Ref_Code);
                            editor.putString("uProfile", Photo);
                            editor.putString("uDob", dob);
                            editor.putString("uFacebook", facebook);
                            editor.putString("uAddress", address);
                            editor.putString("uPaytm", paytm);
                            editor.putString("uPhonepe", phonepe);
                            editor.putString("uGooglePe", googlepay);
                            editor.putString("uBank", bank);
                            editor.putString("uNotify", notifyMe);
                            editor.apply();

                            loadSession();

                            // Checked only after the profile has been saved. Any suspend value
                            // other than 0 logs out; an absent key is treated as active.
                            if (object.has("suspend") && !object.getString("suspend").equals("0")) {
                                SharedPreferences prefs = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor2 = prefs.edit();
                                editor2.clear();
                                editor2.apply();
                                finish();
                                Intent intent = new Intent(getBaseContext(), Login.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                                return;
                            }

                            // betting 0 forces app_action to 0, which applyAppActionVisibility
                            // reads a few lines later. Other values keep whatever checkVersion
                            // stored.
                            if (object.has("betting")) {
                                String bAction = object.getString("betting");
                                if (bAction.equalsIgnoreCase("0")) {
                                    SharedPreferences spynActiveStatus = getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor edit = spynActiveStatus.edit();
                                    edit.putString("app_action", "0");
                                    edit.apply();
                                }
                            }

                            // The four network loads run in parallel on separate queues, so their
                            // replies can arrive in any order. applyAppActionVisibility runs
                            // synchronously right here, before any of them.
                            fetchWalletBalance(userId);
                            loadSession();
                            loadOrganisationInfo();
                            loadGameList();
                            sendDeviceDetails();
                            applyAppActionVisibility();
                        } catch (JSONException e) {
                            fetchBasicUserDetails(userId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchBasicUserDetails(userId);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("type", "user_details");
                params.put("id", userId);
                return params;
            }

        };

        // The same fail-once policy as the other requests, with a 500000 ms timeout.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 500000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 500000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(Home.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Fallback profile check that repeats the user_details request as a plain form POST. Only an
     * error value of true matters, and it logs the user out. Any other result, unparseable text or
     * a network error still starts the same fan-out, without applying any profile fields.
     */
    private void fetchBasicUserDetails(final String userId) {
        String url = "http://demoapp.example/api/customer.php";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("DtatattaP", ":" + response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("error") && object.getString("error").equals("true")) {
                                SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.clear();
                                editor.apply();
                                finish();
                                Intent intent = new Intent(getBaseContext(), Login.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                            } else {
                                fetchWalletBalance(userId);
                                loadSession();
                                loadOrganisationInfo();
                                loadGameList();
                                sendDeviceDetails();
                                applyAppActionVisibility();
                            }
                        } catch (JSONException e) {
                            fetchWalletBalance(userId);
                            loadSession();
                            loadOrganisationInfo();
                            loadGameList();
                            sendDeviceDetails();
                            applyAppActionVisibility();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                fetchWalletBalance(userId);
                loadSession();
                loadOrganisationInfo();
                loadGameList();
                sendDeviceDetails();
                applyAppActionVisibility();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("type", "user_details");
                params.put("id", userId);
                return params;
            }
        };
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }
        });
        // This queue is built on the base context instead of the activity. It is still stopped
        // after its one request.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Refreshes the four session fields from teraSession. It is called after the profile keys are
     * rewritten so the chat prefill uses current values.
     */
    private void loadSession() {
        SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = preferences.getString("uId", "");
        userFullName = preferences.getString("uFullName", "");
        userName = preferences.getString("uUserName", "");
        userMobile = preferences.getString("uMobile", "");
        String userEmail = preferences.getString("uEmail", "");
        String userRefferlCode = preferences.getString("uRCode", "");
    }

    /**
     * Form-posts id, the token as app_id, the hardware address as mac_id and the descriptive
     * version text as version_no. The reply is only logged and errors are ignored.
     */
    public void sendProfileUpdate(final String id, final String api_version, final String mac_id, final String fcm_id) {
        String url = "http://demoapp.example/api/update_profile.php";
        Log.e("AaDtatata", "::" + fcm_id);
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("id", id);
        builder.appendQueryParameter("app_id", fcm_id);
        builder.appendQueryParameter("mac_id", mac_id);
        builder.appendQueryParameter("version_no", api_version);
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("AaDtatata", "::" + response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("id", id);
                params.put("app_id", fcm_id);
                params.put("mac_id", mac_id);
                params.put("version_no", api_version);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(Home.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Sends the switch state as notify_me for the given id. Both reply and failure are ignored, so
     * the switch and local subscription do not depend on the outcome.
     */
    public void updateNotifyStatus(final String id, final String notify_status) {
        String url = "http://demoapp.example/api/notify_me.php";
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("id", id);
        builder.appendQueryParameter("fstatus", notify_status);
        Log.e("nnnApiDetails", ":Response:" + builder.toString());
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("id", id);
                params.put("notify_me", notify_status);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(Home.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    public void showMaintenancePopup(String startDate, String endDate, String message) {
        // Shows the start, end and message in a focusable full-width popup that ignores outside
        // touches. Any dismissal runs ExitActivity.exitApplication.
        final PopupWindow window = new PopupWindow(this);
        final View view = View.inflate(this, R.layout.maintenance_mode, null);
        window.setContentView(view);
        window.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(false);
        // Context.getColor exists only from API 23, hence the check. Older devices keep the
        // popup's default background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            window.setBackgroundDrawable(new ColorDrawable(getColor(R.color.transparent)));
        }
        window.setAnimationStyle(R.style.Animation);
        TextView sDate = view.findViewById(R.id.m_s_date);
        TextView eDate = view.findViewById(R.id.m_e_date);
        TextView content = view.findViewById(R.id.m_content);
        sDate.setText(formatDisplayDate(startDate));
        eDate.setText(formatDisplayDate(endDate));
        content.setText(message);
        // Shown after 100 ms, and skipped if the activity is finishing by then. The display call
        // is posted to the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            window.showAtLocation(view, Gravity.CENTER, 0, 0);
                        }
                    }
                });
            }
        }, 100L);

        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ExitActivity.exitApplication(Home.this);
            }
        });
    }

    /**
     * Non-cancelable. Update Now opens this package's store listing and does not continue the
     * chain. Later exits the app when mandatory is 1, and otherwise proceeds to
     * loadCustomerDetails.
     */
    public void showUpdateDialog(String content, final String mandatory) {
        new AlertDialog.Builder(this)
                .setTitle("Update Available")
                .setMessage(content)
                .setPositiveButton("Update Now", (dialog, which) -> {
                    Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                })
                .setNegativeButton("Later", (dialog, which) -> {
                    if (mandatory.equals("1")) {
                        ExitActivity.exitApplication(Home.this);
                    } else {
                        loadCustomerDetails(userId);
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Resets the device fields, then fills version name and code, device name and hardware
     * address. It asks Firebase for the instance token and calls sendProfileUpdate 500 ms later
     * with the values held at that moment. The token starts empty, and only a successful task
     * fills it.
     */
    private void sendDeviceDetails() {
        appVersionName = "";
        deviceModel = "";
        macAddress = "";
        fcmToken = "";
        PackageManager manager = this.getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String app_ver_name = info.versionName;
        if (app_ver_name != null) {
            appVersionName = app_ver_name;
        }
        appVersionCode = info.versionCode + "";

        String dModel = getDeviceName();
        if (dModel != null) {
            deviceModel = dModel;
        }

        String mac_id = getMacAddress();
        if (mac_id != null) {
            macAddress = mac_id;
        }

        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new com.google.android.gms.tasks.OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }
                fcmToken = task.getResult().getToken();
            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.e("FKeyDtata", "::" + fcmToken);
                // version_no carries readable text, not a number: App Version, versionName, a dot,
                // versionCode, then Device and the device name.
                sendProfileUpdate(userId, "App Version : " + appVersionName + "." + appVersionCode + " Device : " + deviceModel, macAddress, fcmToken);
            }
        }, 500);
    }

    /**
     * Entry to the startup chain, reached from the first post and from each pull-to-refresh.
     * checkVersion compares the installed versionCode against the server's value.
     */
    private void checkAppVersion() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            checkVersion(packageInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * When the model already starts with the manufacturer, ignoring case, only the capitalized
     * model is returned. Manufacturer maker and model maker X1 give Maker X1. Model X1 with
     * release 12 gives Maker X1 12.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String ver = Build.VERSION.RELEASE;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model + " " + ver;
        }
    }

    /**
     * Uppercases only the first character and returns the string itself when it already starts
     * upper case. Null or empty gives an empty string.
     */
    private String capitalizeFirst(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Turns yyyy-MM-dd HH:mm:ss into a full month name, day, year and 12-hour time with AM/PM
     * marker. Input that cannot be parsed is returned unchanged.
     */
    private String formatDisplayDate(String dt) {
        DateFormat readFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        DateFormat writeFormat = new SimpleDateFormat("MMMM dd, yyyy, hh:mm aa");
        Date myDate = null;
        try {
            myDate = readFormat.parse(dt);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String formattedDate = "";
        if (myDate != null) {
            formattedDate = writeFormat.format(myDate);
        } else {
            formattedDate = dt;
        }
        return formattedDate;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The wallet and notification items use custom action views, which take clicks themselves,
        // so each view forwards its click to onOptionsItemSelected. updateWalletBadge runs now in
        // case a balance arrived before the menu existed. optionsMenu is assigned last, and
        // hideMainFeatures and applyAppActionVisibility depend on it.
        getMenuInflater().inflate(R.menu.top_menu1, menu);
        MenuItem myItem = menu.findItem(R.id.wallet);

        View walletView = myItem.getActionView();
        walletBadge = walletView.findViewById(R.id.wallet_badge);
        walletView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(myItem);
            }
        });
        updateWalletBadge();

        MenuItem notifyItem = menu.findItem(R.id.notification);
        notifyItem.getActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOptionsItemSelected(notifyItem);
            }
        });

        optionsMenu = menu;
        return true;
    }

    private void showAppVersionInMenu() {
        // Sets the drawer's version entry to Version : followed by versionName, a dot and
        // versionCode, centred by an alignment span.
        Menu nav_Menu = navView.getMenu();

        PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        MenuItem nav_version = nav_Menu.findItem(R.id.nav_c_version);
        SpannableString spanString = new SpannableString("Version : " + info.versionName + "." + info.versionCode);
        spanString.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), 0, spanString.length(), 0);
        nav_version.setTitle(spanString);
    }

    /**
     * Does nothing until onCreateOptionsMenu has found the badge view. A balance of exactly 0
     * hides the badge; any other value shows it formatted, so 750.9 appears as 750.
     */
    private void updateWalletBadge() {
        if (walletBadge != null) {
            if (walletBalance == 0) {
                if (walletBadge.getVisibility() != View.GONE) {
                    walletBadge.setVisibility(View.GONE);
                }
            } else {
                walletBadge.setText(formatCurrency(walletBalance));
                if (walletBadge.getVisibility() != View.VISIBLE) {
                    walletBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The wallet and notification items each open their own screen. The item is still passed
        // on to the superclass afterwards.
        if (item.getItemId() == R.id.wallet) {
            Intent i = new Intent(this, Wallet.class);
            startActivity(i);
        }
        if (item.getItemId() == R.id.notification) {
            Intent i = new Intent(this, Notification.class);
            startActivity(i);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts the user id and reads avail_amount. A reply of 750.9 sets walletBalance and refreshes
     * the badge. Null or non-numeric text fails to parse, keeps the previous balance and still
     * refreshes the badge. A reply without the key, or an unparseable body, changes nothing.
     */
    private void fetchWalletBalance(String userId) {
        String url = "http://demoapp.example/api/check_avail_amount.php";
        Request<String> stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AvlMResponse", response);
                        try {
                            JSONObject object = new JSONObject(response);
                            if (object.has("avail_amount")) {
                                availableAmount = object.getString("avail_amount");
                                if (availableAmount == null || availableAmount.equalsIgnoreCase("null")) {
                                    availableAmount = "";
                                }
                                try {
                                    walletBalance = Double.parseDouble(availableAmount);
                                } catch (NumberFormatException e) {
                                }
                                Log.e("Dttatta", ":1:" + walletBalance);
                                Log.e("Dttatta", ":1:" + availableAmount);
                                updateWalletBadge();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("type", "wallet");
                params.put("user_id", userId);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    public void saveContactWithPermission(final String phoneNumber, final String displayName) {
        //SAVE Contact Permission //
        String[] PERMISSIONS = {
                android.Manifest.permission.READ_CONTACTS,
                android.Manifest.permission.WRITE_CONTACTS
        };

        // If either contact permission is missing, both are requested with code 5 and nothing is
        // saved on this tap. The later tap after the grant does the save. With both granted, the
        // contact is added only when the number is not already found.
        int cContact = ContextCompat.checkSelfPermission(Home.this, PERMISSIONS[0]);
        int wContact = ContextCompat.checkSelfPermission(Home.this, PERMISSIONS[1]);

        if (cContact != PackageManager.PERMISSION_GRANTED || wContact != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Home.this,
                    PERMISSIONS[0])) {

                ActivityCompat.requestPermissions(Home.this,
                        new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                        5);
            } else {
                ActivityCompat.requestPermissions(
                        Home.this,
                        new String[]{android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS},
                        5);
            }
        } else {
            boolean exists = contactExists(Home.this, phoneNumber);
            if (!exists) {
                addContact(phoneNumber, displayName);
            }
        }
    }

    /**
     * Looks the number up through the phone-lookup filter and reports true when any contact row
     * matches.
     */
    private boolean contactExists(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
        try {
            if (cur.moveToFirst()) {
                return true;
            }
        } finally {
            if (cur != null)
                cur.close();
        }
        return false;
    }

    /**
     * Inserts one raw contact with no account, plus name and phone rows. Those rows point back to
     * it through back-reference index 0, the first operation in the batch. A null name or phone
     * skips that row, and a failure in applyBatch is only printed.
     */
    private void addContact(String phone, String name) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        ops.add(ContentProviderOperation.newInsert(
                ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());

        //------------------------------------------------------ Names
        if (name != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, name).build());
        }

        //------------------------------------------------------ Mobile Number
        if (phone != null) {
            ops.add(ContentProviderOperation.
                    newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(
                            ContactsContract.Data.RAW_CONTACT_ID,
                            0)
                    .withValue(ContactsContract.Data.MIMETYPE,
                            ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)

                    .build());
        }

        try {
            getContentResolver().
                    applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts HH:mm:ss to 12-hour form, so 14:30:00 gives 02:30 PM. Input that cannot be parsed,
     * including an empty string, returns null.
     */
    public String formatTime12h(String time24) {
        SimpleDateFormat parseFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat displayFormat = new SimpleDateFormat("hh:mm a");
        Date date = null;
        try {
            date = parseFormat.parse(time24);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        String formattedTime = null;
        if (date != null) {
            formattedTime = displayFormat.format(date);
        }
        return formattedTime;
    }

}
