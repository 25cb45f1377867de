/*
 * Lets the user place one sangam bid on a game. The type id from the launching intent decides the
 * inputs: "17" asks for an open digit with a close pana, or in the close session an open pana with
 * a close digit, and "18" asks for two panas. onCreate reads the user id and the game extras,
 * wires the views, loads the suggestion lists from the server and fetches the wallet;
 * swipe-to-refresh repeats this work. Submit runs validateBid, which stores the trimmed entries in
 * fields, then showConfirmDialog, whose confirm button calls placeBid to POST those fields and
 * refetch the wallet. The wallet arrives both as the string availAmount, used for the balance
 * check, and as the double walletAmount, used for the badge and the dialog.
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.network.json.NetworkUtils;
import app.network.json.StaticJsonParser;

import com.tellavik.R;
import com.tellavik.a2step.type.GameType1;
import com.tellavik.a4step.helper.DigitAdapter;
import com.tellavik.a4step.helper.NumberItem;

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
 * Activity for a single bid; for type "17" the session radio buttons switch between two input
 * pairs, and type "18" has one fixed pair.
 */
public class SangamBid extends AppCompatActivity {
  TextView tvDate;
  LinearLayout llSession;
  RadioButton rbOpen, rbClose;

  /**
   * Suggestion lists from the server, one per input. Each loader replaces its list with an empty
   * one before its request, so until the response arrives every entry for that input is rejected
   * by containsNumber.
   */
  private ArrayList<NumberItem> openDigits, closeDigits, openPanas, closePanas;
  private DigitAdapter openDigitAdapter, closeDigitAdapter, openPanaAdapter, closePanaAdapter;

  AutoCompleteTextView acOpenDigit, acClosePana, acOpenPana, acCloseDigit;
  EditText etPoints;
  SwipeRefreshLayout swipeRefresh;

  TextView tvInternetNot;
  /**
   * Result of the last connectivity check, set at startup and on each refresh.
   */
  boolean isConnected;

  String userId;
  Button btnSubmit;
  ProgressBar pbarSubmit;
  TextView tvWalletBadge;

  /**
   * The game fields come from the launching intent and go out again with placeBid and with back
   * navigation. session starts as "open", becomes "close" through the radio button, and is set to
   * "" for type "18", which has no session choice.
   */
  String gameId = "", gameTitle = "", gameOpen = "", gameClose = "", typeId = "", typeTitle = "", session = "open";
  /**
   * Parsed balance. It keeps its last value when the server sends text that does not parse, and a
   * value of 0 hides the badge.
   */
  double walletAmount = 0;
  /**
   * Raw balance text from the last wallet response, with a "null" value mapped to ""; validateBid
   * parses it and counts anything unparsable as a balance of 0.
   */
  String availAmount = "";
  /**
   * Snapshot of the trimmed inputs taken by validateBid. placeBid reads these fields rather than
   * the views, so a bid only carries values that passed validation.
   */
  String openDigit = "", closeDigit = "", openPana = "", closePana = "";
  String points = "";

  @Override
  @SuppressLint("ClickableViewAccessibility")
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.view_sangam_bid);

    // Only the user id is used later, for the wallet fetch and for the bid.
    SharedPreferences spref = getSharedPreferences("teraSession", MODE_PRIVATE);
    userId = spref.getString("uId", "");
    String uFullName = spref.getString("uFullName", "");
    String uUserName = spref.getString("uUserName", "");
    String uMobile = spref.getString("uMobile", "");
    String uEmail = spref.getString("uEmail", "");
    String uReferral = spref.getString("uRCode", "");
    String uProfile = spref.getString("uProfile", "");

    swipeRefresh = findViewById(R.id.s_rlayout);
    swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
    tvInternetNot = findViewById(R.id.internet_not);

    // Without extras the game fields keep their "" defaults, so the type id matches neither "17"
    // nor "18" and no suggestion list is loaded.
    if (getIntent().getExtras() != null) {
      gameId = getIntent().getStringExtra("gameId");
      gameTitle = getIntent().getStringExtra("gameTitle");
      gameOpen = getIntent().getStringExtra("gameOpen");
      gameClose = getIntent().getStringExtra("gameClose");
      typeId = getIntent().getStringExtra("typeId");
      typeTitle = getIntent().getStringExtra("typeTitle");
    }

    getSupportActionBar().setTitle(gameTitle + ", " + typeTitle);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // Header date in the default locale; it is for display only, and the time checks build their
    // own strings.
    Date date = Calendar.getInstance().getTime();
    @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("MMM, dd  yyyy", Locale.getDefault());
    String tDate = sdf.format(date);
    tvDate = findViewById(R.id.tv_date);
    tvDate.setText(tDate);

    LinearLayout llOpenDigit = findViewById(R.id.ll_opendigit);
    LinearLayout llClosePana = findViewById(R.id.ll_closepana);
    LinearLayout llOpenPana = findViewById(R.id.ll_openpana);
    LinearLayout llCloseDigit = findViewById(R.id.ll_closedigit);
    LinearLayout llDtTy = findViewById(R.id.ll_dt_ty);
    etPoints = findViewById(R.id.et_points);

    acOpenDigit = findViewById(R.id.ac_opendigit);
    acClosePana = findViewById(R.id.ac_closepana);
    acOpenPana = findViewById(R.id.ac_openPana);
    acCloseDigit = findViewById(R.id.ac_closeDigit);

    // A threshold of 1 opens the suggestion dropdown as soon as one character is typed.
    acOpenDigit.setThreshold(1);
    acClosePana.setThreshold(1);
    acOpenPana.setThreshold(1);
    acCloseDigit.setThreshold(1);

    // Each touch listener queues the soft keyboard for its own field and returns false, so the
    // normal touch handling (focus, cursor, dropdown) still runs.
    acOpenDigit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        showKeyboard(acOpenDigit);
        return false;
      }
    });

    acClosePana.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        showKeyboard(acClosePana);
        return false;
      }
    });

    acOpenPana.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        showKeyboard(acOpenPana);
        return false;
      }
    });

    acCloseDigit.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View view, MotionEvent motionEvent) {
        showKeyboard(acCloseDigit);
        return false;
      }
    });

    llSession = findViewById(R.id.ll_session);
    rbOpen = findViewById(R.id.rb_open);
    rbClose = findViewById(R.id.rb_close);

    btnSubmit = (Button) findViewById(R.id.btn_subm);
    pbarSubmit = (ProgressBar) findViewById(R.id.pbar_subm);

    // Type "17" starts in the open session: open digit and close pana are visible, and the other
    // pair stays hidden until the close radio button is picked. All four lists load so either
    // session can be validated after a switch.
    if (typeId.equalsIgnoreCase("17")) {
      llOpenDigit.setVisibility(View.VISIBLE);
      llClosePana.setVisibility(View.VISIBLE);
      llOpenPana.setVisibility(View.GONE);
      llCloseDigit.setVisibility(View.GONE);

      // The length filters cap digits at 1 character and panas at 3, which matches the length
      // checks in validateBid.
      InputFilter[] filterDigit = new InputFilter[1];
      filterDigit[0] = new InputFilter.LengthFilter(1);

      acOpenDigit.setFilters(filterDigit);
      acCloseDigit.setFilters(filterDigit);

      InputFilter[] filterPana = new InputFilter[1];
      filterPana[0] = new InputFilter.LengthFilter(3);
      acOpenPana.setFilters(filterPana);
      acClosePana.setFilters(filterPana);

      // Digits and panas come from the same endpoint under different query keys: sub_game for
      // digits and type for panas.
      loadOpenDigits("Single%20Digits", acOpenDigit);
      loadCloseDigits("Single%20Digits", acCloseDigit);

      loadOpenPanas("sangam", acOpenPana);
      loadClosePanas("sangam", acClosePana);
    } else if (typeId.equalsIgnoreCase("18")) {
      llOpenDigit.setVisibility(View.GONE);
      llClosePana.setVisibility(View.VISIBLE);
      llOpenPana.setVisibility(View.VISIBLE);
      llCloseDigit.setVisibility(View.GONE);
      session = "";
      llSession.setVisibility(View.GONE);

      InputFilter[] filterPana = new InputFilter[1];
      filterPana[0] = new InputFilter.LengthFilter(3);
      acOpenPana.setFilters(filterPana);
      acClosePana.setFilters(filterPana);

      loadOpenPanas("sangam", acOpenPana);
      loadClosePanas("sangam", acClosePana);
    }

    // The radio buttons uncheck each other by hand and swap which input pair is visible. Only the
    // pair for the current session is checked and sent, and the submit state is evaluated again.
    rbOpen.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        rbOpen.setChecked(true);
        rbClose.setChecked(false);
        llOpenDigit.setVisibility(View.VISIBLE);
        llClosePana.setVisibility(View.VISIBLE);
        llOpenPana.setVisibility(View.GONE);
        llCloseDigit.setVisibility(View.GONE);
        session = "open";
        updateSubmitState();
      }
    });

    rbClose.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        rbOpen.setChecked(false);
        rbClose.setChecked(true);
        llOpenDigit.setVisibility(View.GONE);
        llClosePana.setVisibility(View.GONE);
        llOpenPana.setVisibility(View.VISIBLE);
        llCloseDigit.setVisibility(View.VISIBLE);
        session = "close";
        updateSubmitState();
      }
    });

    // The window is checked again at click time because updateSubmitState runs only at startup, on
    // refresh and on a session change, so the button can still be enabled after the open time has
    // passed.
    btnSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // isAfter is true here while today's open time is still later than now. With gameOpen
        // "10:30:00", a click at 09:15:00 goes on to validation and a click at 10:31:00 shows the
        // closed message.
        if (isAfter(nowDateTime(), todayDate() + " " + gameOpen)) {
          validateBid();
        } else {
          Toast.makeText(SangamBid.this, "Bidding window is closed", Toast.LENGTH_SHORT).show();
        }
      }
    });

    // Refresh checks connectivity again, then repeats the startup work: submit state, wallet,
    // filters and suggestion lists. Several requests may be in flight and each one clears the
    // spinner when it finishes, so the spinner stops at the first to complete.
    swipeRefresh.setOnRefreshListener(
      new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
          if (isConnected) {
            tvInternetNot.setVisibility(View.GONE);
            updateSubmitState();                // refresh submit button state
            fetchWallet(userId);                // update wallet
            if (typeId.equalsIgnoreCase("17")) {
              InputFilter[] filterDigit = new InputFilter[1];
              filterDigit[0] = new InputFilter.LengthFilter(1);

              acOpenDigit.setFilters(filterDigit);
              acCloseDigit.setFilters(filterDigit);

              InputFilter[] filterPana = new InputFilter[1];
              filterPana[0] = new InputFilter.LengthFilter(3);
              acOpenPana.setFilters(filterPana);
              acClosePana.setFilters(filterPana);

              loadOpenDigits("Single%20Digits", acOpenDigit);
              loadCloseDigits("Single%20Digits", acCloseDigit);
            } else if (typeId.equalsIgnoreCase("18")) {
              InputFilter[] filterPana = new InputFilter[1];
              filterPana[0] = new InputFilter.LengthFilter(3);
              acOpenPana.setFilters(filterPana);
              acClosePana.setFilters(filterPana);
            } else {
              swipeRefresh.setRefreshing(false);
              return;
            }
            // Both known types use the two pana lists, so they load after either branch.
            loadOpenPanas("sangam", acOpenPana);
            loadClosePanas("sangam", acClosePana);
          } else {
            tvInternetNot.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
            return;
          }
        }
      }
    );

    // With no network at startup nothing is fetched and the offline notice shows; swipe-to-refresh
    // is the way to try again.
    isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
    if (!isConnected) {
      tvInternetNot.setVisibility(View.VISIBLE);
      swipeRefresh.setRefreshing(false);
    } else {
      tvInternetNot.setVisibility(View.GONE);
      // Posted to the view so it runs after the layout is attached. The menu badge may not exist
      // yet, which updateWalletBadge allows for.
      swipeRefresh.post(new Runnable() {
        @Override
        public void run() {
          updateSubmitState();    // set initial submit button state
          fetchWallet(userId);    // will show/hide badge
        }
      });
    }
  }

  /**
   * Caches the badge view inside the wallet item's custom action view so wallet responses can
   * update it. The fetch may finish before or after the menu is built, so the current value is
   * also applied here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.top_menu2, menu);

    // Grab custom action view and cache references
    MenuItem item = menu.findItem(R.id.wallet);
    View actionView = item.getActionView();
    tvWalletBadge = actionView.findViewById(R.id.wallet_badge);

    // Apply current wallet visibility/value
    updateWalletBadge();

    return true;
  }

  /**
   * Up navigation opens the game-type screen with the game extras (not the type extras) and
   * finishes this screen, the same as onBackPressed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      Intent intent = new Intent(getBaseContext(), GameType1.class);
      intent.putExtra("gameId", gameId);
      intent.putExtra("gameTitle", gameTitle);
      intent.putExtra("gameOpen", gameOpen);
      intent.putExtra("gameClose", gameClose);
      startActivity(intent);
      overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
      finish();
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Date part as "yyyy-MM-dd"; joined with gameOpen it forms a timestamp in the pattern that
   * isAfter parses.
   */
  private String todayDate() {
    return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
  }

  /**
   * Current time in the pattern that isAfter parses. Both strings use the default time zone, so
   * the comparison is in local time.
   */
  private String nowDateTime() {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
  }

  /**
   * Parses both strings as "yyyy-MM-dd HH:mm:ss" and returns true when the second is strictly
   * later than the first. Any parse failure returns false, so an open time without seconds, such
   * as "10:30", makes callers treat bidding as closed.
   */
  public static boolean isAfter(String dateString1, String dateString2) {
    try {
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date date1 = format.parse(dateString1);
      Date date2 = format.parse(dateString2);
      // Equal times are not "after", so at exactly the open second the result is false.
      return date2.after(date1);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Fetches the single digits for the open field, makes a NumberItem from each "number" value and
   * installs a new adapter on the given dropdown. An element without "number" is skipped and the
   * loop continues.
   */
  private void loadOpenDigits(String subGame, AutoCompleteTextView dropDown) {
    openDigits = new ArrayList<>();

    JsonArrayRequest openDigitRequest = new JsonArrayRequest("http://bidding-host.example/api/number_master.php?sub_game=" + subGame,
      new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
          for (int i = 0; i < response.length(); i++) {
            try {
              JSONObject openDigitResponse = response.getJSONObject(i);
              String itemOpenDigit = openDigitResponse.getString("number");
              openDigits.add(new NumberItem(itemOpenDigit));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          // A new adapter per response means a refresh replaces the old suggestions instead of
          // adding to them.
          openDigitAdapter = new DigitAdapter(SangamBid.this, R.layout.custom_row, openDigits);
          dropDown.setAdapter(openDigitAdapter);
          swipeRefresh.setRefreshing(false);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          swipeRefresh.setRefreshing(false);
        }
      }
    );
    // Each attempt may take up to 50 000 ms. retry rethrows the error, so a timeout or failure
    // goes straight to the error listener with no second attempt.
    openDigitRequest.setRetryPolicy(
      new RetryPolicy() {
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
      }
    );
    // Each request gets a queue of its own, and the finished listener stops that queue once the
    // request completes, whether it succeeded or failed.
    RequestQueue queue = Volley.newRequestQueue(this);
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(openDigitRequest);
  }

  /**
   * Returns "find" on the first case-insensitive match and "" otherwise, so callers test isEmpty
   * to mean "not in the list". An empty list, such as one still loading, gives "" for every input.
   */
  private String containsNumber(String text, List<NumberItem> list) {
    String result = "";
    for (NumberItem item : list) {
      if (text.equalsIgnoreCase(item.getNumber())) {
        result = "find";
        break;
      }
    }
    return result;
  }

  /**
   * Works like loadOpenDigits but fills closeDigits, which supplies the close-session digit field.
   */
  private void loadCloseDigits(String subGame, AutoCompleteTextView dropDown) {
    closeDigits = new ArrayList<>();

    JsonArrayRequest closeDigitRequest = new JsonArrayRequest("http://bidding-host.example/api/number_master.php?sub_game=" + subGame,
      new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
          for (int i = 0; i < response.length(); i++) {
            try {
              JSONObject closeDigitResponse = response.getJSONObject(i);
              String itemCloseDigit = closeDigitResponse.getString("number");
              closeDigits.add(new NumberItem(itemCloseDigit));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          closeDigitAdapter = new DigitAdapter(SangamBid.this, R.layout.custom_row, closeDigits);
          dropDown.setAdapter(closeDigitAdapter);
          swipeRefresh.setRefreshing(false);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          swipeRefresh.setRefreshing(false);
        }
      }
    );
    closeDigitRequest.setRetryPolicy(
      new RetryPolicy() {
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
      }
    );
    RequestQueue queue = Volley.newRequestQueue(this);
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(closeDigitRequest);
  }

  /**
   * Pana lists are requested with the type query key and installed on the dropdown once the array
   * is parsed.
   */
  private void loadOpenPanas(String subGame, AutoCompleteTextView dropDown) {
    openPanas = new ArrayList<>();
    Log.e("Dtatata", "::http://bidding-host.example/api/number_master.php?type=" + subGame);

    JsonArrayRequest openPanaRequest = new JsonArrayRequest("http://bidding-host.example/api/number_master.php?type=" + subGame,
      new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
          for (int i = 0; i < response.length(); i++) {
            try {
              JSONObject openPanaResponse = response.getJSONObject(i);
              String itemOpenPana = openPanaResponse.getString("number");
              openPanas.add(new NumberItem(itemOpenPana));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          openPanaAdapter = new DigitAdapter(SangamBid.this, R.layout.custom_row, openPanas);
          dropDown.setAdapter(openPanaAdapter);
          swipeRefresh.setRefreshing(false);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          swipeRefresh.setRefreshing(false);
        }
      }
    );
    openPanaRequest.setRetryPolicy(
      new RetryPolicy() {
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
      }
    );
    RequestQueue queue = Volley.newRequestQueue(this);
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(openPanaRequest);
  }

  /**
   * Works like loadOpenPanas but for the close pana field. Both pana fields are fed from the same
   * "sangam" list, each from its own request and copy.
   */
  private void loadClosePanas(String subGame, AutoCompleteTextView dropDown) {
    closePanas = new ArrayList<>();

    Log.e("closePanaa", "http://bidding-host.example/api/number_master.php?type=" + subGame);

    JsonArrayRequest closePanaRequest = new JsonArrayRequest("http://bidding-host.example/api/number_master.php?type=" + subGame,
      new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
          for (int i = 0; i < response.length(); i++) {
            try {
              JSONObject closePanaResponse = response.getJSONObject(i);
              String itemClosePana = closePanaResponse.getString("number");
              closePanas.add(new NumberItem(itemClosePana));
            } catch (JSONException e) {
              e.printStackTrace();
            }
          }
          closePanaAdapter = new DigitAdapter(SangamBid.this, R.layout.custom_row, closePanas);
          dropDown.setAdapter(closePanaAdapter);
          swipeRefresh.setRefreshing(false);
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          swipeRefresh.setRefreshing(false);
        }
      }
    );
    closePanaRequest.setRetryPolicy(
      new RetryPolicy() {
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
      }
    );
    RequestQueue queue = Volley.newRequestQueue(this);
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(closePanaRequest);
  }

  /**
   * Checks the inputs for the current type and session in a fixed order and stops at the first
   * failure with a toast and focus on that field. The confirmation dialog opens only when every
   * check passes; type "17" with a session other than open or close does nothing.
   */
  private void validateBid() {
    // Getting Values from form
    openDigit = acOpenDigit.getText().toString().trim();                // 0 - 9 (1)
    // Trimming means leading and trailing spaces are ignored, so "  5" is checked as "5".
    closeDigit = acCloseDigit.getText().toString().trim();            // 0 - 9 (1)
    openPana = acOpenPana.getText().toString().trim();                  // 3-Digits
    closePana = acClosePana.getText().toString().trim();                // 3-Digits
    points = etPoints.getText().toString().trim();

    // Price and minimum fall back to 1 and 10 when the organisation settings hold no values.
    SharedPreferences spf = getSharedPreferences("orgDetails", MODE_PRIVATE);
    String pointPrice   = spf.getString("point_price", "1");
    String pointMinimum = spf.getString("point_minimum", "10");

    // unparsable values count as 0
    double pts   = 0.0;
    try { pts    = Double.parseDouble(points); } catch (NumberFormatException e) {}
    double price = 0.0;
    try { price  = Double.parseDouble(pointPrice); } catch (NumberFormatException e) {}
    double min   = 0.0;
    try { min    = Double.parseDouble(pointMinimum); } catch (NumberFormatException e) {}

    // Total points cost = points * per-point price
    double totalCost = pts * price;

    // Wallet balance -> double
    double wallet = 0.0;
    // availAmount is "" before the first wallet response and after a "null" one. The balance then
    // counts as 0, so any bid with a positive cost fails the balance check.
    try {
      wallet = Double.parseDouble(String.valueOf(availAmount));
    } catch (NumberFormatException e) {
      wallet = 0.0;
    }

    if (typeId.equalsIgnoreCase("17")) {
      if (session.equalsIgnoreCase("open")) { // For Open Session
        // Both lookups run first but are only read after the emptiness checks below.
        String openDigitFind = containsNumber(openDigit, openDigits);
        String closePanaFind = containsNumber(closePana, closePanas);

        // Open digit errors return early; the close pana and points checks then run as one chain.
        if (openDigit.isEmpty()) {
          Toast.makeText(this, "Enter Open Digit", Toast.LENGTH_SHORT).show();
          acOpenDigit.setCursorVisible(true);
          acOpenDigit.requestFocus();
          return;
        }

        if (openDigit.length() != 1 || openDigitFind.isEmpty()) {
          Toast.makeText(this, "Invalid Open Digit", Toast.LENGTH_SHORT).show();
          acOpenDigit.setCursorVisible(true);
          acOpenDigit.requestFocus();
          return;
        }

        if (closePana.isEmpty()) {
          Toast.makeText(this, "Enter Close Pana", Toast.LENGTH_SHORT).show();
          acClosePana.setCursorVisible(true);
          acClosePana.requestFocus();
        } else if (closePana.length() != 3) {
          Toast.makeText(this, "Invalid Close Pana", Toast.LENGTH_SHORT).show();
          acClosePana.setCursorVisible(true);
          acClosePana.requestFocus();
        } else if (closePanaFind.isEmpty()) {
          Toast.makeText(this, "Invalid Close Pana", Toast.LENGTH_LONG).show();
          acClosePana.setCursorVisible(true);
          acClosePana.requestFocus();
        } else if (points.isEmpty()) {
          Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
          etPoints.setCursorVisible(true);
          etPoints.requestFocus();
        } else if (pts < min) {
          Toast.makeText(this, "Points should be greater than " + pointMinimum, Toast.LENGTH_SHORT).show();
          etPoints.setCursorVisible(true);
          etPoints.requestFocus();
        } else if (totalCost > wallet) {
          Toast.makeText(this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
        } else {
          showConfirmDialog();
        }
      } else if (session.equalsIgnoreCase("close")) { // For Close Session
        // The close session swaps the pair, checking the open pana against openPanas and the close
        // digit against closeDigits.
        String openPanaFind = containsNumber(openPana, openPanas);
        String closeDigitFind = containsNumber(closeDigit, closeDigits);

        if (openPana.isEmpty()) {
          Toast.makeText(this, "Enter Open Pana", Toast.LENGTH_SHORT).show();
          acOpenPana.setCursorVisible(true);
          acOpenPana.requestFocus();
        } else if (openPana.length() != 3 || openPanaFind.isEmpty()) {
          Toast.makeText(this, "Invalid Open Pana", Toast.LENGTH_SHORT).show();
          acOpenPana.setCursorVisible(true);
          acOpenPana.requestFocus();
        } else if (closeDigit.isEmpty()) {
          Toast.makeText(this, "Enter Close Digit", Toast.LENGTH_SHORT).show();
          acCloseDigit.setCursorVisible(true);
          acCloseDigit.requestFocus();
        } else if (closeDigit.length() != 1 || closeDigitFind.isEmpty()) {
          Toast.makeText(this, "Invalid Close Digit", Toast.LENGTH_SHORT).show();
          acCloseDigit.setCursorVisible(true);
          acCloseDigit.requestFocus();
        } else if (points.isEmpty()) {
          Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
          etPoints.setCursorVisible(true);
          etPoints.requestFocus();
        } else if (pts < min) {
          Toast.makeText(this, "Points should be greater than " + pointMinimum, Toast.LENGTH_SHORT).show();
          etPoints.setCursorVisible(true);
          etPoints.requestFocus();
        } else if (totalCost > wallet) {
          Toast.makeText(this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
        } else {
          showConfirmDialog();
        }
      }
    } else if (typeId.equalsIgnoreCase("18")) {
      // Type "18" checks both panas against their lists, then applies the same points, minimum and
      // balance rules.
      String openPanaFind = containsNumber(openPana, openPanas);
      String closePanaFind = containsNumber(closePana, closePanas);

      if (openPana.isEmpty()) {
        Toast.makeText(this, "Enter Open Pana", Toast.LENGTH_SHORT).show();
        acOpenPana.setCursorVisible(true);
        acOpenPana.requestFocus();
      } else if (openPana.length() != 3 || openPanaFind.isEmpty()) {
        Toast.makeText(this, "Invalid Open Pana", Toast.LENGTH_SHORT).show();
        acOpenPana.setCursorVisible(true);
        acOpenPana.requestFocus();
      } else if (closePana.isEmpty()) {
        Toast.makeText(this, "Enter Close Pana", Toast.LENGTH_SHORT).show();
        acClosePana.setCursorVisible(true);
        acClosePana.requestFocus();
      } else if (closePana.length() != 3 || closePanaFind.isEmpty()) {
        Toast.makeText(this, "Invalid Close Pana", Toast.LENGTH_SHORT).show();
        acClosePana.setCursorVisible(true);
        acClosePana.requestFocus();
      } else if (points.isEmpty()) {
        Toast.makeText(this, "Enter Points", Toast.LENGTH_SHORT).show();
        etPoints.setCursorVisible(true);
        etPoints.requestFocus();
      } else if (pts < min) {
        Toast.makeText(this, "Points should be greater than " + pointMinimum, Toast.LENGTH_SHORT).show();
        etPoints.setCursorVisible(true);
        etPoints.requestFocus();
      }  else if (totalCost > wallet) {
        Toast.makeText(this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
      } else {
        showConfirmDialog();
      }
    }
  }

  /**
   * Shows a summary of the one bid that the back button cannot dismiss: its cost, the balance
   * before and after, and a confirm button that hands off to placeBid. The balance here comes from
   * walletAmount, while validateBid used availAmount.
   */
  private void showConfirmDialog() {
    final Dialog dialog = new Dialog(SangamBid.this);
    dialog.setContentView(R.layout.wallet_alert_1);
    dialog.setCancelable(false);
    TextView tvTitle, tvBids, tvAmount, tvBWallet, tvAWallet;
    Button bttSubmit, bttCancel;

    tvTitle = dialog.findViewById(R.id.tv_title);
    tvBids = dialog.findViewById(R.id.tv_bids);
    tvAmount = dialog.findViewById(R.id.tv_amount);
    tvBWallet = dialog.findViewById(R.id.tv_bwallet);
    tvAWallet = dialog.findViewById(R.id.tv_awallet);

    // Cost is worked out again from the stored points with the same defaults as validateBid, so 20
    // points at price 1 gives 20.0.
    String pointPrice = getSharedPreferences("orgDetails", MODE_PRIVATE).getString("point_price", "1");

    double pts = 0;
    try { pts = Double.parseDouble(points); } catch (NumberFormatException ignored) {}

    double price = 0.0;
    try { price = Double.parseDouble(pointPrice); } catch (NumberFormatException ignored) {}

    double totalCost = pts * price;

    double wallet = 0.0;
    try { wallet = Double.parseDouble(String.valueOf(walletAmount)); } catch (NumberFormatException ignored) {}

    // A balance of 150 and a cost of 20 show 130.0 as the balance after the bid.
    double afterWallet = wallet - totalCost;

    tvTitle.setText(gameTitle + " (" + typeTitle + ")");
    tvBids.setText("1");
    tvAmount.setText("" + formatPoints(totalCost));
    tvBWallet.setText("" + formatPoints(wallet));
    tvAWallet.setText("" + formatPoints(afterWallet));

    bttSubmit = (Button) dialog.findViewById(R.id.btt_submit);
    bttCancel = (Button) dialog.findViewById(R.id.btt_cancel);

    // The dialog closes before the request starts; placeBid works on the main screen's submit
    // button and progress bar, not on the dialog's.
    bttSubmit.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
        placeBid(btnSubmit, pbarSubmit);
      }
    });

    bttCancel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        dialog.dismiss();
      }
    });

    dialog.show();
    // Makes the dialog window background transparent so only the layout's own background shows.
    dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
  }

  /**
   * Hides the badge for a zero balance and otherwise shows the balance as a whole number.
   * Visibility is changed only when it differs from the current state.
   */
  private void updateWalletBadge() {
    if (tvWalletBadge == null) return; // views not ready yet
    if (walletAmount == 0) {
      if (tvWalletBadge.getVisibility() != View.GONE) {
        tvWalletBadge.setVisibility(View.GONE);
      }
    } else {
      String val = formatWallet(walletAmount);
      tvWalletBadge.setText(val);
      if (tvWalletBadge.getVisibility() != View.VISIBLE) {
        tvWalletBadge.setVisibility(View.VISIBLE);
      }
    }
  }

  /**
   * Enables submit while today's open time is still later than now, and otherwise disables it with
   * the "Bidding Closed" label; isAfter holds the parse rules.
   */
  private void updateSubmitState() {
    String gTimeFull = todayDate() + " " + gameOpen;
    boolean biddingOpen = isAfter(nowDateTime(), gTimeFull);
    if (!biddingOpen) {
      btnSubmit.setEnabled(false);
      btnSubmit.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
      btnSubmit.setText("Bidding Closed");
    } else {
      btnSubmit.setEnabled(true);
      btnSubmit.setText("Submit");
      btnSubmit.setBackground(getResources().getDrawable(R.drawable.bttn_back));
    }
  }

  /**
   * POSTs the user id as a wallet query and stores the returned avail_amount. updateWalletBadge
   * runs after any reply that parses as JSON, whether or not it holds that key.
   */
  private void fetchWallet(final String userId) {
    Request<String> stringRequest = new StringRequest(
      Request.Method.POST, "http://bidding-host.example/api/check_avail_amount.php",
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          Log.e("AvlMResponse", response);
          try {
            JSONObject jObj = new JSONObject(response);
            // This request clears the spinner only when the key is present or the request fails. A
            // JSON reply without the key, or a reply that is not JSON, leaves the spinner state
            // unchanged.
            if (jObj.has("avail_amount")) {
              availAmount = jObj.getString("avail_amount");
              if (availAmount == null || availAmount.equalsIgnoreCase("null")) {
                availAmount = "";
              }
              // A balance that does not parse, including "", keeps walletAmount at its previous
              // value while availAmount already holds the new text.
              try {
                walletAmount = Double.parseDouble(availAmount);
              } catch (NumberFormatException nfe) {
              }
              swipeRefresh.setRefreshing(false);
            }
            updateWalletBadge();
          } catch (JSONException e) {
            e.printStackTrace();
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          swipeRefresh.setRefreshing(false);
        }
      }
    ) {
      // Volley sends these as form-encoded fields in the POST body.
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "wallet");
        params.put("user_id", userId);
        return params;
      }
    };
    // Each attempt may take up to 5 000 000 ms, again with no retry because retry rethrows.
    stringRequest.setRetryPolicy(
      new RetryPolicy() {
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
      }
    );
    // This queue is built on the base context, while the loaders pass the activity.
    RequestQueue queue = Volley.newRequestQueue(getBaseContext());
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(stringRequest);
  }

  /**
   * Swaps the button for the progress bar, POSTs the bid fields captured by validateBid as form
   * parameters, then restores the button and refetches the wallet whether the server accepted or
   * rejected the bid or the request failed.
   */
  private void placeBid(final Button button, final ProgressBar progressBar) {
    button.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);

    Uri.Builder builder = Uri.parse("http://bidding-host.example/api/game.php").buildUpon();
    builder.appendQueryParameter("type", "start");
    builder.appendQueryParameter("u_id", userId);
    builder.appendQueryParameter("g_id", gameId);
    builder.appendQueryParameter("from_time", gameOpen);
    builder.appendQueryParameter("to_time", gameClose);
    builder.appendQueryParameter("game_name", gameTitle);
    builder.appendQueryParameter("sub_game", typeTitle);
    builder.appendQueryParameter("total_amt", typeTitle);
    if (typeId.equalsIgnoreCase("17")) {
      if (session.equalsIgnoreCase("open")) {
        builder.appendQueryParameter("digits", openDigit);
        builder.appendQueryParameter("digits2", closePana);
      } else if (session.equalsIgnoreCase("close")) {
        builder.appendQueryParameter("digits", openPana);
        builder.appendQueryParameter("digits2", closeDigit);
      }
    } else if (typeId.equalsIgnoreCase("18")) {
      builder.appendQueryParameter("digits", openPana);
      builder.appendQueryParameter("digits2", closePana);
    }
    builder.appendQueryParameter("points", points);
    builder.appendQueryParameter("session", session);

    Request<String> stringRequest = new StringRequest(
      Request.Method.POST, "http://bidding-host.example/api/game.php",
      new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
          StaticJsonParser staticJsonParser = new StaticJsonParser(response);
          JSONObject resp = staticJsonParser.parse();
          try {
            // The button comes back before any reply field is read, so a reply missing "error" or
            // "msg" still restores it and then refetches the wallet in the catch.
            button.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            // The error field is compared as the string "false"; any other value counts as a
            // rejection, and the server's msg is shown either way.
            if (resp.getString("error").equals("false")) {
              Toast.makeText(SangamBid.this, resp.getString("msg"), Toast.LENGTH_SHORT).show();
              // On success the same intent is started again, which opens a new copy of this screen
              // with the same game and type extras; this instance is not finished.
              startActivity(getIntent());
            } else {
              Toast.makeText(SangamBid.this, resp.getString("msg"), Toast.LENGTH_SHORT).show();
            }
            fetchWallet(userId);
          } catch (JSONException e) {
            fetchWallet(userId);
          }
        }
      },
      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          button.setVisibility(View.VISIBLE);
          progressBar.setVisibility(View.GONE);
          fetchWallet(userId);
        }
      }
      ) {
      @Override
      protected Map<String, String> getParams() {
        Map<String, String> params = new HashMap<>();
        params.put("type", "start");
        params.put("u_id", userId);
        params.put("g_id", gameId);
        params.put("from_time", gameOpen);
        params.put("to_time", gameClose);
        params.put("game_name", gameTitle);
        params.put("sub_game", typeTitle);
        // The digit pair depends on type and session. Type "17" open sends the open digit and the
        // close pana (e.g. digits "5", digits2 "123"), close sends the open pana then the close
        // digit, and type "18" sends both panas.
        if (typeId.equalsIgnoreCase("17")) {
          if (session.equalsIgnoreCase("open")) {
            params.put("digits", openDigit);
            params.put("digits2", closePana);
          } else if (session.equalsIgnoreCase("close")) {
            params.put("digits", openPana);
            params.put("digits2", closeDigit);
          }
        } else if (typeId.equalsIgnoreCase("18")) {
          params.put("digits", openPana);
          params.put("digits2", closePana);
        }
        // session is sent as "open", "close", or "" for type "18".
        params.put("points", points);
        params.put("session", session);
        return params;
      }
    };
    stringRequest.setRetryPolicy(
      new RetryPolicy() {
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
      }
    );
    RequestQueue queue = Volley.newRequestQueue(SangamBid.this);
    queue.addRequestFinishedListener(finished -> queue.stop());
    queue.add(stringRequest);
  }

  /**
   * Only enabled, focusable fields get the keyboard. The request is posted so it runs after the
   * current touch event has been handled.
   */
  private void showKeyboard(final EditText field) {
    if (field.isEnabled() && field.isFocusable()) {
      field.post(new Runnable() {
        public void run() {
          InputMethodManager keyboard = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
          keyboard.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
        }
      });
    }
  }

  /**
   * One decimal place with US symbols, so the dot is the decimal separator in any locale: 20 gives
   * "20.0", and 37.25 gives "37.2" under the format's default half-even rounding.
   */
  public String formatPoints(double value) {
    try {
      DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
      DecimalFormat df = new DecimalFormat("##0.0", symbols);
      return df.format(value);
    } catch (NumberFormatException e) {
      // Fallback: if something weird happens, return the raw value
      return String.valueOf(value);
    }
  }

  /**
   * Drops the fraction (1234567.89 becomes 1234567) and groups the integer part. DecimalFormat
   * uses the interval after the last separator in the pattern, so groups are of three,
   * "1,234,567", with the default locale's separator.
   */
  public static String formatWallet(Number value) {
    long wholeAmount = value.longValue();
    return new DecimalFormat("#,##,###").format(wholeAmount);
  }

  /**
   * Back goes to the game-type screen with the game extras and finishes this screen, with the same
   * slide animation as Up navigation.
   */
  @Override
  public void onBackPressed() {
    Intent intent = new Intent(getBaseContext(), GameType1.class);
    intent.putExtra("gameId", gameId);
    intent.putExtra("gameTitle", gameTitle);
    intent.putExtra("gameOpen", gameOpen);
    intent.putExtra("gameClose", gameClose);
    startActivity(intent);
    overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    finish();
  }
}
