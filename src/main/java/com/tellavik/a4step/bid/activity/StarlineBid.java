/*
 * Runs the bid entry screen for one game, where the type code from the launching intent ("19" to
 * "24") picks the inputs shown and the request sent. On start and on every pull-to-refresh it
 * checks connectivity, enables or disables Add/Submit by comparing now with today's game time,
 * loads the wallet balance and, for most types, the valid numbers. Bids collect in the shared bids
 * list, shown by either the points grid or the bid list. Submit checks the total against the
 * wallet and opens a confirm dialog, whose Submit posts per-group digits (types 19 and 24) or a
 * packed bid array (other types).
 */
package com.tellavik.a4step.bid.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.bid.list.adapter.BidAdapter;
import app.common.bid.list.adapter.BidItem;
import app.common.bid.list.adapter.BidRemoveListener;
import app.common.bid.list.adapter.PointsAdapter;
import app.network.json.NetworkUtils;
import app.network.json.StaticJsonParser;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.tellavik.a2step.type.GameType2;
import com.tellavik.a4step.helper.DigitAdapter;
import com.tellavik.a4step.helper.NumberItem;
import com.google.android.flexbox.AlignItems;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.google.android.flexbox.JustifyContent;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself as the BidRemoveListener to both PointsAdapter and BidAdapter, so a removal from
 * either list lands in removeBid, which edits the shared bids field.
 */
public class StarlineBid extends AppCompatActivity implements BidRemoveListener {
    SwipeRefreshLayout swipeRefreshLayout;
    TextView internetNotText;
    /**
     * Set from NetworkUtils.isNetworkAvailable in onCreate and on each refresh. When false, the
     * whole load step is skipped and the no-internet text is shown instead.
     */
    boolean isConnected;


    TextView dateView;

    LinearLayout gameLayout;
    LinearLayout radioLayout;
    RadioButton oddRadio;
    RadioButton evenRadio;

    LinearLayout checkboxLayout;
    CheckBox spCheck;
    CheckBox dpCheck;
    CheckBox tpCheck;

    RecyclerView pointsList;
    PointsAdapter pointsAdapter;

    Button submitButton;
    ProgressBar submitProgress;

    LinearLayout digitsLayout;
    EditText pointsEdit;
    /**
     * Built in fetchNumbers from the numbers list. It supplies the drop-down suggestions for
     * digitsInput.
     */
    private DigitAdapter digitsAdapter;
    AutoCompleteTextView digitsInput;
    LinearLayout bidLayout;
    Button addButton;
    RecyclerView bidList;
    BidAdapter bidAdapter;
    /**
     * Raw avail_amount text from the wallet response, or "" when the server sent nothing usable.
     * submitBids parses this string for its balance check, while the dialog and badge use
     * walletAmount, which is parsed from the same response.
     */
    String availableAmount = "";
    /**
     * Last balance parsed from the server. It keeps its previous value when a response cannot be
     * parsed. Zero hides the action-bar badge.
     */
    double walletAmount = 0;
    TextView walletBadge;
    String userId;
    /**
     * The game fields stay "" unless the launching intent carries extras. gameTime must read as
     * HH:mm:ss, because it is appended to today's date and parsed with "yyyy-MM-dd HH:mm:ss" to
     * decide whether bidding is open.
     */
    String gameId = "";
    String gameTitle = "";
    String gameMarket = "";
    String gameTime = "";
    String gameOpen = "";
    String gameClose = "";
    /**
     * Game type code compared as text throughout: 19 is odd/even, 20 is single digit, 21, 22 and
     * 23 are the three pana kinds, and 24 is the combined SP/DP/TP picker. Any other value loads
     * no number list.
     */
    String gameType = "";
    String gameTypeTitle = "";
    /**
     * Total cost worked out by showWalletDialog and sent as total_amt by placeStarlineBid. It is
     * reset to "" each time the dialog opens.
     */
    String totalAmount = "";
    /**
     * Either "odd" or "even". It picks which parity of the fetched numbers loadOddEvenDigits turns
     * into bids, and how submitBids encodes them for type 19.
     */
    String radioType = "odd";
    /**
     * The one list behind whichever adapter is on screen. Many methods replace it with a new
     * ArrayList, and after each replacement they build a fresh adapter, because an adapter keeps
     * the list it was given.
     */
    List<BidItem> bids = new ArrayList<>();
    /**
     * Valid numbers for the current game type from the server. Every refresh path clears it before
     * calling fetchNumbers, and addBid only accepts digits found in it.
     */
    private ArrayList<NumberItem> numbers = new ArrayList<>();
    /**
     * Label sent as the sub_game parameter. It stays "" for an unknown type code.
     */
    String subGameName = "";


    /**
     * submitBids fills these from bids, and placeStarlineBid reads them after the dialog is
     * confirmed. Each one is a "~"-wrapped list such as "~1~3~", or "" when there are no bids.
     */
    String spDigits = "";
    String dpDigits = "";
    String tpDigits = "";
    /**
     * For types 19 and 24 this is the per-bid amount typed into pointsEdit. For the other types it
     * is the sum over all bids, produced by sumBidPoints.
     */
    String points = "";
    /**
     * Packed list of the form "digits-value-type|" for each bid, built only for types other than
     * 19 and 24 and sent by placeMultiBid.
     */
    String bidArray = "";


    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_starline_bid);

        // userId becomes "" when no session is stored, and that value is still sent in wallet and
        // bid requests.
        SharedPreferences sharedPreferences = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("uId", "");
        sharedPreferences.getString("uFullName", "");
        sharedPreferences.getString("uUserName", "");
        sharedPreferences.getString("uMobile", "");
        sharedPreferences.getString("uEmail", "");
        sharedPreferences.getString("uRCode", "");
        sharedPreferences.getString("uProfile", "");

        // getStringExtra returns null for a missing key, so gameType must be present. Otherwise
        // the equalsIgnoreCase calls below would throw.
        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
            gameMarket = getIntent().getStringExtra("gameMarket");
            gameTime = getIntent().getStringExtra("gameTime");
            gameOpen = getIntent().getStringExtra("gameOpen");
            gameClose = getIntent().getStringExtra("gameClose");
            gameType = getIntent().getStringExtra("typeId");
            gameTypeTitle = getIntent().getStringExtra("typeTitle");
        }
        Log.e("Drrarrararar", "::" + gameTitle);
        Log.e("Drrarrararar", "::" + gameMarket);
        Log.e("Drrarrararar", "::" + gameTime);
        // Maps the type code to the sub_game label sent with each bid. An unmatched code leaves
        // subGameName as "".
        if (gameType.equalsIgnoreCase("19")) {
            subGameName = "Odd/Even";
        } else if (gameType.equalsIgnoreCase("20")) {
            subGameName = "Digit";
        } else if (gameType.equalsIgnoreCase("21")) {
            subGameName = "Single Pana";
        } else if (gameType.equalsIgnoreCase("22")) {
            subGameName = "Double Pana";
        } else if (gameType.equalsIgnoreCase("23")) {
            subGameName = "Triple Pana";
        } else if (gameType.equalsIgnoreCase("24")) {
            subGameName = "SPTPDP";
        }


        // getSupportActionBar returns null when the theme has no action bar, so this screen needs
        // a theme that has one.
        getSupportActionBar().setTitle(gameTitle + ", " + gameTypeTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Date now = Calendar.getInstance().getTime();

        // The header date uses the device locale, while the window checks use fixed numeric
        // patterns.
        SimpleDateFormat df = new SimpleDateFormat("MMM, dd  yyyy", Locale.getDefault());
        String formattedDate = df.format(now);

        dateView = findViewById(R.id.tv_date);
        dateView.setText(formattedDate);

        gameLayout = findViewById(R.id.ll_game);
        radioLayout = findViewById(R.id.ll_rb);
        oddRadio = findViewById(R.id.rb_odd);
        evenRadio = findViewById(R.id.rb_even);

        checkboxLayout = findViewById(R.id.ll_cb);
        spCheck = findViewById(R.id.cb_sp);
        dpCheck = findViewById(R.id.cb_dp);
        tpCheck = findViewById(R.id.cb_tp);

        bidLayout = findViewById(R.id.ll_bid);
        addButton = findViewById(R.id.btn_add);

        bidList = findViewById(R.id.bid_list);
        // Sets up the vertical list for the bids that types 20 to 23 build one at a time. addBid
        // later rebuilds the adapter whenever a bid is added.
        bidList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        bids = new ArrayList<>();
        bidAdapter = new BidAdapter(this, bids, this);
        bidList.setAdapter(bidAdapter);


        //Odd/even selection
        oddRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks the two radios by hand so exactly one stays checked. It then rechecks the
                // window and rebuilds bids from numbers with the chosen parity, which throws away
                // any earlier selection.
                oddRadio.setChecked(true);
                evenRadio.setChecked(false);
                radioType = "odd";
                updateBiddingState();
                loadOddEvenDigits(radioType);
            }
        });

        evenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                oddRadio.setChecked(false);
                evenRadio.setChecked(true);
                radioType = "even";
                updateBiddingState();
                loadOddEvenDigits(radioType);

            }
        });


        submitButton = findViewById(R.id.btn_subm);
        submitProgress = findViewById(R.id.pbar_subm);
        swipeRefreshLayout = findViewById(R.id.s_rlayout);
        internetNotText = findViewById(R.id.internet_not);
        //Color of swipe refresh layout
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);


        pointsList = findViewById(R.id.points_list);

        // Lays out the points grid as left-aligned rows that wrap, with items centred on each row.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(this);
        flexboxLayoutManager.setFlexDirection(FlexDirection.ROW);
        flexboxLayoutManager.setJustifyContent(JustifyContent.FLEX_START);
        flexboxLayoutManager.setAlignItems(AlignItems.CENTER);
        pointsList.setLayoutManager(flexboxLayoutManager);
        bids = new ArrayList<>();

        digitsLayout = findViewById(R.id.ll_digits);
        pointsEdit = findViewById(R.id.ed_points);
        digitsInput = findViewById(R.id.ac_digits);

        // Suggestions appear after a single character, which matters because type 20 and type 24
        // input is limited to one digit.
        digitsInput.setThreshold(1);

        // Returning false lets the normal touch handling (focus, cursor) run first. showKeyboard
        // then posts its request so it runs once focus has moved.
        pointsEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard(pointsEdit);
                return false;
            }
        });

        digitsInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard(digitsInput);
                return false;
            }
        });

        // Fires on both check and uncheck. Each change rebuilds the whole type-24 list from all
        // three boxes, and only once a digit has been typed.
        spCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (digitsInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(StarlineBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
                } else {
                    loadBidsByCheckedType();
                }
            }
        });

        dpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (digitsInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(StarlineBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
                } else {
                    loadBidsByCheckedType();
                }
            }
        });

        tpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (digitsInput.getText().toString().trim().isEmpty()) {
                    Toast.makeText(StarlineBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
                } else {
                    loadBidsByCheckedType();
                }
            }
        });


        // The window is checked again at click time because updateBiddingState runs only on load,
        // refresh and radio clicks. A screen left open past the game time would otherwise still
        // submit.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String currentDate = currentDate();
                String currentDateTime = currentDateTime();
                String bidEndTime = currentDate + " " + gameTime;
                boolean isOpen = isWindowOpen(currentDateTime, bidEndTime);
                if (isOpen == false) {
                    Toast.makeText(StarlineBid.this, "Bidding window is closed", Toast.LENGTH_SHORT).show();
                } else {
                    submitBids();
                }
            }
        });


        // Same time guard as Submit before a single bid is checked and added.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentDate = currentDate();
                String currentDateTime = currentDateTime();
                String bidEndTime = currentDate + " " + gameTime;
                boolean isOpen = isWindowOpen(currentDateTime, bidEndTime);
                if (isOpen == false) {
                    Toast.makeText(StarlineBid.this, "Bidding window is closed", Toast.LENGTH_SHORT).show();
                } else {
                    addBid();
                }
            }
        });


        // Repeats the startup load. Unlike the first load, it also recreates bidAdapter on the new
        // empty list, so bids added before the refresh disappear from the bid list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!isConnected) {
                    internetNotText.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    internetNotText.setVisibility(View.GONE);

                    updateBiddingState();
                    fetchWalletAmount(userId);
                    // Types 19 and 24 hide the single-bid entry row. Type 19 shows radios and the
                    // points grid, type 24 shows the digit field and checkboxes, and every other
                    // type shows the digit field and the bid list.
                    if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("24")) {
                        bidLayout.setVisibility(View.GONE);
                        if (gameType.equalsIgnoreCase("19")) {
                            pointsList.setVisibility(View.VISIBLE);
                            gameLayout.setVisibility(View.VISIBLE);
                            digitsLayout.setVisibility(View.GONE);
                            radioLayout.setVisibility(View.VISIBLE);
                            checkboxLayout.setVisibility(View.GONE);
                        } else if (gameType.equalsIgnoreCase("24")) {
                            gameLayout.setVisibility(View.VISIBLE);
                            pointsList.setVisibility(View.GONE);
                            digitsLayout.setVisibility(View.VISIBLE);
                            radioLayout.setVisibility(View.GONE);
                            checkboxLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bidLayout.setVisibility(View.VISIBLE);
                        gameLayout.setVisibility(View.GONE);
                        pointsList.setVisibility(View.GONE);
                        digitsLayout.setVisibility(View.VISIBLE);

                        bids = new ArrayList<>();
                        pointsAdapter = new PointsAdapter(StarlineBid.this, bids, StarlineBid.this);
                        pointsList.setAdapter(pointsAdapter);
                        bidAdapter = new BidAdapter(StarlineBid.this, bids, StarlineBid.this);
                        bidList.setAdapter(bidAdapter);

                    }

                    // Picks the digit length allowed in the input and the number list to fetch.
                    // Type 19 reuses the single-digit list of type 20 so its radios can filter it
                    // by parity. The sub-game value is already percent-encoded because it is put
                    // straight into the query string.
                    String url = "";
                    if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("20")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                        numbers = new ArrayList<>();
                        url = "Single%20Digits";
                    } else if (gameType.equalsIgnoreCase("21")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        numbers = new ArrayList<>();
                        url = "Single%20Pana";
                    } else if (gameType.equalsIgnoreCase("22")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        numbers = new ArrayList<>();
                        url = "Double%20Pana";
                    } else if (gameType.equalsIgnoreCase("23")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        numbers = new ArrayList<>();
                        url = "Triple%20Pana";
                    } else if (gameType.equalsIgnoreCase("24")) {
                        // Type 24 builds its options from the fixed SP/DP/TP tables, so no list is
                        // fetched. Unknown types also stop here, and the spinner then stops only
                        // when the wallet response arrives.
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                        numbers = new ArrayList<>();
                        return;
                    } else {
                        return;
                    }

                    fetchNumbers(url);
                }

            }
        });

        // First load. The same connectivity test as a refresh runs, but the work is posted to the
        // SwipeRefreshLayout so setRefreshing(true) takes effect once the view is attached.
        isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!isConnected) {
            internetNotText.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            internetNotText.setVisibility(View.GONE);

            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {

                    updateBiddingState();
                    fetchWalletAmount(userId);
                    swipeRefreshLayout.setRefreshing(true);
                    if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("24")) {
                        bidLayout.setVisibility(View.GONE);
                        if (gameType.equalsIgnoreCase("19")) {
                            pointsList.setVisibility(View.VISIBLE);
                            gameLayout.setVisibility(View.VISIBLE);
                            digitsLayout.setVisibility(View.GONE);
                            radioLayout.setVisibility(View.VISIBLE);
                            checkboxLayout.setVisibility(View.GONE);
                        } else if (gameType.equalsIgnoreCase("24")) {
                            gameLayout.setVisibility(View.VISIBLE);
                            pointsList.setVisibility(View.GONE);
                            digitsLayout.setVisibility(View.VISIBLE);
                            radioLayout.setVisibility(View.GONE);
                            checkboxLayout.setVisibility(View.VISIBLE);
                        }
                    } else {
                        bidLayout.setVisibility(View.VISIBLE);
                        gameLayout.setVisibility(View.GONE);
                        pointsList.setVisibility(View.GONE);
                        digitsLayout.setVisibility(View.VISIBLE);

                        // Only the points adapter is rebuilt here. bidAdapter still holds an
                        // earlier list until addBid rebuilds it with the current bids.
                        bids = new ArrayList<>();
                        pointsAdapter = new PointsAdapter(StarlineBid.this, bids, StarlineBid.this);
                        pointsList.setAdapter(pointsAdapter);
                    }

                    String url = "";
                    if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("20")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                        numbers = new ArrayList<>();
                        url = "Single%20Digits";
                    } else if (gameType.equalsIgnoreCase("21")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        numbers = new ArrayList<>();
                        url = "Single%20Pana";
                    } else if (gameType.equalsIgnoreCase("22")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        numbers = new ArrayList<>();
                        url = "Double%20Pana";
                    } else if (gameType.equalsIgnoreCase("23")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
                        numbers = new ArrayList<>();
                        url = "Triple%20Pana";
                    } else if (gameType.equalsIgnoreCase("24")) {
                        digitsInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
                        numbers = new ArrayList<>();
                        return;
                    } else {
                        return;
                    }

                    fetchNumbers(url);
                }
            });
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // walletBadge exists only from here on. updateWalletBadge is called now to show a balance
        // that may have arrived before the menu was created.
        getMenuInflater().inflate(R.menu.top_menu2, menu);
        MenuItem item = menu.findItem(R.id.wallet);

        walletBadge = item.getActionView().findViewById(R.id.wallet_badge);

        updateWalletBadge();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation starts GameType2 explicitly with the game extras and finishes this screen
        // instead of relying on the back stack. onBackPressed does the same.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(StarlineBid.this, GameType2.class);
            intent.putExtra("gameId", gameId);
            intent.putExtra("gameTitle", gameTitle);
            intent.putExtra("gameMarket", gameMarket);
            intent.putExtra("gameOpen", gameOpen);
            intent.putExtra("gameClose", gameClose);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(StarlineBid.this, GameType2.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameTitle", gameTitle);
        intent.putExtra("gameMarket", gameMarket);
        intent.putExtra("gameOpen", gameOpen);
        intent.putExtra("gameClose", gameClose);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();
    }


    /**
     * Checks the typed digit and points for types 20 to 23, then appends one BidItem. Any failed
     * check shows a toast and puts focus on the field to fix, and the list is left unchanged.
     */
    private void addBid() {
        SharedPreferences sharedPreferences = getSharedPreferences("orgDetails", MODE_PRIVATE);
        // The minimum comes from the "orgDetails" preferences and defaults to "10". If it is not
        // numeric, pointMinimumD stays 0 and any amount passes.
        String pointMinimum = sharedPreferences.getString("point_minimum", "10");

        String digits = digitsInput.getText().toString().trim();
        String points = pointsEdit.getText().toString().trim();
        // Is "find" when the typed digits match a fetched number ignoring case, otherwise "".
        // While numbers is still empty every entry is rejected as invalid.
        String digStatus = findDigitInNumbers(digits, numbers);

        // Non-numeric points leave pointsD at 0, so they fail the minimum check unless the minimum
        // is also 0.
        double pointsD = 0;
        double pointMinimumD = 0;
        try {
            pointsD = Double.parseDouble(points);
        } catch (NumberFormatException nfe) {
        }
        try {
            pointMinimumD = Double.parseDouble(pointMinimum);
        } catch (NumberFormatException nfe) {
        }

        // Checks run in a fixed order: empty digits, then length for the type (1 for 20, 3 for 21
        // to 23), then membership in numbers, then empty points, then the minimum.
        if (digits.isEmpty()) {
            Toast.makeText(this, "Enter Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else if (gameType.equalsIgnoreCase("20") &&
                !(digits.length() == 1)) {
            Toast.makeText(this, "Invalid Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else if (gameType.equalsIgnoreCase("21") &&
                !(digits.length() == 3)) {
            Toast.makeText(this, "Invalid Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else if (gameType.equalsIgnoreCase("22") &&
                !(digits.length() == 3)) {
            Toast.makeText(this, "Invalid Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else if (gameType.equalsIgnoreCase("23") &&
                !(digits.length() == 3)) {
            Toast.makeText(this, "Invalid Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else {
            if (digStatus.isEmpty()) {
                Toast.makeText(this, "Invalid Digits", Toast.LENGTH_LONG).show();
                digitsInput.setCursorVisible(true);
                digitsInput.requestFocus();
            } else {
                if (points.isEmpty()) {
                    Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
                    pointsEdit.setCursorVisible(true);
                    pointsEdit.requestFocus();
                } else {
                    // Equal to the minimum is accepted despite the toast wording. With a minimum
                    // of 10, an entry of 10 is added and 9.5 is rejected.
                    if (pointsD < pointMinimumD) {
                        Toast.makeText(this, "Points should be greater than " + pointMinimum, Toast.LENGTH_SHORT).show();
                        pointsEdit.setCursorVisible(true);
                        pointsEdit.requestFocus();

                    } else {
                        // Clears both inputs for the next entry. The BidAdapter is recreated over
                        // bids instead of notified, and the list is made visible, since removeBid
                        // hides it when it empties.
                        pointsEdit.setText("");
                        digitsInput.setText("");
                        // The third value "open" becomes the last segment of that bid's bid_array
                        // entry.
                        BidItem item = new BidItem(digits, points, "open");
                        bids.add(item);
                        bidAdapter = new BidAdapter(StarlineBid.this, bids, this);
                        bidList.setAdapter(bidAdapter);
                        bidList.setVisibility(View.VISIBLE);
                    }
                }

            }
        }
    }


    /**
     * Resets the encoded fields, builds them from bids for the current type, then checks bids,
     * balance, points and minimum before showing the confirm dialog. Nothing is sent here.
     */
    private void submitBids() {
        spDigits = "";
        dpDigits = "";
        tpDigits = "";
        points = "";
        bidArray = "";

        // For type 19 the whole selection goes in one field. Odd numbers are sent in digits, while
        // even numbers are sent in digits2 with digits set to a bare "~".
        if (gameType.equalsIgnoreCase("19")) {
            if (radioType.equalsIgnoreCase("odd"))
                spDigits = buildAllBidValues();
            else if (radioType.equalsIgnoreCase("even")) {
                spDigits = "~";
                dpDigits = buildAllBidValues();
            }
            points = pointsEdit.getText().toString().trim();
        } else if (gameType.equalsIgnoreCase("24")) {
            // Each call returns "" only when bids is empty. Otherwise it returns "~" plus the
            // matching values. For bids sp 128 and dp 100 the results are "~128~", "~100~" and
            // "~".
            spDigits = buildBidValuesByType("sp");
            dpDigits = buildBidValuesByType("dp");
            tpDigits = buildBidValuesByType("tp");

            // The server expects a placeholder for the first digit group when only later groups are set
            if (!(spDigits.isEmpty() && dpDigits.isEmpty() && tpDigits.isEmpty()) && spDigits.isEmpty()) {
                spDigits = "~";
            }

            points = pointsEdit.getText().toString().trim();
        } else {
            // Types 20 to 23 send each bid with its own amount, so points becomes the summed total
            // instead of the typed field.
            bidArray = buildBidArray();
            points = sumBidPoints();
        }

        SharedPreferences sharedPreferences = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String pointPrice = sharedPreferences.getString("point_price", "1");
        String pointMinimum = sharedPreferences.getString("point_minimum", "10");


        double pointsD = 0;
        double pointPriceD = 0;
        double pointMinimumD = 0;


        try {
            pointsD = Double.parseDouble(points);
        } catch (NumberFormatException nfe) {
        }

        // For types 19 and 24 one typed amount applies to every bid, so it is multiplied by the
        // count. 10 points on 5 bids gives 50.
        if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("24")) {
            double multiplier = 1;
            try {
                multiplier = bids.size();
            } catch (NumberFormatException nfe) {
            }

            pointsD = pointsD * multiplier;
        }


        try {
            pointPriceD = Double.parseDouble(pointPrice);
        } catch (NumberFormatException nfe) {
        }
        try {
            pointMinimumD = Double.parseDouble(pointMinimum);
        } catch (NumberFormatException nfe) {
        }
        // Cost is points times point_price (default "1"). At a price of 2, 50 points cost 100.
        double totalCost = pointPriceD * pointsD;
        double walletD = 0;

        // An empty or non-numeric availableAmount reads as 0, so any positive cost then fails the
        // balance check.
        try {
            walletD = Double.parseDouble(availableAmount);
        } catch (NumberFormatException nfe) {
        }

        // The empty-bids check comes before the balance check. With no bids the cost is 0 and
        // would always pass the balance test.
        if (bids.size() == 0) {
            Toast.makeText(this, "No Bid Added", Toast.LENGTH_SHORT).show();
            return;
        }
        if (totalCost > walletD) {
            Toast.makeText(this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Only types 19 and 24 read points from the field. For the others an empty sum still
        // parses as "0.0" and is caught by the minimum check.
        if (gameType.equalsIgnoreCase("19") && points.isEmpty()) {
            Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
            pointsEdit.setCursorVisible(true);
            pointsEdit.requestFocus();
        } else if (gameType.equalsIgnoreCase("24") && points.isEmpty()) {
            Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
            pointsEdit.setCursorVisible(true);
            pointsEdit.requestFocus();
        } else {
            // For types 19 and 24 the minimum is compared with the multiplied total, not the
            // per-bid amount. 5 points on 3 bids gives 15 and passes a minimum of 10.
            if (pointsD < pointMinimumD) {
                Toast.makeText(this, "Points should be greater than " + pointMinimum, Toast.LENGTH_SHORT).show();
                pointsEdit.setCursorVisible(true);
                pointsEdit.requestFocus();
            } else {
                showWalletDialog();
            }
        }

    }

    /**
     * Joins every bid's value with "~" on both sides. Values 1, 3 and 5 give "~1~3~5~". No bids
     * gives "".
     */
    private String buildAllBidValues() {
        StringBuilder bidValues = new StringBuilder();
        for (BidItem bid : bids) {
            bidValues.append(bid.getValue());
            bidValues.append("~");
        }
        if (bids.isEmpty()) {
            return "";
        } else {
            bidValues.insert(0, "~");
            return bidValues.toString();
        }
    }

    /**
     * Like buildAllBidValues, but only bids whose type matches ignoring case are included. The
     * leading "~" is added whenever bids is non-empty, even if nothing matched.
     */
    private String buildBidValuesByType(String type) {
        StringBuilder bidValues = new StringBuilder();
        for (BidItem bid : bids) {
            if (bid.getType().equalsIgnoreCase(type)) {
                bidValues.append(bid.getValue());
                bidValues.append("~");
            }
        }

        if (bids.isEmpty()) {
            return "";
        } else {
            bidValues.insert(0, "~");
            return bidValues.toString();
        }
    }

    /**
     * Adds each bid's value as a double and skips empty or non-numeric ones. The result is a
     * double turned into text, so "10" and "20" give "30.0".
     */
    private String sumBidPoints() {
        double totalPoints = 0;
        for (BidItem bid : bids) {
            String pointStr = bid.getValue();
            if (!pointStr.isEmpty()) {
                try {
                    double points = Double.parseDouble(pointStr);
                    totalPoints += points;
                } catch (NumberFormatException e) {
                }
            }
        }
        return totalPoints + "";
    }

    /**
     * Writes digits, value and type joined by "-" and ends each bid with "|", the last one
     * included. Two bids could give "5-20-open|7-10-open|".
     */
    private String buildBidArray() {
        StringBuilder bidArray = new StringBuilder();
        for (BidItem bid : bids) {
            bidArray.append(bid.getDigits());
            bidArray.append("-");
            bidArray.append(bid.getValue());
            bidArray.append("-");
            bidArray.append(bid.getType());
            bidArray.append("|");
        }

        if (bids.isEmpty()) {
            return "";
        } else {
            return bidArray.toString();
        }
    }

    /**
     * Returns "find" on the first case-insensitive match and "" when there is none, including for
     * an empty list.
     */
    private String findDigitInNumbers(String digit, List<NumberItem> numbers) {
        for (NumberItem number : numbers) {
            if (digit.equalsIgnoreCase(number.getNumber())) {
                return "find";
            }
        }
        return "";
    }


    /**
     * Uses US symbols so the decimal mark is always ".", with one decimal place. 50 gives "50.0"
     * and 12.34 gives "12.3".
     */
    public String formatPoints(double points) {
        try {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat myFormatter = new DecimalFormat("##0.0", otherSymbols);
            return myFormatter.format(points);
        } catch (NumberFormatException nfe) {
        }
        return points + "";
    }


    /**
     * position indexes the shared bids list. The points grid is checked first, so whichever list
     * is visible is notified. Emptying it hides that list.
     */
    @Override
    public void removeBid(int position) {
        bids.remove(position);

        if (pointsList.getVisibility() == View.VISIBLE) {
            pointsAdapter.notifyItemRemoved(position);
            pointsAdapter.notifyDataSetChanged();
            if (bids.size() == 0) {
                pointsList.setVisibility(View.GONE);
            }
        } else if (bidList.getVisibility() == View.VISIBLE) {
            bidAdapter.notifyItemRemoved(position);
            bidAdapter.notifyDataSetChanged();
            if (bids.size() == 0) {
                bidList.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Shows bid count, cost, balance before and balance after. It does the same cost sum as
     * submitBids and stores it in totalAmount for the request. The dialog cannot be dismissed by
     * tapping outside it.
     */
    @SuppressLint("SetTextI18n")
    private void showWalletDialog() {
        totalAmount = "";

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.wallet_alert_1);
        dialog.setCancelable(false);

        TextView title = dialog.findViewById(R.id.tv_title);
        TextView bidCount = dialog.findViewById(R.id.tv_bids);
        TextView amount = dialog.findViewById(R.id.tv_amount);
        TextView bwallet = dialog.findViewById(R.id.tv_bwallet);
        TextView awallet = dialog.findViewById(R.id.tv_awallet);

        SharedPreferences sharedPreferences = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String pointPrice = sharedPreferences.getString("point_price", "1");

        double pointsD = 0;
        double pointPriceD = 0;

        try {
            pointsD = Double.parseDouble(points);
        } catch (NumberFormatException nfe) {
        }

        if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("24")) {
            double multiplier = 1;
            try {
                multiplier = this.bids.size();
            } catch (NumberFormatException nfe) {
            }

            pointsD = pointsD * multiplier;
        }


        try {
            pointPriceD = Double.parseDouble(pointPrice);
        } catch (NumberFormatException nfe) {
        }
        double totalCost = pointPriceD * pointsD;

        // Kept as double text, so a cost of 40 is sent as "40.0".
        this.totalAmount = totalCost + "";

        double bWalletD = 0;
        try {
            bWalletD = Double.parseDouble(String.valueOf(walletAmount));
        } catch (NumberFormatException nfe) {
        }

        // Balance after the bids, shown only. With a balance of 100 and a cost of 40 the dialog
        // shows "100.0" and "60.0".
        double aWalletD = bWalletD - totalCost;

        title.setText(gameTitle + " (" + gameTypeTitle + ")");
        bidCount.setText(this.bids.size() + "");
        amount.setText(formatPoints(totalCost) + "");
        bwallet.setText(formatPoints(bWalletD) + "");
        awallet.setText(formatPoints(aWalletD) + "");


        Button cancel = dialog.findViewById(R.id.btt_cancel);
        Button submit = dialog.findViewById(R.id.btt_submit);

        // Dismisses first, then routes types 19 and 24 to the digit-group request and all other
        // types to the bid-array request. Both reuse the screen's Submit button and progress bar.
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (gameType.equalsIgnoreCase("19") || gameType.equalsIgnoreCase("24")) {
                    placeStarlineBid(submitButton, submitProgress);
                } else {
                    placeMultiBid(submitButton, submitProgress);
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();

        // The window background is set after show(), making the area around the dialog layout
        // transparent.
        Window window = dialog.getWindow();
        window.setBackgroundDrawableResource(R.color.transparent);
    }


    /**
     * Hides the button and shows progress until a response or error arrives. The POST form body
     * comes from getParams.
     */
    private void placeMultiBid(Button button, ProgressBar progressBar) {
        button.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Uri.Builder builder = Uri.parse("http://bidserver.example/api/multibid_starlinegame.php").buildUpon();
        builder.appendQueryParameter("type", "start");
        builder.appendQueryParameter("u_id", userId);
        builder.appendQueryParameter("g_id", gameId);
        builder.appendQueryParameter("from_time", gameTime);
        builder.appendQueryParameter("to_time", "");
        builder.appendQueryParameter("game_name", gameTime);
        builder.appendQueryParameter("sub_game", subGameName);
        builder.appendQueryParameter("bid_array", bidArray);
        builder.appendQueryParameter("market", gameMarket);

        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                "http://bidserver.example/api/multibid_starlinegame.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject resObj = new StaticJsonParser(response).parse();
                        try {
                            button.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            // The server flag is compared as the text "false". On success the same
                            // launching intent is started again, so a new copy of the screen
                            // reloads with the same extras.
                            if (resObj.getString("error").equals("false")) {
                                Toast.makeText(StarlineBid.this, resObj.getString("msg"), Toast.LENGTH_SHORT).show();

                                Intent intent = getIntent();
                                startActivity(intent);
                            } else {
                                Toast.makeText(StarlineBid.this, resObj.getString("msg"), Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {

                            // An unreadable response still refreshes the wallet, so the badge
                            // shows whatever the server may have already deducted.
                            fetchWalletAmount(userId);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        button.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        fetchWalletAmount(userId);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("type", "start");
                param.put("u_id", userId);
                param.put("g_id", gameId);
                param.put("from_time", gameTime);
                param.put("to_time", "");
                param.put("game_name", gameTime);
                param.put("sub_game", subGameName);
                param.put("bid_array", bidArray);
                param.put("market", gameMarket);

                return param;
            }
        };
        // Fixed timeout; the retry hook gives up at the first error
        final int socketTimeout = 50000;
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };

        stringRequest.setRetryPolicy(policy);
        // Each request gets its own queue, which is stopped once its request finishes so its
        // worker threads end.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }


    /**
     * Sends one request for types 19 and 24 with the "~"-joined digit groups, the per-bid points,
     * the fixed session "open" and the total worked out in the dialog.
     */
    private void placeStarlineBid(Button button, ProgressBar progressBar) {
        button.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Uri.Builder builder = Uri.parse("http://bidserver.example/api/starline_game.php").buildUpon();
        builder.appendQueryParameter("type", "start");
        builder.appendQueryParameter("u_id", userId);
        builder.appendQueryParameter("g_id", gameId);
        builder.appendQueryParameter("from_time", gameTime);
        builder.appendQueryParameter("to_time", "");
        builder.appendQueryParameter("game_name", gameTime);
        builder.appendQueryParameter("sub_game", subGameName);
        // Types 20 to 23 would send only digits, type 19 adds digits2, and type 24 adds digits2
        // and digits3. getParams below repeats this choice for the form body.
        if (gameType.equalsIgnoreCase("20") || gameType.equalsIgnoreCase("21") || gameType.equalsIgnoreCase("22") || gameType.equalsIgnoreCase("23"))
            builder.appendQueryParameter("digits", spDigits);
        else if (gameType.equalsIgnoreCase("19")) {
            builder.appendQueryParameter("digits", spDigits);
            builder.appendQueryParameter("digits2", dpDigits);
        } else if (gameType.equalsIgnoreCase("24")) {
            builder.appendQueryParameter("digits", spDigits);
            builder.appendQueryParameter("digits2", dpDigits);
            builder.appendQueryParameter("digits3", tpDigits);
        }
        // For types 19 and 24 this is the per-bid amount, while total_amt holds the multiplied
        // cost.
        builder.appendQueryParameter("points", points);
        builder.appendQueryParameter("session", "open");
        builder.appendQueryParameter("market", gameMarket);
        builder.appendQueryParameter("total_amt", totalAmount);

        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                "http://bidserver.example/api/starline_game.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        JSONObject resObj = new StaticJsonParser(response).parse();
                        try {
                            button.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                            if (resObj.getString("error").equals("false")) {
                                Toast.makeText(StarlineBid.this, resObj.getString("msg"), Toast.LENGTH_SHORT).show();
                                Intent intent = getIntent();
                                startActivity(intent);
                            } else {
                                Toast.makeText(StarlineBid.this, resObj.getString("msg"), Toast.LENGTH_SHORT).show();

                            }

                        } catch (JSONException e) {

                            fetchWalletAmount(userId);
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        button.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        fetchWalletAmount(userId);

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("type", "start");
                param.put("u_id", userId);
                param.put("g_id", gameId);
                param.put("from_time", gameTime);
                param.put("to_time", "");
                param.put("game_name", gameTime);
                param.put("sub_game", subGameName);
                if (gameType.equalsIgnoreCase("20") || gameType.equalsIgnoreCase("21") || gameType.equalsIgnoreCase("22") || gameType.equalsIgnoreCase("23"))
                    param.put("digits", spDigits);
                else if (gameType.equalsIgnoreCase("19")) {
                    param.put("digits", spDigits);
                    param.put("digits2", dpDigits);
                } else if (gameType.equalsIgnoreCase("24")) {
                    param.put("digits", spDigits);
                    param.put("digits2", dpDigits);
                    param.put("digits3", tpDigits);
                }
                param.put("points", points);
                param.put("session", "open");
                param.put("market", gameMarket);
                param.put("total_amt", totalAmount);


                return param;
            }
        };
        // Fixed timeout; the retry hook gives up at the first error
        final int socketTimeout = 50000;
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };

        stringRequest.setRetryPolicy(policy);
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }


    /**
     * Loads the valid numbers for one sub-game and appends them to numbers, so callers clear that
     * list first. The spinner stays on until a response or error arrives.
     */
    private void fetchNumbers(String subGame) {
        swipeRefreshLayout.setRefreshing(true);

        Log.e("Mainfff", "http://bidserver.example/api/number_master.php?sub_game=" + subGame);

        JsonArrayRequest arrayRequest = new JsonArrayRequest(
                "http://bidserver.example/api/number_master.php?sub_game=" + subGame,
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        // A row without a "number" field is logged and skipped, and the remaining
                        // rows still load.
                        for (int i = 0; i < jsonArray.length(); i++) {
                            try {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                String number = jsonObject.getString("number");
                                numbers.add(new NumberItem(number));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The suggestion adapter is rebuilt on the filled list, so typed digits
                        // are suggested from the server's numbers.
                        digitsAdapter = new DigitAdapter(StarlineBid.this, R.layout.custom_row, numbers);
                        digitsInput.setAdapter(digitsAdapter);

                        swipeRefreshLayout.setRefreshing(false);


                        // Type 19 builds its odd/even list only here, because the parity filter
                        // needs numbers to be loaded first.
                        if (gameType.equalsIgnoreCase("19")) {
                            loadOddEvenDigits(radioType);
                        }

                        // A drop-down height of 0 hides suggestions for type 24. Every other type
                        // gets a list sized to its content.
                        if (gameType.equalsIgnoreCase("24")) {
                            digitsInput.setDropDownHeight(0);
                        } else {
                            digitsInput.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        }
                    }
                },
                // Handles errors that occur due to Volley
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);

                    }
                }
        );

        // Fixed timeout; the retry hook gives up at the first error
        final int socketTimeout = 50000;
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };

        arrayRequest.setRetryPolicy(policy);
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(arrayRequest);
    }

    /**
     * Rebuilds bids from numbers, keeping even values for "even" and odd values for anything else.
     * If numbers held 0 to 9, "odd" would give 1, 3, 5, 7 and 9. The points grid is then shown
     * with a new adapter.
     */
    private void loadOddEvenDigits(String type) {
        bids = new ArrayList<>();
        if (type.equalsIgnoreCase("even")) {
            for (NumberItem number : numbers) {
                // Every fetched number must be an integer. Integer.parseInt throws on anything
                // else, and nothing here catches it.
                int value = Integer.parseInt(number.getNumber());
                if (value % 2 == 0) {
                    bids.add(new BidItem(value + "", "odd"));
                }
            }
        } else {
            for (NumberItem number : numbers) {
                int value = Integer.parseInt(number.getNumber());
                if (value % 2 != 0) {
                    bids.add(new BidItem(value + "", "odd"));
                }
            }
        }
        pointsList.setVisibility(View.VISIBLE);
        pointsAdapter = new PointsAdapter(StarlineBid.this, bids, StarlineBid.this);
        pointsList.setAdapter(pointsAdapter);
    }


    /**
     * Clears bids, then appends matches for each checked box in SP, DP, TP order. With SP and TP
     * checked, the SP matches come before the TP match.
     */
    private void loadBidsByCheckedType() {
        bids = new ArrayList<>();
        pointsList.setVisibility(View.GONE);
        pointsAdapter = new PointsAdapter(StarlineBid.this, bids, StarlineBid.this);
        pointsList.setAdapter(pointsAdapter);

        String digits = digitsInput.getText().toString().trim();

        if (spCheck.isChecked()) {
            loadSpBids(digits);
        }

        if (dpCheck.isChecked()) {
            loadDpBids(digits);
        }

        if (tpCheck.isChecked()) {
            loadTpBids(digits);
        }


    }

    //SP Bids
    private void loadSpBids(String digits) {
        // Fixed table for this pick. Each entry's second field is matched against the typed digit,
        // and the first field of each match becomes a bid.
        List<BidItem> bids = new ArrayList<>();

        bids.add(new BidItem("128", "1", "sp"));
        bids.add(new BidItem("137", "1", "sp"));
        bids.add(new BidItem("146", "1", "sp"));
        bids.add(new BidItem("236", "1", "sp"));
        bids.add(new BidItem("245", "1", "sp"));
        bids.add(new BidItem("290", "1", "sp"));
        bids.add(new BidItem("380", "1", "sp"));
        bids.add(new BidItem("470", "1", "sp"));
        bids.add(new BidItem("489", "1", "sp"));
        bids.add(new BidItem("560", "1", "sp"));
        bids.add(new BidItem("579", "1", "sp"));
        bids.add(new BidItem("678", "1", "sp"));
        bids.add(new BidItem("129", "2", "sp"));
        bids.add(new BidItem("138", "2", "sp"));
        bids.add(new BidItem("147", "2", "sp"));
        bids.add(new BidItem("156", "2", "sp"));
        bids.add(new BidItem("237", "2", "sp"));
        bids.add(new BidItem("246", "2", "sp"));
        bids.add(new BidItem("345", "2", "sp"));
        bids.add(new BidItem("390", "2", "sp"));
        bids.add(new BidItem("480", "2", "sp"));
        bids.add(new BidItem("570", "2", "sp"));
        bids.add(new BidItem("589", "2", "sp"));
        bids.add(new BidItem("679", "2", "sp"));
        bids.add(new BidItem("120", "3", "sp"));
        bids.add(new BidItem("139", "3", "sp"));
        bids.add(new BidItem("148", "3", "sp"));
        bids.add(new BidItem("157", "3", "sp"));
        bids.add(new BidItem("238", "3", "sp"));
        bids.add(new BidItem("247", "3", "sp"));
        bids.add(new BidItem("256", "3", "sp"));
        bids.add(new BidItem("346", "3", "sp"));
        bids.add(new BidItem("490", "3", "sp"));
        bids.add(new BidItem("580", "3", "sp"));
        bids.add(new BidItem("670", "3", "sp"));
        bids.add(new BidItem("689", "3", "sp"));
        bids.add(new BidItem("130", "4", "sp"));
        bids.add(new BidItem("149", "4", "sp"));
        bids.add(new BidItem("158", "4", "sp"));
        bids.add(new BidItem("167", "4", "sp"));
        bids.add(new BidItem("239", "4", "sp"));
        bids.add(new BidItem("248", "4", "sp"));
        bids.add(new BidItem("257", "4", "sp"));
        bids.add(new BidItem("347", "4", "sp"));
        bids.add(new BidItem("356", "4", "sp"));
        bids.add(new BidItem("590", "4", "sp"));
        bids.add(new BidItem("680", "4", "sp"));
        bids.add(new BidItem("789", "4", "sp"));
        bids.add(new BidItem("140", "5", "sp"));
        bids.add(new BidItem("159", "5", "sp"));
        bids.add(new BidItem("168", "5", "sp"));
        bids.add(new BidItem("230", "5", "sp"));
        bids.add(new BidItem("249", "5", "sp"));
        bids.add(new BidItem("258", "5", "sp"));
        bids.add(new BidItem("267", "5", "sp"));
        bids.add(new BidItem("348", "5", "sp"));
        bids.add(new BidItem("357", "5", "sp"));
        bids.add(new BidItem("456", "5", "sp"));
        bids.add(new BidItem("690", "5", "sp"));
        bids.add(new BidItem("780", "5", "sp"));
        bids.add(new BidItem("123", "6", "sp"));
        bids.add(new BidItem("150", "6", "sp"));
        bids.add(new BidItem("169", "6", "sp"));
        bids.add(new BidItem("178", "6", "sp"));
        bids.add(new BidItem("240", "6", "sp"));
        bids.add(new BidItem("259", "6", "sp"));
        bids.add(new BidItem("268", "6", "sp"));
        bids.add(new BidItem("349", "6", "sp"));
        bids.add(new BidItem("358", "6", "sp"));
        bids.add(new BidItem("367", "6", "sp"));
        bids.add(new BidItem("457", "6", "sp"));
        bids.add(new BidItem("790", "6", "sp"));
        bids.add(new BidItem("124", "7", "sp"));
        bids.add(new BidItem("160", "7", "sp"));
        bids.add(new BidItem("179", "7", "sp"));
        bids.add(new BidItem("250", "7", "sp"));
        bids.add(new BidItem("269", "7", "sp"));
        bids.add(new BidItem("278", "7", "sp"));
        bids.add(new BidItem("340", "7", "sp"));
        bids.add(new BidItem("359", "7", "sp"));
        bids.add(new BidItem("368", "7", "sp"));
        bids.add(new BidItem("458", "7", "sp"));
        bids.add(new BidItem("467", "7", "sp"));
        bids.add(new BidItem("890", "7", "sp"));
        bids.add(new BidItem("125", "8", "sp"));
        bids.add(new BidItem("134", "8", "sp"));
        bids.add(new BidItem("170", "8", "sp"));
        bids.add(new BidItem("189", "8", "sp"));
        bids.add(new BidItem("260", "8", "sp"));
        bids.add(new BidItem("279", "8", "sp"));
        bids.add(new BidItem("350", "8", "sp"));
        bids.add(new BidItem("369", "8", "sp"));
        bids.add(new BidItem("378", "8", "sp"));
        bids.add(new BidItem("459", "8", "sp"));
        bids.add(new BidItem("468", "8", "sp"));
        bids.add(new BidItem("567", "8", "sp"));
        bids.add(new BidItem("126", "9", "sp"));
        bids.add(new BidItem("135", "9", "sp"));
        bids.add(new BidItem("180", "9", "sp"));
        bids.add(new BidItem("234", "9", "sp"));
        bids.add(new BidItem("270", "9", "sp"));
        bids.add(new BidItem("289", "9", "sp"));
        bids.add(new BidItem("360", "9", "sp"));
        bids.add(new BidItem("379", "9", "sp"));
        bids.add(new BidItem("450", "9", "sp"));
        bids.add(new BidItem("469", "9", "sp"));
        bids.add(new BidItem("478", "9", "sp"));
        bids.add(new BidItem("568", "9", "sp"));
        bids.add(new BidItem("127", "0", "sp"));
        bids.add(new BidItem("136", "0", "sp"));
        bids.add(new BidItem("145", "0", "sp"));
        bids.add(new BidItem("190", "0", "sp"));
        bids.add(new BidItem("235", "0", "sp"));
        bids.add(new BidItem("280", "0", "sp"));
        bids.add(new BidItem("370", "0", "sp"));
        bids.add(new BidItem("389", "0", "sp"));
        bids.add(new BidItem("460", "0", "sp"));
        bids.add(new BidItem("479", "0", "sp"));
        bids.add(new BidItem("569", "0", "sp"));
        bids.add(new BidItem("578", "0", "sp"));


        // The local table only serves as the source for the filter. Matches are added to the bids
        // field, not to this list.
        filterSpBids(digits, bids);
    }

    /**
     * The parameter shadows the field, so this.bids is the shared list being filled. The adapter
     * is recreated after each group, and the grid is hidden when nothing has matched so far.
     */
    private void filterSpBids(String digits, List<BidItem> bids) {
        for (BidItem bidItem : bids) {
            if (bidItem.getValue().equalsIgnoreCase(digits)) {
                this.bids.add(new BidItem(bidItem.getDigits(), "sp"));
            }
        }
        pointsAdapter = new PointsAdapter(StarlineBid.this, this.bids, StarlineBid.this);
        pointsList.setAdapter(pointsAdapter);
        if (this.bids.size() > 0) {
            pointsList.setVisibility(View.VISIBLE);
        } else {
            pointsList.setVisibility(View.GONE);
        }
    }


    //DP Bids
    private void loadDpBids(String digits) {
        // Fixed table for this pick. It is filtered on the second field of each entry in the same
        // way as the SP table.
        List<BidItem> bids = new ArrayList<>();
        bids.add(new BidItem("100", "1", "dp"));
        bids.add(new BidItem("119", "1", "dp"));
        bids.add(new BidItem("155", "1", "dp"));
        bids.add(new BidItem("227", "1", "dp"));
        bids.add(new BidItem("335", "1", "dp"));
        bids.add(new BidItem("344", "1", "dp"));
        bids.add(new BidItem("399", "1", "dp"));
        bids.add(new BidItem("588", "1", "dp"));
        bids.add(new BidItem("669", "1", "dp"));
        bids.add(new BidItem("110", "2", "dp"));
        bids.add(new BidItem("200", "2", "dp"));
        bids.add(new BidItem("228", "2", "dp"));
        bids.add(new BidItem("255", "2", "dp"));
        bids.add(new BidItem("336", "2", "dp"));
        bids.add(new BidItem("499", "2", "dp"));
        bids.add(new BidItem("660", "2", "dp"));
        bids.add(new BidItem("688", "2", "dp"));
        bids.add(new BidItem("778", "2", "dp"));
        bids.add(new BidItem("166", "3", "dp"));
        bids.add(new BidItem("229", "3", "dp"));
        bids.add(new BidItem("300", "3", "dp"));
        bids.add(new BidItem("337", "3", "dp"));
        bids.add(new BidItem("355", "3", "dp"));
        bids.add(new BidItem("445", "3", "dp"));
        bids.add(new BidItem("599", "3", "dp"));
        bids.add(new BidItem("779", "3", "dp"));
        bids.add(new BidItem("788", "3", "dp"));
        bids.add(new BidItem("112", "4", "dp"));
        bids.add(new BidItem("220", "4", "dp"));
        bids.add(new BidItem("266", "4", "dp"));
        bids.add(new BidItem("338", "4", "dp"));
        bids.add(new BidItem("400", "4", "dp"));
        bids.add(new BidItem("446", "4", "dp"));
        bids.add(new BidItem("455", "4", "dp"));
        bids.add(new BidItem("699", "4", "dp"));
        bids.add(new BidItem("770", "4", "dp"));
        bids.add(new BidItem("113", "5", "dp"));
        bids.add(new BidItem("122", "5", "dp"));
        bids.add(new BidItem("177", "5", "dp"));
        bids.add(new BidItem("339", "5", "dp"));
        bids.add(new BidItem("366", "5", "dp"));
        bids.add(new BidItem("447", "5", "dp"));
        bids.add(new BidItem("500", "5", "dp"));
        bids.add(new BidItem("799", "5", "dp"));
        bids.add(new BidItem("889", "5", "dp"));
        bids.add(new BidItem("114", "6", "dp"));
        bids.add(new BidItem("277", "6", "dp"));
        bids.add(new BidItem("330", "6", "dp"));
        bids.add(new BidItem("448", "6", "dp"));
        bids.add(new BidItem("466", "6", "dp"));
        bids.add(new BidItem("556", "6", "dp"));
        bids.add(new BidItem("600", "6", "dp"));
        bids.add(new BidItem("880", "6", "dp"));
        bids.add(new BidItem("899", "6", "dp"));
        bids.add(new BidItem("115", "7", "dp"));
        bids.add(new BidItem("133", "7", "dp"));
        bids.add(new BidItem("188", "7", "dp"));
        bids.add(new BidItem("223", "7", "dp"));
        bids.add(new BidItem("377", "7", "dp"));
        bids.add(new BidItem("449", "7", "dp"));
        bids.add(new BidItem("557", "7", "dp"));
        bids.add(new BidItem("566", "7", "dp"));
        bids.add(new BidItem("700", "7", "dp"));
        bids.add(new BidItem("116", "8", "dp"));
        bids.add(new BidItem("224", "8", "dp"));
        bids.add(new BidItem("233", "8", "dp"));
        bids.add(new BidItem("288", "8", "dp"));
        bids.add(new BidItem("440", "8", "dp"));
        bids.add(new BidItem("477", "8", "dp"));
        bids.add(new BidItem("558", "8", "dp"));
        bids.add(new BidItem("800", "8", "dp"));
        bids.add(new BidItem("990", "8", "dp"));
        bids.add(new BidItem("117", "9", "dp"));
        bids.add(new BidItem("144", "9", "dp"));
        bids.add(new BidItem("199", "9", "dp"));
        bids.add(new BidItem("225", "9", "dp"));
        bids.add(new BidItem("388", "9", "dp"));
        bids.add(new BidItem("559", "9", "dp"));
        bids.add(new BidItem("577", "9", "dp"));
        bids.add(new BidItem("667", "9", "dp"));
        bids.add(new BidItem("900", "9", "dp"));
        bids.add(new BidItem("118", "0", "dp"));
        bids.add(new BidItem("226", "0", "dp"));
        bids.add(new BidItem("244", "0", "dp"));
        bids.add(new BidItem("299", "0", "dp"));
        bids.add(new BidItem("334", "0", "dp"));
        bids.add(new BidItem("488", "0", "dp"));
        bids.add(new BidItem("550", "0", "dp"));
        bids.add(new BidItem("668", "0", "dp"));
        bids.add(new BidItem("677", "0", "dp"));

        filterDpBids(digits, bids);
    }

    private void filterDpBids(String digits, List<BidItem> bids) {
        for (BidItem bidItem : bids) {
            if (bidItem.getValue().equalsIgnoreCase(digits)) {
                this.bids.add(new BidItem(bidItem.getDigits(), "dp"));
            }
        }
        pointsAdapter = new PointsAdapter(StarlineBid.this, this.bids, StarlineBid.this);
        pointsList.setAdapter(pointsAdapter);
        if (this.bids.size() > 0) {
            pointsList.setVisibility(View.VISIBLE);
        } else {
            pointsList.setVisibility(View.GONE);
        }
    }


    //TP Bids
    private void loadTpBids(String digits) {
        // Holds one entry for each second-field digit from 0 to 9, so a typed digit matches
        // exactly one bid of this pick.
        List<BidItem> bids = new ArrayList<>();
        bids.add(new BidItem("777", "1", "tp"));
        bids.add(new BidItem("444", "2", "tp"));
        bids.add(new BidItem("111", "3", "tp"));
        bids.add(new BidItem("888", "4", "tp"));
        bids.add(new BidItem("555", "5", "tp"));
        bids.add(new BidItem("222", "6", "tp"));
        bids.add(new BidItem("999", "7", "tp"));
        bids.add(new BidItem("666", "8", "tp"));
        bids.add(new BidItem("333", "9", "tp"));
        bids.add(new BidItem("000", "0", "tp"));

        filterTpBids(digits, bids);
    }

    private void filterTpBids(String digits, List<BidItem> bids) {
        for (BidItem bidItem : bids) {
            if (bidItem.getValue().equalsIgnoreCase(digits)) {
                this.bids.add(new BidItem(bidItem.getDigits(), "tp"));
            }
        }
        pointsAdapter = new PointsAdapter(StarlineBid.this, this.bids, StarlineBid.this);
        pointsList.setAdapter(pointsAdapter);
        if (this.bids.size() > 0) {
            pointsList.setVisibility(View.VISIBLE);
        } else {
            pointsList.setVisibility(View.GONE);
        }
    }


    /**
     * Disables Add and Submit with "Bidding Closed" text and a different background once the
     * window has passed, and restores them otherwise. The click handlers still check the time
     * again.
     */
    private void updateBiddingState() {
        String currentDate = currentDate();
        String currentDateTime = currentDateTime();
        String bidEndTime = currentDate + " " + gameTime;
        boolean isOpen = isWindowOpen(currentDateTime, bidEndTime);
        if (isOpen == false) {
            addButton.setEnabled(false);
            submitButton.setEnabled(false);
            addButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
            submitButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
            addButton.setText("Bidding Closed");
            submitButton.setText("Bidding Closed");
        } else {
            addButton.setEnabled(true);
            submitButton.setEnabled(true);
            addButton.setText("Add");
            submitButton.setText("Submit");
            addButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_1));
            submitButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
        }
    }

    private String currentDate() {
        // Both patterns use the device's default time zone and locale, so the window follows the
        // phone's clock and zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(new Date());
    }

    private String currentDateTime() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date());
    }

    /**
     * Parses both strings with the same pattern and is open only while the end is strictly later
     * than now. With a game time of 14:00:00, 13:59:59 is open and 14:00:00 is closed. Any parse
     * failure, such as a game time without seconds, also counts as closed.
     */
    public static boolean isWindowOpen(String currentDateTime, String bidEndTime) {
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            Date endDate = dateFormat.parse(bidEndTime);
            Date currentDate = dateFormat.parse(currentDateTime);

            return endDate.after(currentDate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The request is posted to the field's queue so it runs after the touch has given the field
     * focus. Disabled or unfocusable fields are skipped.
     */
    private void showKeyboard(EditText editText) {
        if (editText.isEnabled() && editText.isFocusable()) {
            editText.post(new Runnable() {
                public void run() {
                    ((InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }


    /**
     * Posts type "wallet" with the user id. On success it stores both the raw amount and the
     * parsed balance, stops the refresh spinner and updates the badge. The spinner is also stopped
     * on a network error.
     */
    private void fetchWalletAmount(final String userId) {

        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                "http://bidserver.example/api/check_avail_amount.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AvlMResponse", response);
                        JSONObject jObj = null;
                        try {
                            jObj = new JSONObject(response);
                            // A response without avail_amount returns early and leaves the spinner
                            // as it was. Only the badge is redrawn, from the old balance.
                            if (!jObj.has("avail_amount")) {
                                updateWalletBadge();
                                return;
                            }

                            availableAmount = jObj.getString("avail_amount");

                            // A JSON null, read as the text "null", is turned into "". Parsing ""
                            // then fails and walletAmount keeps its previous value.
                            if (availableAmount == null || availableAmount.equalsIgnoreCase("null")) {
                                availableAmount = "";
                            }
                            try {
                                walletAmount = Double.parseDouble(availableAmount);
                            } catch (NumberFormatException nfe) {
                            }

                            swipeRefreshLayout.setRefreshing(false);
                            updateWalletBadge();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },

                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> param = new HashMap<>();
                param.put("type", "wallet");
                param.put("user_id", userId);

                return param;
            }
        };
        // Fixed timeout; the retry hook gives up at the first error
        final int socketTimeout = 5000000;
        // The 5,000,000 ms timeout is about 83 minutes, much longer than the 50-second timeout of
        // the other requests.
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };

        stringRequest.setRetryPolicy(policy);
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Does nothing until the menu has created the badge. A zero balance hides it, and any other
     * amount is formatted and shown. The visibility checks skip changes that would have no effect.
     */
    private void updateWalletBadge() {
        if (walletBadge == null) {
            return;
        }

        if (walletAmount == 0) {
            if (walletBadge.getVisibility() == View.GONE) {
                return;
            }
            walletBadge.setVisibility(View.GONE);
        } else {
            walletBadge.setText(formatAmount(walletAmount));
            if (walletBadge.getVisibility() == View.VISIBLE) {
                return;
            }
            walletBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Drops the fraction before formatting. DecimalFormat groups by the last interval in the
     * pattern, which here is three digits, so 1234567.9 becomes "1,234,567" with the default
     * locale's separator.
     */
    public static String formatAmount(Number number) {
        long longValue = number.longValue();
        DecimalFormat numberFormat = new DecimalFormat("#,##,###");
        return numberFormat.format(longValue);
    }


}
