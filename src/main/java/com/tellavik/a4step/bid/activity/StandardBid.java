/*
 * Lets a signed-in user build and submit a bid for one game session, in either an odd/even mode
 * (typeId "2") or a single/double/triple panna mode (typeId "11"), both chosen from intent extras.
 * Startup and pull-to-refresh fetch the wallet balance and set which layouts are visible for the
 * mode. In odd/even mode they also download a number list, which filterOddEven splits into the bid
 * chips. In panna mode the sp/dp/tp checkboxes rebuild the shared bids list from built-in tables
 * keyed by the typed digit. Submitting passes a time-window check, then validateBid's digit,
 * point, minimum and balance checks, then a confirmation dialog, and finally submitBid's POST.
 * validateBid and showWalletAlert must fill the shared fields digits, digits2, digits3, points and
 * totalAmount before submitBid reads them.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.bid.ui.adapter.BidItem;
import app.common.bid.ui.adapter.BidRemoveListener;
import app.common.bid.ui.adapter.PointsAdapter;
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
import com.tellavik.a2step.type.GameType1;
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
 * Registered as the PointsAdapter's BidRemoveListener, so tapping remove on a chip comes back
 * through onBidRemoved, which edits the same bids list the adapter shows.
 */
public class StandardBid extends AppCompatActivity implements BidRemoveListener {
    TextView dateView;
    SwipeRefreshLayout swipeRefresh;
    TextView internetMessage;
    boolean connected;
    TextView walletBadge;
    /**
     * availAmount holds the balance string from the last wallet response and feeds validateBid's
     * balance check. wallet holds the same value parsed as a number and drives the badge and the
     * confirmation dialog. A response that does not parse leaves wallet at its previous value.
     */
    String userId,availAmount="";
    double wallet = 0;

    /**
     * typeId picks the mode. "2" sets subGame to "Odd/Even" and "11" sets it to "SPDPTP". Any
     * other value leaves subGame empty, and validateBid then takes the typed digit directly.
     * totalAmount is written by showWalletAlert and sent by submitBid.
     */
    String gameId="",gameTitle="",openTime="",closeTime="",typeId="",typeTitle="",subGame="",totalAmount="";

    LinearLayout gameLayout,radioLayout,checkboxLayout,digitsLayout;
    RadioButton openRadio,closeRadio,oddRadio,evenRadio;
    CheckBox spCheck,dpCheck,tpCheck;
    AutoCompleteTextView digitsInput;
    EditText pointsInput;

    private DigitAdapter digitsAdapter;
    /**
     * Hold the current radio choices. They start as "odd" and "open", and each radio click
     * listener overwrites them before updateSubmitState or filterOddEven reads them.
     */
    String oddEvenChoice = "odd";
    String session = "open";
    RecyclerView pointsList;
    PointsAdapter adapter;
    /**
     * The list pointsList shows. filterOddEven and loadDigitBids replace it, the three add methods
     * append to it, onBidRemoved shrinks it, and its size multiplies the points in the cost.
     */
    List<BidItem> bids = new ArrayList<>();

    /**
     * Filled by loadNumberMaster and read by filterOddEven. Callers reset it before each load
     * because the response handler only appends.
     */
    private ArrayList<NumberItem> numbers = new ArrayList<>();
    ProgressBar progressBar;
    Button submitButton;
    /**
     * validateBid clears and refills these four on each submit attempt, and showWalletAlert and
     * submitBid then read them. They therefore reflect the last validation run, not the live form.
     */
    String digits = "",digits2 = "",digits3 = "",points = "";

    /**
     * The badge lives inside the wallet item's action view, so walletBadge stays null until this
     * runs. updateWalletBadge checks for that, and calling it here shows a balance that may have
     * arrived before the menu was built.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.top_menu2, menu);

        // Get the menu item for wallet
        final MenuItem menuItem = menu.findItem(R.id.wallet);
        View actionView = menuItem.getActionView();
        walletBadge = actionView.findViewById(R.id.wallet_badge);
        // Update the badge value
        updateWalletBadge();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow returns to GameType1 with the game's id, title and open/close times, so
        // that screen has what it needs, then finishes this one. onBackPressed does the same.
        if (id == android.R.id.home) {
            Intent intent = new Intent(StandardBid.this, GameType1.class);
            intent.putExtra("gameId", gameId);
            intent.putExtra("gameTitle", gameTitle);
            intent.putExtra("gameOpen", openTime);
            intent.putExtra("gameClose", closeTime);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_standard_bid);
        // The stored user id is sent with the wallet fetch and the bid submission. An empty string
        // is used when none is stored.
        SharedPreferences pref = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = pref.getString("uId", "");
        pref.getString("uFullName", "");
        pref.getString("uUserName", "");
        pref.getString("uMobile", "");
        pref.getString("uEmail", "");
        pref.getString("uRCode", "");
        pref.getString("uProfile", "");

        // Extras are read only when present. Without any extras typeId stays empty, and none of
        // the mode branches below is taken.
        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
            openTime = getIntent().getStringExtra("gameOpen");
            closeTime = getIntent().getStringExtra("gameClose");
            typeId = getIntent().getStringExtra("typeId");
            typeTitle = getIntent().getStringExtra("typeTitle");
        }

        // Only "2" and "11" set subGame, which submitBid sends as sub_game.
        if (typeId.equalsIgnoreCase("2")) {
            subGame = "Odd/Even";

        } else if (typeId.equalsIgnoreCase("11")) {
            subGame = "SPDPTP";

        }

        getSupportActionBar().setTitle(gameTitle + ", " + typeTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("MMM, dd  yyyy", Locale.getDefault());
        String formattedDate = df.format(now);

        dateView = findViewById(R.id.tv_date);
        dateView.setText(formattedDate);

        gameLayout = findViewById(R.id.ll_game);
        radioLayout = findViewById(R.id.ll_rb);
        evenRadio = findViewById(R.id.rb_even);
        oddRadio = findViewById(R.id.rb_odd);
        LinearLayout sessionLayout = findViewById(R.id.ll_session);
        openRadio = findViewById(R.id.rb_open);
        closeRadio = findViewById(R.id.rb_close);
        checkboxLayout = findViewById(R.id.ll_cb);
        spCheck = findViewById(R.id.cb_sp);
        dpCheck = findViewById(R.id.cb_dp);
        tpCheck = findViewById(R.id.cb_tp);

        LinearLayout typeLayout = findViewById(R.id.ll_dt_ty);

        // Open and close are plain RadioButtons whose click listeners uncheck each other by hand.
        // Each change re-runs updateSubmitState because the cut-off differs: openTime for open,
        // closeTime for close.
        openRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRadio.setChecked(true);
                closeRadio.setChecked(false);
                session = "open";
                updateSubmitState();
            }
        });
        closeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openRadio.setChecked(false);
                closeRadio.setChecked(true);
                session = "close";
                updateSubmitState();
            }
        });
        // Switching odd/even rebuilds bids from the downloaded numbers through filterOddEven,
        // which brings back any chips the user had removed.
        oddRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oddRadio.setChecked(true);
                evenRadio.setChecked(false);
                oddEvenChoice = "odd";
                updateSubmitState();
                filterOddEven(oddEvenChoice);
            }
        });
        evenRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oddRadio.setChecked(false);
                evenRadio.setChecked(true);
                oddEvenChoice = "even";
                updateSubmitState();
                filterOddEven(oddEvenChoice);

            }
        });

        submitButton = findViewById(R.id.btn_subm);
        progressBar = findViewById(R.id.pbar_subm);

        swipeRefresh = findViewById(R.id.s_rlayout);
        internetMessage = findViewById(R.id.internet_not);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // A flexbox layout manager lays the bid chips out in a row starting from the left, centred
        // on the cross axis.
        pointsList = findViewById(R.id.points_list);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexDirection(FlexDirection.ROW);
        layoutManager.setJustifyContent(JustifyContent.FLEX_START);
        layoutManager.setAlignItems(AlignItems.CENTER);
        pointsList.setLayoutManager(layoutManager);
        bids = new ArrayList<>();

        digitsLayout = findViewById(R.id.ll_digits);
        pointsInput = findViewById(R.id.ed_points);
        digitsInput = findViewById(R.id.ac_digits);
        // A threshold of 1 makes autocomplete suggestions appear after a single typed character.
        digitsInput.setThreshold(1);

        // Both touch listeners ask for the soft keyboard and return false, so the touch still
        // reaches the field for focus and cursor placement.
        pointsInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard(pointsInput);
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

        // Pull-to-refresh repeats the startup work below: connectivity check, submit state,
        // wallet, mode visibility and digit filter. In odd/even mode it also reloads the numbers.
        // Without a connection it only shows the offline message and stops the spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                connected = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!connected) {
                    internetMessage.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                } else {
                    internetMessage.setVisibility(View.GONE);

                    updateSubmitState();
                    fetchWallet(userId);

                    // Odd/even mode shows the chip list and radios and hides digit entry. Panna
                    // mode shows digit entry and checkboxes and hides the chip list until a
                    // checkbox fills it.
                    if (typeId.equalsIgnoreCase("2") || typeId.equalsIgnoreCase("11")) {
                        if (typeId.equalsIgnoreCase("2")) {
                            pointsList.setVisibility(View.VISIBLE);
                            gameLayout.setVisibility(View.VISIBLE);
                            digitsLayout.setVisibility(View.GONE);
                            radioLayout.setVisibility(View.VISIBLE);
                            checkboxLayout.setVisibility(View.GONE);

                        } else if (typeId.equalsIgnoreCase("11")) {
                            gameLayout.setVisibility(View.VISIBLE);
                            pointsList.setVisibility(View.GONE);
                            digitsLayout.setVisibility(View.VISIBLE);
                            radioLayout.setVisibility(View.GONE);
                            checkboxLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    // Both modes limit digit entry to one character, matching the single-digit
                    // keys of the panna tables. Only odd/even mode reloads numbers; panna mode
                    // just empties the list.
                    if (typeId.equalsIgnoreCase("2")) {
                        InputFilter[] filterArray = new InputFilter[1];

                        filterArray[0] = new InputFilter.LengthFilter(1);

                        digitsInput.setFilters(filterArray);

                        numbers = new ArrayList<>();
                        loadNumberMaster("Single%20Digits");
                    } else if (typeId.equalsIgnoreCase("11")) {
                        InputFilter[] filterArray = new InputFilter[1];

                        filterArray[0] = new InputFilter.LengthFilter(1);

                        digitsInput.setFilters(filterArray);

                        numbers = new ArrayList<>();
                    }
                }
            }
        });

        // Startup runs the same connectivity check as refresh. When offline, neither the wallet
        // nor the numbers load until the user pulls to refresh.
        connected = NetworkUtils.isNetworkAvailable(getBaseContext());

        if (!connected) {
            internetMessage.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            internetMessage.setVisibility(View.GONE);

            // Posting to swipeRefresh defers the work until the view is attached, so
            // setRefreshing(true) takes effect. fetchWallet and loadNumberMaster turn the spinner
            // off when their responses arrive.
            swipeRefresh.post(new Runnable() {
                                  @Override
                                  public void run() {

                                      updateSubmitState();
                                      fetchWallet(userId);

                                      swipeRefresh.setRefreshing(true);

                                      if (typeId.equalsIgnoreCase("2") || typeId.equalsIgnoreCase("11")) {
                                          if (typeId.equalsIgnoreCase("2")) {
                                              pointsList.setVisibility(View.VISIBLE);
                                              gameLayout.setVisibility(View.VISIBLE);
                                              digitsLayout.setVisibility(View.GONE);
                                              radioLayout.setVisibility(View.VISIBLE);
                                              checkboxLayout.setVisibility(View.GONE);

                                          } else if (typeId.equalsIgnoreCase("11")) {
                                              gameLayout.setVisibility(View.VISIBLE);
                                              pointsList.setVisibility(View.GONE);
                                              digitsLayout.setVisibility(View.VISIBLE);
                                              radioLayout.setVisibility(View.GONE);
                                              checkboxLayout.setVisibility(View.VISIBLE);
                                          }
                                      }

                                      if (typeId.equalsIgnoreCase("2")) {
                                          InputFilter[] filterArray = new InputFilter[1];

                                          filterArray[0] = new InputFilter.LengthFilter(1);

                                          digitsInput.setFilters(filterArray);

                                          numbers = new ArrayList<>();
                                          loadNumberMaster("Single%20Digits");
                                      } else if (typeId.equalsIgnoreCase("11")) {
                                          InputFilter[] filterArray = new InputFilter[1];

                                          filterArray[0] = new InputFilter.LengthFilter(1);

                                          digitsInput.setFilters(filterArray);

                                          numbers = new ArrayList<>();
                                      }


                                  }
                              }
            );
        }

        // The window is checked again at click time because the button state was computed earlier
        // and the cut-off may have passed since. With openTime "14:30:00", a click at 14:29:59
        // today goes on to validateBid. A click at exactly 14:30:00 shows the closed toast,
        // because isTimeAfter needs the cut-off to be strictly later.
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (session.equalsIgnoreCase("open")) {
                    String currentTime = getDateTime();
                    if (isTimeAfter(currentTime, getDate() + " " + openTime)) {
                        validateBid();
                    } else {
                        Toast.makeText(StandardBid.this, "Bidding window for open is closed", Toast.LENGTH_SHORT).show();
                    }
                } else if (session.equalsIgnoreCase("close")) {
                    String currentTime = getDateTime();
                    if (isTimeAfter(currentTime, getDate() + " " + closeTime)) {
                        validateBid();
                    } else {
                        Toast.makeText(StandardBid.this, "Bidding window for close is closed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Each of the three checkboxes rebuilds the whole bid list from scratch when any one
        // changes, so after a toggle the list holds the matches for all boxes then ticked. With no
        // digit typed it only warns and leaves the existing list untouched.
        spCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String digitsInputString = digitsInput.getText().toString().trim();
                if (!digitsInputString.isEmpty()) {
                    loadDigitBids();
                } else {
                    Toast.makeText(StandardBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String digitsInputString = digitsInput.getText().toString().trim();
                if (!digitsInputString.isEmpty()) {
                    loadDigitBids();
                } else {
                    Toast.makeText(StandardBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tpCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                String digitsInputString = digitsInput.getText().toString().trim();
                if (!digitsInputString.isEmpty()) {
                    loadDigitBids();
                } else {
                    Toast.makeText(StandardBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Starts from a fresh empty bids list and adapter, then lets each ticked loader append its
     * matches, so sp, dp and tp chips appear in that order. For digit 1 with all three boxes
     * ticked, the list gets 12 single, 9 double and 1 triple panna, 22 chips in all.
     */
    private void loadDigitBids() {
        bids = new ArrayList<>();
        pointsList.setVisibility(View.GONE);
        adapter = new PointsAdapter(this, bids, this);
        pointsList.setAdapter(adapter);
        String inputString = digitsInput.getText().toString().trim();
        if (spCheck.isChecked()) {
            loadSinglePanna(inputString);
        }
        if (dpCheck.isChecked()) {
            loadDoublePanna(inputString);
        }
        if (tpCheck.isChecked()) {
            loadTriplePanna(inputString);
        }
    }

    /**
     * Table of three-digit single pannas keyed by one digit. In these rows the key is the last
     * digit of the sum of the three digits: 1+2+8 = 11 gives key 1 for 128. Each key has twelve
     * entries.
     */
    private void loadSinglePanna(String input) {
        List<BidItem> digitsList = new ArrayList<>();
        digitsList.add(new BidItem("128", "1", "sp"));
        digitsList.add(new BidItem("137", "1", "sp"));
        digitsList.add(new BidItem("146", "1", "sp"));
        digitsList.add(new BidItem("236", "1", "sp"));
        digitsList.add(new BidItem("245", "1", "sp"));
        digitsList.add(new BidItem("290", "1", "sp"));
        digitsList.add(new BidItem("380", "1", "sp"));
        digitsList.add(new BidItem("470", "1", "sp"));
        digitsList.add(new BidItem("489", "1", "sp"));
        digitsList.add(new BidItem("560", "1", "sp"));
        digitsList.add(new BidItem("579", "1", "sp"));
        digitsList.add(new BidItem("678", "1", "sp"));
        digitsList.add(new BidItem("129", "2", "sp"));
        digitsList.add(new BidItem("138", "2", "sp"));
        digitsList.add(new BidItem("147", "2", "sp"));
        digitsList.add(new BidItem("156", "2", "sp"));
        digitsList.add(new BidItem("237", "2", "sp"));
        digitsList.add(new BidItem("246", "2", "sp"));
        digitsList.add(new BidItem("345", "2", "sp"));
        digitsList.add(new BidItem("390", "2", "sp"));
        digitsList.add(new BidItem("480", "2", "sp"));
        digitsList.add(new BidItem("570", "2", "sp"));
        digitsList.add(new BidItem("589", "2", "sp"));
        digitsList.add(new BidItem("679", "2", "sp"));
        digitsList.add(new BidItem("120", "3", "sp"));
        digitsList.add(new BidItem("139", "3", "sp"));
        digitsList.add(new BidItem("148", "3", "sp"));
        digitsList.add(new BidItem("157", "3", "sp"));
        digitsList.add(new BidItem("238", "3", "sp"));
        digitsList.add(new BidItem("247", "3", "sp"));
        digitsList.add(new BidItem("256", "3", "sp"));
        digitsList.add(new BidItem("346", "3", "sp"));
        digitsList.add(new BidItem("490", "3", "sp"));
        digitsList.add(new BidItem("580", "3", "sp"));
        digitsList.add(new BidItem("670", "3", "sp"));
        digitsList.add(new BidItem("689", "3", "sp"));
        digitsList.add(new BidItem("130", "4", "sp"));
        digitsList.add(new BidItem("149", "4", "sp"));
        digitsList.add(new BidItem("158", "4", "sp"));
        digitsList.add(new BidItem("167", "4", "sp"));
        digitsList.add(new BidItem("239", "4", "sp"));
        digitsList.add(new BidItem("248", "4", "sp"));
        digitsList.add(new BidItem("257", "4", "sp"));
        digitsList.add(new BidItem("347", "4", "sp"));
        digitsList.add(new BidItem("356", "4", "sp"));
        digitsList.add(new BidItem("590", "4", "sp"));
        digitsList.add(new BidItem("680", "4", "sp"));
        digitsList.add(new BidItem("789", "4", "sp"));
        digitsList.add(new BidItem("140", "5", "sp"));
        digitsList.add(new BidItem("159", "5", "sp"));
        digitsList.add(new BidItem("168", "5", "sp"));
        digitsList.add(new BidItem("230", "5", "sp"));
        digitsList.add(new BidItem("249", "5", "sp"));
        digitsList.add(new BidItem("258", "5", "sp"));
        digitsList.add(new BidItem("267", "5", "sp"));
        digitsList.add(new BidItem("348", "5", "sp"));
        digitsList.add(new BidItem("357", "5", "sp"));
        digitsList.add(new BidItem("456", "5", "sp"));
        digitsList.add(new BidItem("690", "5", "sp"));
        digitsList.add(new BidItem("780", "5", "sp"));
        digitsList.add(new BidItem("123", "6", "sp"));
        digitsList.add(new BidItem("150", "6", "sp"));
        digitsList.add(new BidItem("169", "6", "sp"));
        digitsList.add(new BidItem("178", "6", "sp"));
        digitsList.add(new BidItem("240", "6", "sp"));
        digitsList.add(new BidItem("259", "6", "sp"));
        digitsList.add(new BidItem("268", "6", "sp"));
        digitsList.add(new BidItem("349", "6", "sp"));
        digitsList.add(new BidItem("358", "6", "sp"));
        digitsList.add(new BidItem("367", "6", "sp"));
        digitsList.add(new BidItem("457", "6", "sp"));
        digitsList.add(new BidItem("790", "6", "sp"));
        digitsList.add(new BidItem("124", "7", "sp"));
        digitsList.add(new BidItem("160", "7", "sp"));
        digitsList.add(new BidItem("179", "7", "sp"));
        digitsList.add(new BidItem("250", "7", "sp"));
        digitsList.add(new BidItem("269", "7", "sp"));
        digitsList.add(new BidItem("278", "7", "sp"));
        digitsList.add(new BidItem("340", "7", "sp"));
        digitsList.add(new BidItem("359", "7", "sp"));
        digitsList.add(new BidItem("368", "7", "sp"));
        digitsList.add(new BidItem("458", "7", "sp"));
        digitsList.add(new BidItem("467", "7", "sp"));
        digitsList.add(new BidItem("890", "7", "sp"));
        digitsList.add(new BidItem("125", "8", "sp"));
        digitsList.add(new BidItem("134", "8", "sp"));
        digitsList.add(new BidItem("170", "8", "sp"));
        digitsList.add(new BidItem("189", "8", "sp"));
        digitsList.add(new BidItem("260", "8", "sp"));
        digitsList.add(new BidItem("279", "8", "sp"));
        digitsList.add(new BidItem("350", "8", "sp"));
        digitsList.add(new BidItem("369", "8", "sp"));
        digitsList.add(new BidItem("378", "8", "sp"));
        digitsList.add(new BidItem("459", "8", "sp"));
        digitsList.add(new BidItem("468", "8", "sp"));
        digitsList.add(new BidItem("567", "8", "sp"));
        digitsList.add(new BidItem("126", "9", "sp"));
        digitsList.add(new BidItem("135", "9", "sp"));
        digitsList.add(new BidItem("180", "9", "sp"));
        digitsList.add(new BidItem("234", "9", "sp"));
        digitsList.add(new BidItem("270", "9", "sp"));
        digitsList.add(new BidItem("289", "9", "sp"));
        digitsList.add(new BidItem("360", "9", "sp"));
        digitsList.add(new BidItem("379", "9", "sp"));
        digitsList.add(new BidItem("450", "9", "sp"));
        digitsList.add(new BidItem("469", "9", "sp"));
        digitsList.add(new BidItem("478", "9", "sp"));
        digitsList.add(new BidItem("568", "9", "sp"));
        digitsList.add(new BidItem("127", "0", "sp"));
        digitsList.add(new BidItem("136", "0", "sp"));
        digitsList.add(new BidItem("145", "0", "sp"));
        digitsList.add(new BidItem("190", "0", "sp"));
        digitsList.add(new BidItem("235", "0", "sp"));
        digitsList.add(new BidItem("280", "0", "sp"));
        digitsList.add(new BidItem("370", "0", "sp"));
        digitsList.add(new BidItem("389", "0", "sp"));
        digitsList.add(new BidItem("460", "0", "sp"));
        digitsList.add(new BidItem("479", "0", "sp"));
        digitsList.add(new BidItem("569", "0", "sp"));
        digitsList.add(new BidItem("578", "0", "sp"));

        addSinglePannaBids(input, digitsList);
    }

    /**
     * Matching compares the stored key with the trimmed input, ignoring case, so only an exact
     * one-character digit finds entries. The adapter is rebuilt, and the list is hidden when the
     * shared list is still empty.
     */
    private void addSinglePannaBids(String input, List<BidItem> digitsList) {
        for (BidItem number : digitsList) {
            if (number.getDigits().equalsIgnoreCase(input)) {
                bids.add(new BidItem(number.getPanna(), "sp"));
            }
        }

        adapter = new PointsAdapter(this, bids, this);
        pointsList.setAdapter(adapter);
        if (bids.size() > 0) {
            pointsList.setVisibility(View.VISIBLE);
        } else {
            pointsList.setVisibility(View.GONE);
        }
    }

    /**
     * Double pannas use the same keying: 1+0+0 = 1 for 100, and 1+1+9 = 11 gives key 1 for 119.
     * Each key has nine entries.
     */
    private void loadDoublePanna(String input) {
        List<BidItem> digitsList = new ArrayList<>();
        digitsList.add(new BidItem("100", "1", "dp"));
        digitsList.add(new BidItem("119", "1", "dp"));
        digitsList.add(new BidItem("155", "1", "dp"));
        digitsList.add(new BidItem("227", "1", "dp"));
        digitsList.add(new BidItem("335", "1", "dp"));
        digitsList.add(new BidItem("344", "1", "dp"));
        digitsList.add(new BidItem("399", "1", "dp"));
        digitsList.add(new BidItem("588", "1", "dp"));
        digitsList.add(new BidItem("669", "1", "dp"));
        digitsList.add(new BidItem("110", "2", "dp"));
        digitsList.add(new BidItem("200", "2", "dp"));
        digitsList.add(new BidItem("228", "2", "dp"));
        digitsList.add(new BidItem("255", "2", "dp"));
        digitsList.add(new BidItem("336", "2", "dp"));
        digitsList.add(new BidItem("499", "2", "dp"));
        digitsList.add(new BidItem("660", "2", "dp"));
        digitsList.add(new BidItem("688", "2", "dp"));
        digitsList.add(new BidItem("778", "2", "dp"));
        digitsList.add(new BidItem("166", "3", "dp"));
        digitsList.add(new BidItem("229", "3", "dp"));
        digitsList.add(new BidItem("300", "3", "dp"));
        digitsList.add(new BidItem("337", "3", "dp"));
        digitsList.add(new BidItem("355", "3", "dp"));
        digitsList.add(new BidItem("445", "3", "dp"));
        digitsList.add(new BidItem("599", "3", "dp"));
        digitsList.add(new BidItem("779", "3", "dp"));
        digitsList.add(new BidItem("788", "3", "dp"));
        digitsList.add(new BidItem("112", "4", "dp"));
        digitsList.add(new BidItem("220", "4", "dp"));
        digitsList.add(new BidItem("266", "4", "dp"));
        digitsList.add(new BidItem("338", "4", "dp"));
        digitsList.add(new BidItem("400", "4", "dp"));
        digitsList.add(new BidItem("446", "4", "dp"));
        digitsList.add(new BidItem("455", "4", "dp"));
        digitsList.add(new BidItem("699", "4", "dp"));
        digitsList.add(new BidItem("770", "4", "dp"));
        digitsList.add(new BidItem("113", "5", "dp"));
        digitsList.add(new BidItem("122", "5", "dp"));
        digitsList.add(new BidItem("177", "5", "dp"));
        digitsList.add(new BidItem("339", "5", "dp"));
        digitsList.add(new BidItem("366", "5", "dp"));
        digitsList.add(new BidItem("447", "5", "dp"));
        digitsList.add(new BidItem("500", "5", "dp"));
        digitsList.add(new BidItem("799", "5", "dp"));
        digitsList.add(new BidItem("889", "5", "dp"));
        digitsList.add(new BidItem("114", "6", "dp"));
        digitsList.add(new BidItem("277", "6", "dp"));
        digitsList.add(new BidItem("330", "6", "dp"));
        digitsList.add(new BidItem("448", "6", "dp"));
        digitsList.add(new BidItem("466", "6", "dp"));
        digitsList.add(new BidItem("556", "6", "dp"));
        digitsList.add(new BidItem("600", "6", "dp"));
        digitsList.add(new BidItem("880", "6", "dp"));
        digitsList.add(new BidItem("899", "6", "dp"));
        digitsList.add(new BidItem("115", "7", "dp"));
        digitsList.add(new BidItem("133", "7", "dp"));
        digitsList.add(new BidItem("188", "7", "dp"));
        digitsList.add(new BidItem("223", "7", "dp"));
        digitsList.add(new BidItem("377", "7", "dp"));
        digitsList.add(new BidItem("449", "7", "dp"));
        digitsList.add(new BidItem("557", "7", "dp"));
        digitsList.add(new BidItem("566", "7", "dp"));
        digitsList.add(new BidItem("700", "7", "dp"));
        digitsList.add(new BidItem("116", "8", "dp"));
        digitsList.add(new BidItem("224", "8", "dp"));
        digitsList.add(new BidItem("233", "8", "dp"));
        digitsList.add(new BidItem("288", "8", "dp"));
        digitsList.add(new BidItem("440", "8", "dp"));
        digitsList.add(new BidItem("477", "8", "dp"));
        digitsList.add(new BidItem("558", "8", "dp"));
        digitsList.add(new BidItem("800", "8", "dp"));
        digitsList.add(new BidItem("990", "8", "dp"));
        digitsList.add(new BidItem("117", "9", "dp"));
        digitsList.add(new BidItem("144", "9", "dp"));
        digitsList.add(new BidItem("199", "9", "dp"));
        digitsList.add(new BidItem("225", "9", "dp"));
        digitsList.add(new BidItem("388", "9", "dp"));
        digitsList.add(new BidItem("559", "9", "dp"));
        digitsList.add(new BidItem("577", "9", "dp"));
        digitsList.add(new BidItem("667", "9", "dp"));
        digitsList.add(new BidItem("900", "9", "dp"));
        digitsList.add(new BidItem("118", "0", "dp"));
        digitsList.add(new BidItem("226", "0", "dp"));
        digitsList.add(new BidItem("244", "0", "dp"));
        digitsList.add(new BidItem("299", "0", "dp"));
        digitsList.add(new BidItem("334", "0", "dp"));
        digitsList.add(new BidItem("488", "0", "dp"));
        digitsList.add(new BidItem("550", "0", "dp"));
        digitsList.add(new BidItem("668", "0", "dp"));
        digitsList.add(new BidItem("677", "0", "dp"));

        addDoublePannaBids(input, digitsList);
    }

    /**
     * Appends to the list that may already hold single-panna matches, so the rebuilt adapter shows
     * both. The visibility check is on the combined size.
     */
    private void addDoublePannaBids(String input, List<BidItem> digitsList) {
        for (BidItem number : digitsList) {
            if (number.getDigits().equalsIgnoreCase(input)) {
                bids.add(new BidItem(number.getPanna(), "dp"));
            }
        }

        adapter = new PointsAdapter(this, bids, this);
        pointsList.setAdapter(adapter);
        if (bids.size() > 0) {
            pointsList.setVisibility(View.VISIBLE);
        } else {
            pointsList.setVisibility(View.GONE);
        }
    }

    /**
     * One triple panna per key, following the same digit-sum rule: 7+7+7 = 21 gives key 1 for 777.
     */
    private void loadTriplePanna(String input) {
        List<BidItem> digitsList = new ArrayList<>();
        digitsList.add(new BidItem("777", "1", "tp"));
        digitsList.add(new BidItem("444", "2", "tp"));
        digitsList.add(new BidItem("111", "3", "tp"));
        digitsList.add(new BidItem("888", "4", "tp"));
        digitsList.add(new BidItem("555", "5", "tp"));
        digitsList.add(new BidItem("222", "6", "tp"));
        digitsList.add(new BidItem("999", "7", "tp"));
        digitsList.add(new BidItem("666", "8", "tp"));
        digitsList.add(new BidItem("333", "9", "tp"));
        digitsList.add(new BidItem("000", "0", "tp"));

        addTriplePannaBids(input, digitsList);
    }

    /**
     * loadDigitBids calls this last, so when tp is ticked its visibility decision covers all three
     * kinds.
     */
    private void addTriplePannaBids(String input, List<BidItem> digitsList) {
        for (BidItem number : digitsList) {
            if (number.getDigits().equalsIgnoreCase(input)) {
                bids.add(new BidItem(number.getPanna(), "tp"));
            }
        }

        adapter = new PointsAdapter(this, bids, this);
        pointsList.setAdapter(adapter);
        if (bids.size() > 0) {
            pointsList.setVisibility(View.VISIBLE);
        } else {
            pointsList.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces bids with every downloaded number of the chosen parity, parsed as an int. If
     * numbers held 0 through 9, "even" would yield 0, 2, 4, 6, 8 and anything else would yield 1,
     * 3, 5, 7, 9. A non-numeric entry throws NumberFormatException here. The list is made visible
     * even when the result is empty.
     */
    private void filterOddEven(String value) {
        bids = new ArrayList<>();
        if (value.equalsIgnoreCase("even")) {
            for (NumberItem number : numbers) {
                int n = Integer.parseInt(number.getNumber());
                if (n % 2 == 0) {
                    bids.add(new BidItem(n + "", "odd"));
                }
            }
        } else {
            for (NumberItem number : numbers) {
                int n = Integer.parseInt(number.getNumber());
                if (n % 2 != 0) {
                    bids.add(new BidItem(n + "", "odd"));
                }
            }
        }

        pointsList.setVisibility(View.VISIBLE);
        adapter = new PointsAdapter(this, bids, this);
        pointsList.setAdapter(adapter);
    }

    /**
     * The keyboard request is posted to the field's queue, so it runs after the current touch has
     * been handled. Disabled or unfocusable fields get no keyboard.
     */
    private void showKeyboard(final EditText editText) {
        if (editText.isEnabled() && editText.isFocusable()) {
            editText.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * longValue drops the fraction before formatting, so 1234.9 becomes 1234. Java's DecimalFormat
     * uses only the last grouping interval of a pattern, so this pattern groups by threes: 1234567
     * gives 1,234,567 where the default locale uses commas.
     */
    public static String formatAmount(Number number) {
        long wholeAmount = number.longValue();
        DecimalFormat amountFormat = new DecimalFormat("#,##,###");
        return amountFormat.format(wholeAmount);
    }

    @SuppressLint("SetTextI18n")
    private void showWalletAlert() {
        // Recomputes the cost the same way validateBid does: points × bids.size() (× 1 outside the
        // two list modes) × the stored point price. Points 10 over 5 chips at price 1 gives 50.0,
        // which becomes totalAmount and is subtracted from wallet for the after-wallet line.
        totalAmount = "";
        final Dialog walletDialog = new Dialog(StandardBid.this);
        walletDialog.setContentView(R.layout.wallet_alert_1);
        // Not cancellable, so only the cancel and proceed buttons close it. Proceed dismisses the
        // dialog before starting the submission.
        walletDialog.setCancelable(false);
        TextView gameName = walletDialog.findViewById(R.id.tv_title);
        TextView bidsSize = walletDialog.findViewById(R.id.tv_bids);
        TextView amountEnter = walletDialog.findViewById(R.id.tv_amount);
        TextView beforeWallet = walletDialog.findViewById(R.id.tv_bwallet);
        TextView afterWallet = walletDialog.findViewById(R.id.tv_awallet);

        SharedPreferences orgPrefs = getSharedPreferences("orgDetails", MODE_PRIVATE);
        // point_price comes from the organisation preferences and defaults to "1". An unparsable
        // value leaves the price at 0, which makes the shown cost 0.
        String pointPrice = orgPrefs.getString("point_price", "1");

        double pointsN = 0;
        try {
            pointsN = Double.parseDouble(points);
        } catch (NumberFormatException ignored) {
        }
        double bidsSizeN = 1;
        if (typeId.equalsIgnoreCase("2") || typeId.equalsIgnoreCase("11")) {
            try {
                bidsSizeN = bids.size();
            } catch (NumberFormatException ignored) {
            }
        }
        double calc = pointsN * bidsSizeN;
        double pricePointN = 0;
        try {
            pricePointN = Double.parseDouble(pointPrice);
        } catch (NumberFormatException ignored) {
        }
        double costN = pricePointN * calc;

        // totalAmount is the plain double string, such as "50.0", not the formatted text shown in
        // the dialog.
        totalAmount = costN + "";

        double balanceN = 0;
        try {
            balanceN = Double.parseDouble(String.valueOf(wallet));
        } catch (NumberFormatException ignored) {
        }
        double afterWalletN = balanceN - costN;

        gameName.setText(gameTitle + " (" + typeTitle + ")");

        // Outside the two list modes the dialog reports a single bid.
        bidsSize.setText("1");
        if (typeId.equalsIgnoreCase("2") || typeId.equalsIgnoreCase("11")) {
            bidsSize.setText(bids.size() + "");
        }

        amountEnter.setText(formatPoints(costN) + "");
        beforeWallet.setText(formatPoints(balanceN) + "");
        afterWallet.setText(formatPoints(afterWalletN) + "");

        Button cancel = walletDialog.findViewById(R.id.btt_cancel);
        Button proceed = walletDialog.findViewById(R.id.btt_submit);

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                walletDialog.dismiss();
                submitBid(submitButton, progressBar);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                walletDialog.dismiss();
            }
        });

        walletDialog.show();
        walletDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * POSTs type=wallet and the user id as form parameters and reads avail_amount from the JSON
     * reply. A literal "null" is treated as empty, which then fails to parse and leaves wallet
     * unchanged. The badge is refreshed whether or not the key was present, and a network error
     * just stops the refresh spinner.
     */
    private void fetchWallet(final String uId) {
        Request<String> stringRequest = new StringRequest(Request.Method.POST, "http://bidding.example/api/check_avail_amount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("AvlMResponse", response);
                try {
                    JSONObject jsonRootObject = new JSONObject(response);
                    if (jsonRootObject.has("avail_amount")) {
                        availAmount = jsonRootObject.getString("avail_amount");
                        if (availAmount == null || availAmount.equalsIgnoreCase("null")) {
                            availAmount = "";
                        }
                        try {
                            //convert string to double
                            wallet = Double.parseDouble(availAmount);
                        } catch (NumberFormatException ignored) {
                        }

                        swipeRefresh.setRefreshing(false);
                    }
                    updateWalletBadge();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
            }
        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("type", "wallet");
                params.put("user_id", uId);

                return params;
            }
        };

        // This policy reports 5000000 milliseconds as the timeout and rethrows from retry, so a
        // failed request goes to the error listener at once instead of being retried.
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

        // A new queue is made for each call and stopped once its single request finishes.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Uses a dot and one decimal regardless of device locale: 50 gives 50.0, 1234.56 gives 1234.6,
     * and -20 gives -20.0 for a negative after-wallet value.
     */
    public String formatPoints(double value) {
        try {
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat df = new DecimalFormat("##0.0", symbols);
            return df.format(value);
        } catch (NumberFormatException ignored) {
            return value + "";
        }
    }

    /**
     * Hides the button and shows the progress bar while the POST is in flight. The form parameters
     * come from getParams, which reads the fields filled by validateBid and showWalletAlert.
     */
    private void submitBid(final Button button, final ProgressBar bar) {
        button.setVisibility(View.GONE);
        bar.setVisibility(View.VISIBLE);

        Uri.Builder builder = Uri.parse("http://bidding.example/api/game.php").buildUpon();
        builder.appendQueryParameter("type", "start");
        builder.appendQueryParameter("u_id", userId);
        builder.appendQueryParameter("g_id", gameId);
        builder.appendQueryParameter("from_time", openTime);
        builder.appendQueryParameter("to_time", closeTime);
        builder.appendQueryParameter("game_name", gameTitle);
        builder.appendQueryParameter("sub_game", subGame);
        if (typeId.equalsIgnoreCase("2")) {
            builder.appendQueryParameter("digits", digits);
            builder.appendQueryParameter("digits2", digits2);
        } else if (typeId.equalsIgnoreCase("11")) {
            builder.appendQueryParameter("digits", digits);
            builder.appendQueryParameter("digits2", digits2);
            builder.appendQueryParameter("digits3", digits3);
        }
        builder.appendQueryParameter("points", points);
        builder.appendQueryParameter("session", session);
        builder.appendQueryParameter("total_amt", totalAmount);

        // Request a string response from the provided URL.
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                "http://bidding.example/api/game.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject root = new StaticJsonParser(response).parse();
                        try {
                            // Button and bar are restored before any key is read, so a reply
                            // without the expected keys still leaves the form usable. In that case
                            // the JSONException skips the toast and refreshes the wallet instead.
                            button.setVisibility(View.VISIBLE);
                            bar.setVisibility(View.GONE);

                            // Only the string "false" in error counts as success. Any other value
                            // shows the server message and keeps the form as it is.
                            if (root.getString("error").equals("false")) {

                                Toast.makeText(StandardBid.this, root.getString("msg"), Toast.LENGTH_SHORT).show();
                                // Starts a new instance with the same intent and extras, giving an
                                // empty form for the next bid. This instance is not finished.
                                startActivity(getIntent());

                            } else {
                                Toast.makeText(StandardBid.this, root.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            fetchWallet(userId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setVisibility(View.VISIBLE);
                bar.setVisibility(View.GONE);
                fetchWallet(userId);
            }

        }) {
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "start");
                params.put("u_id", userId);
                params.put("g_id", gameId);
                params.put("from_time", openTime);
                params.put("to_time", closeTime);
                params.put("game_name", gameTitle);
                params.put("sub_game", subGame);
                // Which digit fields are sent depends on the mode: two for "2", three for "11".
                // For any other typeId no digit field is included.
                if (typeId.equalsIgnoreCase("2")) {
                    params.put("digits", digits);
                    params.put("digits2", digits2);
                } else if (typeId.equalsIgnoreCase("11")) {
                    params.put("digits", digits);
                    params.put("digits2", digits2);
                    params.put("digits3", digits3);
                }
                params.put("points", points);
                params.put("session", session);
                params.put("total_amt", totalAmount);
                return params;
            }
        };

        // Same no-retry policy as fetchWallet, but with a 50000 ms timeout.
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

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Builds a tilde-wrapped list of each chip's getDigits value: chips with digits a and b give
     * "~a~b~". No chips give the empty string, which validateBid treats as nothing selected.
     */
    private String joinBids() {
        StringBuilder joined = new StringBuilder();
        for (BidItem bid : bids) {
            joined.append(bid.getDigits()).append("~");
        }
        return bids.isEmpty() ? "" : "~" + joined;
    }

    /**
     * The empty check looks at the whole bids list, not at the matches. So when bids holds only sp
     * chips, the dp result is a lone "~" rather than empty. With one sp chip whose digits are d,
     * type sp gives "~d~".
     */
    private String joinBidsOfType(String type) {
        StringBuilder joined = new StringBuilder();
        for (BidItem bid: bids) {
            if (bid.getType().equalsIgnoreCase(type))
                joined.append(bid.getDigits()).append("~");
        }
        return bids.isEmpty() ? "" : "~" + joined;
    }

    /**
     * The adapter calls this with the removed chip's index, and the item is removed here from the
     * shared list. The adapter is then notified twice, and the second call redraws every row. The
     * list hides once the last chip is gone.
     */
    @Override
    public void onBidRemoved(int position) {
        bids.remove(position);
        adapter.notifyItemRemoved(position);
        adapter.notifyDataSetChanged();

        if (bids.size() == 0) {
            pointsList.setVisibility(View.GONE);
        } else {
            pointsList.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onBackPressed() {
        // Same return path as the up arrow, so the previous screen gets the game's id, title and
        // times again.
        Intent intent = new Intent(StandardBid.this, GameType1.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameTitle", gameTitle);
        intent.putExtra("gameOpen", openTime);
        intent.putExtra("gameClose", closeTime);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();
    }

    /**
     * GETs a JSON array and appends each object's number field to numbers; an element without the
     * field is logged and skipped. The caller URL-encodes the parameter (a space as %20) because
     * it is appended to the query string as is. After loading, odd/even mode rebuilds its chips
     * and the drop-down height is set: 0 in panna mode, wrap-content otherwise.
     */
    private void loadNumberMaster(String subGame) {
        swipeRefresh.setRefreshing(true);
        final String url = "http://bidding.example/api/number_master.php?sub_game=" + subGame;
        Log.e("Mainfff", url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,

                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray root) {
                        for (int i = 0; i < root.length(); i++) {
                            JSONObject object;
                            try {
                                object = root.getJSONObject(i);

                                String number = object.getString("number");
                                numbers.add(new NumberItem(number));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The autocomplete adapter is rebuilt over the same numbers list, so
                        // suggestions match the download.
                        digitsAdapter = new DigitAdapter(StandardBid.this, R.layout.custom_row, numbers);
                        digitsInput.setAdapter(digitsAdapter);

                        swipeRefresh.setRefreshing(false);

                        if (typeId.equalsIgnoreCase("2")) {
                            filterOddEven(oddEvenChoice);
                        }

                        int height = 0;
                        if (typeId.equalsIgnoreCase("11")) {
                            digitsInput.setDropDownHeight(height);
                        } else {
                            height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            digitsInput.setDropDownHeight(height);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefresh.setRefreshing(false);
            }
        });

        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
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

        RequestQueue queue = Volley.newRequestQueue(StandardBid.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }

    /**
     * Enables the button only while the chosen session's cut-off today is still after the current
     * time. Otherwise the button is disabled, given the closed background and relabelled. Any
     * other session value leaves the button unchanged.
     */
    private void updateSubmitState() {
        if (session.equalsIgnoreCase("open")) {
            String currentTime = getDateTime();
            if (!isTimeAfter(currentTime, getDate() + " " + openTime)) {
                submitButton.setEnabled(false);
                submitButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
                submitButton.setText("Bidding Closed");
            } else {
                submitButton.setEnabled(true);
                submitButton.setText("Submit");
                submitButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
            }
        } else if (session.equalsIgnoreCase("close")) {
            String currentTime = getDateTime();
            if (!isTimeAfter(currentTime, getDate() + " " + closeTime)) {
                submitButton.setEnabled(false);
                submitButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
                submitButton.setText("Bidding Closed");
            } else {
                submitButton.setEnabled(true);
                submitButton.setText("Submit");
                submitButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
            }
        }
    }

    /**
     * Today's date as yyyy-MM-dd in the default locale. It is prefixed to openTime or closeTime to
     * form the full timestamp isTimeAfter parses, so those times must match HH:mm:ss.
     */
    private String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }

    private String getDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }

    /**
     * Returns true only when fixedTime is strictly later than currentTime, meaning the cut-off has
     * not yet come. Any exception during parsing returns false, so an empty or differently
     * formatted time counts as closed.
     */
    public static boolean isTimeAfter(String currentTime, String fixedTime) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date fixedDate = sdf.parse(fixedTime);
            Date currentDate = sdf.parse(currentTime);

            return fixedDate.after(currentDate);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Rebuilds the digit fields for the mode, then checks in order: some digits, some points,
     * points × chips at least the stored minimum, and cost not above the balance. The first
     * failure shows a toast and stops; passing all four opens the confirmation dialog.
     */
    private void validateBid() {
        digits = "";
        digits2 = "";
        digits3 = "";
        points = "";

        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        String formattedDate = df.format(now);

        // Odd/even puts the chips in digits for odd, or in digits2 for even. In the even case
        // digits is set to "~" so it is not empty and passes the digits check below.
        if (typeId.equalsIgnoreCase("2")) {
            if (oddEvenChoice.equalsIgnoreCase("odd")) {
                digits = joinBids();
            } else if (oddEvenChoice.equalsIgnoreCase("even")) {
                digits = "~";
                digits2 = joinBids();
            }
        } else if (typeId.equalsIgnoreCase("11")) {
            // In panna mode the three kinds go to separate fields. If only dp or tp chips exist,
            // digits becomes "~" for the same non-empty check.
            digits = joinBidsOfType("sp");
            digits2 = joinBidsOfType("dp");
            digits3 = joinBidsOfType("tp");
            if (!digits.isEmpty() || !digits2.isEmpty() || !digits3.isEmpty()) {
                if (digits.isEmpty()) {
                    digits = "~";
                }
            }
        } else {
            // Modes without a chip list take the typed digit directly.
            digits = digitsInput.getText().toString().trim();
        }
        points = pointsInput.getText().toString().trim();

        //get point price
        SharedPreferences orgPrefs = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String pointPrice = orgPrefs.getString("point_price", "1");
        // point_minimum defaults to "10". For example, 4 points on 2 chips gives 8, below 10, so
        // the minimum toast appears; 5 points on 2 chips gives 10 and passes.
        String pointMin = orgPrefs.getString("point_minimum", "10");

        double pointsN = 0;
        try {
            pointsN = Double.parseDouble(points);
        } catch (NumberFormatException ignored) {
        }
        double bidsSizeN = 1;
        if (typeId.equalsIgnoreCase("2") || typeId.equalsIgnoreCase("11")) {
            try {
                bidsSizeN = bids.size();
            } catch (NumberFormatException ignored) {
            }
        }
        double calc = pointsN * bidsSizeN;
        double pricePointN = 0;
        try {
            pricePointN = Double.parseDouble(pointPrice);
        } catch (NumberFormatException ignored) {
        }
        double minPointN = 0;
        try {
            minPointN = Double.parseDouble(pointMin);
        } catch (NumberFormatException ignored) {
        }
        double costN = pricePointN * calc;

        // The balance comes from availAmount, not wallet. An empty or unparsable string counts as
        // 0, so any positive cost then reports low balance.
        double balanceN = 0;
        try {
            balanceN = Double.parseDouble(availAmount);
        } catch (NumberFormatException ignored) {
        }


        if (!digits.isEmpty()) {

            if (!points.isEmpty()) {

                if (calc >= minPointN) {

                    if (!(costN > balanceN)) {

                        showWalletAlert();

                    } else {
                        Toast.makeText(this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Points should be greater than " + pointMin, Toast.LENGTH_SHORT).show();
                    pointsInput.setCursorVisible(true);
                    pointsInput.requestFocus();
                }
            } else {
                Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
                pointsInput.setCursorVisible(true);
                pointsInput.requestFocus();
            }
        } else {
            Toast.makeText(this, "Enter or Select Digits", Toast.LENGTH_SHORT).show();
        }
    }

    //Handle wallet badge visibility and value
    private void updateWalletBadge() {
        // walletBadge is null until onCreateOptionsMenu runs, and that method calls this again. A
        // zero balance hides the badge instead of showing 0, and any other value, including a
        // negative one, is shown through formatAmount.
        if (walletBadge != null) {
            if (wallet == 0) {
                if (walletBadge.getVisibility() != View.GONE) {
                    walletBadge.setVisibility(View.GONE);
                }
            } else {
                walletBadge.setText(formatAmount(wallet));
                if (walletBadge.getVisibility() != View.VISIBLE) {
                    walletBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
