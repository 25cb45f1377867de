/*
 * Shows one user's bids for one game on one chosen day as a list, with a badge for the wallet
 * balance. onCreate reads the game id and title from the launching intent and the user id from
 * shared preferences. When a network is found, it loads the wallet and today's history.
 * Pull-to-refresh reloads both, while picking a date in the dialog reloads only the history. Each
 * loadHistory call swaps in a new historyItems list, and a response fills only the list it was
 * started with. Back and the up button both finish and open BidHistory3.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import app.history.game.GameItem;
import app.history.game.HistoryGameThreeAdapter;
import app.network.json.NetworkUtils;

import com.tellavik.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameHistory3 extends AppCompatActivity {
    /**
     * Rebuilt on each load and on each response, always over the current historyItems.
     */
    HistoryGameThreeAdapter adapter;
    /**
     * Replaced, not cleared, by every loadHistory call. A response compares its own list with this
     * field to tell whether it is still the newest request.
     */
    List<GameItem> historyItems = new ArrayList<>();
    /**
     * Stay empty unless the launching intent has extras. gameId goes into each history URL and
     * gameTitle into the action bar title.
     */
    String gameId = "", gameTitle = "";
    TextView dateView, noInternetView, resultCountView;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Read once in onCreate from the "teraSession" preferences under "uId", with "" when absent.
     * It is sent with both the wallet and the history requests.
     */
    String userId;
    boolean isOnline;

    /**
     * Last raw avail_amount text from the server, set to "" when the server sends the text null.
     */
    String availAmount = "";
    /**
     * Parsed from availAmount. A value that does not parse leaves the previous number in place,
     * and 0 hides the badge.
     */
    double walletAmount = 0.0;
    TextView walletBadge;

    // Abbreviates amounts of a thousand and more with a k/M/B/T/P/E suffix
    public static String formatAmount(Number value) {
        // The index into this array is the number of thousands groups: 0 is the blank, 1 is k, and
        // so on up to 6 for E.
        char[] suffix = {' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        // Fractions are dropped before anything else, so 999.99 formats as "999.00" and 1234.56 is
        // treated as 1234.
        long number = value.longValue();
        double num = number;
        // Gives the number of digits minus one. For 0, log10 gives negative infinity and the cast
        // gives the most negative int. For a negative amount it gives NaN and the cast gives 0.
        // Both cases therefore fall into the first branch.
        int magnitude = (int) Math.floor(Math.log10(num));
        int divideBy3 = magnitude / 3;
        // Below 1000 the whole number is shown with grouping and two decimals, e.g. 250 gives
        // "250.00".
        if (magnitude < 3) {
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
            return decimalFormat.format(number);
        } else if (divideBy3 >= suffix.length) {
            DecimalFormat decimalFormat = new DecimalFormat("#,##0.00");
            return decimalFormat.format(number);
        } else {
            DecimalFormat adjustedNum = new DecimalFormat("#0.00");
            // Scales down by 1000 to the power of the group count. For example, 1234 has magnitude
            // 3 and group 1, and 1234 / 1000 = 1.234 is shown as "1.23k". 2500000 has group 2 and
            // gives "2.50M".
            return adjustedNum.format(num / Math.pow(10, divideBy3 * 3)) + suffix[divideBy3];
        }
    }

    /**
     * Does nothing until onCreate has found the badge view. After that, it hides the badge for a
     * zero balance and shows the abbreviated amount for any other value, changing visibility only
     * when it differs.
     */
    private void updateWalletBadge() {
        if (walletBadge == null) return;
        if (walletAmount == 0) {
            if (walletBadge.getVisibility() != View.GONE) {
                walletBadge.setVisibility(View.GONE);
            }
        } else {
            walletBadge.setText(formatAmount(walletAmount));
            if (walletBadge.getVisibility() != View.VISIBLE) {
                walletBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts the user id to the wallet endpoint. When the JSON reply has avail_amount, it stores
     * the value and refreshes the badge. Errors, replies without the key and malformed JSON leave
     * the badge as it is.
     */
    private void fetchWallet(String userId) {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://api.example/api/check_avail_amount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Runs on the main thread, where Volley delivers replies, so the badge view can be
                // changed directly from here.
                Log.e("AvlMResponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);

                    if (jsonObject.has("avail_amount")) {
                        availAmount = jsonObject.getString("avail_amount");

                        // The text "null" is turned into "" so it is treated like any other value
                        // that fails to parse below.
                        if (availAmount == null || availAmount.equalsIgnoreCase("null")) {
                            availAmount = "";
                        }
                        // An empty or non-numeric value throws and is ignored, so walletAmount
                        // keeps whatever it held before, which is 0 on the first load.
                        try {
                            walletAmount = Double.parseDouble(availAmount);
                        } catch (NumberFormatException e) {
                        }
                        Log.e("Dttatta", ":1:" + walletAmount);
                        Log.e("Dttatta", ":1:" + availAmount);
                        updateWalletBadge();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Network errors are ignored, and the badge keeps its last state.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sent as form fields in the POST body.
                Map<String, String> params = new HashMap<String, String>();
                params.put("type", "wallet");
                params.put("user_id", userId);
                return params;
            }
        };
        // retry rethrows the error, so the request fails on its first error and is never resent.
        // The timeout handed to Volley is 5,000,000 ms.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });

        // Each call builds its own queue. The finished listener stops it once this single request
        // completes, so queues do not keep running after use.
        RequestQueue requestQueue = Volley.newRequestQueue(getBaseContext());
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(stringRequest);
    }

    /**
     * Asks for the chosen day's bids for this game and user; the reply fills the list, is reversed
     * and gets a new adapter. The date is expected as yyyy-MM-dd, which is how both onCreate and
     * the date picker produce it.
     */
    private void loadHistory(String userId, String date, String gameId) {
        // The local and the field point to the same new list. A later call replaces the field, and
        // that is what marks this call's response as stale.
        final List<GameItem> items = historyItems = new ArrayList<>();
        resultCountView.setText("Result (0)");
        // The empty adapter removes the previous day's rows at once while the request runs.
        adapter = new HistoryGameThreeAdapter(GameHistory3.this, historyItems);
        recyclerView.setAdapter(adapter);

        // The date, game id and user id are appended to the query string as they are.
        String historyUrl = "http://api.example/api/roulette_gaming.php" + "?type=view&date=" + date + "&g_id=" + gameId + "&u_id=" + userId;
        Log.e("Dattata", ":" + historyUrl);
        JsonArrayRequest arrayRequest = new JsonArrayRequest(historyUrl, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray jsonArray) {
                // the answer to an earlier date or refresh is dropped
                if (items != historyItems) return;
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A missing key makes getString throw. The catch below then skips just
                        // that row and goes on with the next.
                        JSONObject object = jsonArray.getJSONObject(i);
                        String id = object.getString("id");
                        String fromTime = object.getString("from_time");
                        String toTime = object.getString("to_time");
                        String gameName = object.getString("game_name");
                        String gameType = object.getString("sub_game");
                        String gameDigit = object.getString("digits_view");
                        String gamePoint = object.getString("points");
                        String pricePerPoint = object.getString("point_per_price");
                        String totalPoints = object.getString("total_amt");
                        // When the server gives no usable total, or the row has an empty to_time,
                        // the total is worked out as points times price per point. For example,
                        // points "10" and point_per_price "2" give "20.0". A value that does not
                        // parse counts as 0, so the total becomes "0.0".
                        if (totalPoints == null || totalPoints.equalsIgnoreCase("null") || totalPoints.equalsIgnoreCase("0") || toTime.isEmpty()) {
                            double pointsValue = 0.0, priceValue = 0.0;
                            try {
                                pointsValue = Double.parseDouble(gamePoint);
                            } catch (NumberFormatException e) {
                            }
                            try {
                                priceValue = Double.parseDouble(pricePerPoint);
                            } catch (NumberFormatException e) {
                            }
                            totalPoints = "" + (priceValue * pointsValue);
                        }
                        String winAmount = object.getString("Winamt");
                        // A null win amount is shown as "0".
                        if (winAmount == null || winAmount.equalsIgnoreCase("null")) {
                            winAmount = "0";
                        }

                        String declare = object.getString("declare");
                        if (declare == null || declare.equalsIgnoreCase("null")) {
                            declare = "0";
                        }
                        // Any declare value other than "1" becomes "0", so the adapter only ever
                        // receives those two.
                        if (declare.equalsIgnoreCase("1"))
                            declare = "1";
                        else declare = "0";


                        historyItems.add(new GameItem(id, fromTime, toTime, gameName, gameType, "", gameDigit, gamePoint, pricePerPoint, totalPoints, winAmount, declare));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Rows are shown in the reverse of the order the server sent them.
                Collections.reverse(historyItems);
                resultCountView.setText("Result (" + historyItems.size() + ")");
                // A new adapter is set on the filled list instead of notifying the empty one set
                // before the request.
                adapter = new HistoryGameThreeAdapter(GameHistory3.this, historyItems);
                recyclerView.setAdapter(adapter);
                // Stops the spinner started by onCreate or by the pull gesture.
                swipeRefresh.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list stays empty and "Result (0)" stays shown; only the spinner
                // is stopped.
                swipeRefresh.setRefreshing(false);
            }
        });

        // Same policy as the wallet request: it fails on the first error with no retry, here with
        // a 50,000 ms timeout.
        arrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A queue per call that stops itself after its one request, as in fetchWallet.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(arrayRequest);
    }

    @SuppressLint("SimpleDateFormat")
    public void showDatePicker(final TextView date) {
        // calender class's instance and get current date , month and year from calender
        final Calendar c = Calendar.getInstance();
        int mYear = c.get(Calendar.YEAR); // current year
        int mMonth = c.get(Calendar.MONTH); // current month
        int mDay = c.get(Calendar.DAY_OF_MONTH); // current day

        // date picker dialog
        DatePickerDialog datePickerDialog = new DatePickerDialog(GameHistory3.this, DatePickerDialog.THEME_HOLO_DARK,
                new DatePickerDialog.OnDateSetListener() {
                    @SuppressLint("SimpleDateFormat")
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        // set day of month , month and year value in the text view
                        int monthnumber = monthOfYear + 1;
                        String monthnow = "" + monthnumber;
                        String dayofnow = "" + dayOfMonth;

                        // Zero padding keeps the yyyy-MM-dd form that onCreate uses for today. For
                        // example, month index 2 and day 5 become "03" and "05".
                        if (dayOfMonth < 10) {
                            dayofnow = "0" + dayOfMonth;
                        }

                        if (monthnumber < 10) {
                            monthnow = "0" + monthnumber;
                        }
                        String startDateValue = year + "-" + monthnow + "-" + dayofnow;

                        date.setText(startDateValue);
                        // Reloads only the history; the wallet badge is not fetched again here.
                        loadHistory(userId, date.getText().toString().trim(), gameId);
                    }
                }, mYear, mMonth, mDay);
        datePickerDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen and opens BidHistory3 with a slide from the left, instead of
        // returning through the back stack.
        finish();
        Intent intent = new Intent(GameHistory3.this, BidHistory3.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_history);

        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
        }
        // A blank gameTitle leaves only the fixed suffix in the title.
        getSupportActionBar().setTitle(gameTitle + " Bid Hisory");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        SharedPreferences sharedPreferences = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("uId", "");

        noInternetView = findViewById(R.id.internet_not);
        resultCountView = findViewById(R.id.tv_count);

        swipeRefresh = findViewById(R.id.sl_data);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // Same pattern the picker produces, so today's date and a picked date give URLs of the
        // same form.
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sf.format(new Date());

        dateView = findViewById(R.id.tv_date);
        dateView.setText(currentDate);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker(dateView);
            }
        });

        walletBadge = findViewById(R.id.wallet_badge);
        // Starts blank; updateWalletBadge sets the text and visibility once the wallet reply
        // arrives.
        walletBadge.setText("");

        recyclerView = findViewById(R.id.rv_list);
        // A single-column grid, which lays the rows out as one vertical list.
        layoutManager = new GridLayoutManager(this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // The network is checked again on each pull. When offline, the notice is shown and
                // the spinner is stopped at once, with no request sent.
                isOnline = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!isOnline) {
                    noInternetView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                } else {
                    noInternetView.setVisibility(View.GONE);
                    // The date view is filled in onCreate, so the currentDate fallback only
                    // applies if the view's text has been emptied later.
                    if (dateView.getText().toString().trim().isEmpty())
                        loadHistory(userId, currentDate, gameId);
                    else
                        loadHistory(userId, dateView.getText().toString().trim(), gameId);

                    fetchWallet(userId);
                }
            }
        });
        isOnline = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!isOnline) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
            // Posted so the spinner is shown once the view is laid out. setRefreshing(true) does
            // not call onRefresh, so the wallet and history loads are started directly here.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    fetchWallet(userId);
                    if (dateView.getText().toString().trim().isEmpty())
                        loadHistory(userId, currentDate, gameId);
                    else
                        loadHistory(userId, dateView.getText().toString().trim(), gameId);
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does the same as back; the call to super still runs afterwards for every
        // item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            Intent intent = new Intent(GameHistory3.this, BidHistory3.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
