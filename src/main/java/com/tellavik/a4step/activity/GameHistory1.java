/*
 * Shows a user's bids for one game on a chosen date, plus the user's wallet balance as a compact
 * badge. onCreate reads the game id and title from the intent, the user id from shared
 * preferences, and shows today's date; if online, it posts a first wallet fetch and result load.
 * Swiping, or picking a new date, loads again. loadResults swaps in a new results list and
 * adapter, fills it from the server's JSON array while normalising sessions, declare flags and
 * missing totals, and reverses it for display. fetchWalletAmount stores the parsed balance in
 * walletAmount and calls updateWalletBadge, which formats it through formatCompact.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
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

import app.history.game.GameItem;
import app.history.game.HistoryGameOneAdapter;
import app.network.json.NetworkUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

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

public class GameHistory1 extends AppCompatActivity {
    /**
     * Last connectivity result from onCreate or a swipe; it gates whether the no-internet view is
     * shown.
     */
    boolean hasConnection;
    TextView noInternetView;
    TextView countView;
    TextView dateView, walletBadge;
    RecyclerView recyclerView;
    /**
     * The list currently bound to the adapter. Every loadResults call replaces it, and responses
     * compare their own list against it to tell whether they are still current.
     */
    List<GameItem> results = new ArrayList<>();
    HistoryGameOneAdapter resultAdapter;
    RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    /**
     * gameId and gameTitle come from the intent; availAmountText holds the last wallet text from
     * the server after "null" was blanked.
     */
    String gameId = "", gameTitle = "", availAmountText = "";
    /**
     * Last parsed wallet balance. Zero hides the badge.
     */
    double walletAmount = 0.00;
    /**
     * Read from shared preferences in onCreate, with an empty string when absent, and used by
     * every request.
     */
    String userId;

    private void loadResults(String userId, String date, String gameId) {
        // items keeps this call's list. A later call reassigns results, so the identity check in
        // onResponse sees the mismatch and discards this older response.
        final List<GameItem> items = results = new ArrayList<>();
        countView.setText("Result (0)");
        // The count and an empty adapter are reset before the request, so the screen does not show
        // the previous date's rows while loading.
        resultAdapter = new HistoryGameOneAdapter(this, results);
        recyclerView.setAdapter(resultAdapter);

        String url = "http://bidserver.example/api/game.php?type=view&u_id="+userId + "&date="+ date+"&g_id=" + gameId;
        Log.e("Dattata", ":"+url);
        Request<JSONArray> jsonRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                // the answer to an earlier date or refresh is dropped
                if (items != results) return;
                String id, fromTime, toTime, gameName, subGame, session, digits, points, pricePerPoint, totalAmount, winAmount, openDeclare, closeDeclare;
                // Per-element try: a missing key throws JSONException and drops only that element.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);

                        id = jsonObject.getString("id");
                        fromTime = jsonObject.getString("from_time");
                        toTime = jsonObject.getString("to_time");
                        gameName = jsonObject.getString("game_name");
                        subGame = jsonObject.getString("sub_game");
                        session = jsonObject.getString("session");
                        // "Double Pana" is shown with no session label, and "open" or "close" in
                        // any case become "Open" or "Close". Any other session text is kept as is.
                        if (session.equalsIgnoreCase("Double Pana")) {
                            session = "";
                        }
                        if (session.equalsIgnoreCase("open")) {
                            session = "Open";
                        }
                        if (session.equalsIgnoreCase("close")) {
                            session = "Close";
                        }
                        digits = jsonObject.getString("digits_view");
                        points = jsonObject.getString("points");
                        pricePerPoint = jsonObject.getString("point_per_price");
                        totalAmount = jsonObject.getString("total_amt");
                        winAmount = jsonObject.getString("Winamt");
                        if (winAmount == null || winAmount.equalsIgnoreCase("null")) {
                            winAmount = "0";
                        }
                        openDeclare = jsonObject.getString("declare");
                        closeDeclare = jsonObject.getString("declare1");
                        // The declare flags default to "0" when the server sends null.
                        if (openDeclare == null || openDeclare.equalsIgnoreCase("null")) {
                            openDeclare = "0";
                        }
                        if (closeDeclare == null || closeDeclare.equalsIgnoreCase("null")) {
                            closeDeclare = "0";
                        }
                        Log.e("Daddddddd", ":1:" + openDeclare);
                        Log.e("Daddddddd", ":2:" + closeDeclare);
                        // Open sessions depend on the first declare flag, close sessions on the second, others on both
                        String declared = (session.equalsIgnoreCase("open") ? openDeclare.equalsIgnoreCase("1")
                                : session.equalsIgnoreCase("close") ? closeDeclare.equalsIgnoreCase("1")
                                : openDeclare.equalsIgnoreCase("1") && closeDeclare.equalsIgnoreCase("1")) ? "1" : "0";
                        // If the total is missing, "0", or to_time is empty, it is recomputed as
                        // points times point_per_price. A value that does not parse counts as 0.
                        // For example, points "10" and price "9.5" give "95.0", in Java's default
                        // double text.
                        if (totalAmount == null || totalAmount.equalsIgnoreCase("null") ||
                                totalAmount.equalsIgnoreCase("0") || toTime.isEmpty()) {
                            double pointsValue = 0, priceValue = 0;
                            try {
                                pointsValue = Double.parseDouble(points);
                            } catch (NumberFormatException ignored) {}
                            try {
                                priceValue = Double.parseDouble(pricePerPoint);
                            } catch (NumberFormatException ignored) {}
                            totalAmount = (priceValue * pointsValue) + "";
                        }
                        results.add(new GameItem(id, fromTime, toTime, gameName, subGame, session, digits, points,
                                pricePerPoint, totalAmount, winAmount, declared));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reverses the server order, so the element that came last appears first.
                Collections.reverse(results);

                countView.setText("Result ("+results.size()+")");
                resultAdapter = new HistoryGameOneAdapter(GameHistory1.this, results);
                recyclerView.setAdapter(resultAdapter);
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error only the spinner stops. The cleared list and "Result (0)" set before
                // the request remain.
                refreshLayout.setRefreshing(false);
            }
        });
        // Timeout of 50000 ms. retry rethrows, so the request is never repeated.
        jsonRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        // A queue is created per request and stopped by its finished listener once that request is
        // done.
        RequestQueue queue = Volley.newRequestQueue(GameHistory1.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonRequest);
    }

    /**
     * Picks a suffix from the number of decimal digits: floor(log10) gives the magnitude, and
     * magnitude / 3 indexes the suffix. For 15300, log10 ≈ 4.18, so the magnitude is 4, the
     * divider is 1, and the result is "15.30k". Below 1000 the else branch gives grouped
     * two-decimal text, such as "999.00".
     */
    public static String formatCompact(Number value) {
        char[] suffix = {' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        // longValue drops the fraction, so 1234.56 is formatted as 1234 and gives "1.23k". For 0,
        // log10 is -Infinity, which casts to Integer.MIN_VALUE. For a negative number it is NaN,
        // which casts to 0. Both fall into the else branch.
        long numValue = value.longValue();
        int  magnitude = (int) Math.floor(Math.log10(numValue));
        int divider = magnitude / 3;
        // The divider is at least 1 here, so the blank at index 0 is never appended. The bound
        // keeps the index below 7.
        if (magnitude >= 3 && divider < suffix.length) {
            DecimalFormat df = new DecimalFormat("#0.00");
            return df.format(numValue / Math.pow(10, divider * 3)) + suffix[divider];
        } else{
            return new DecimalFormat("#,##0.00").format(numValue);
        }
    }

    /**
     * Zero hides the badge; any other amount sets the compact text and shows it. Each early return
     * skips a visibility change that is already in place.
     */
    private void updateWalletBadge() {
        if (walletBadge != null) {
            if (walletAmount == 0) {
                if (walletBadge.getVisibility() == View.GONE) {
                    return;
                }
                walletBadge.setVisibility(View.GONE);
            } else{
                walletBadge.setText(formatCompact(walletAmount));
                if (walletBadge.getVisibility() == View.VISIBLE) {
                    return;
                }
                walletBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sends a form POST with type=wallet and user_id. A response without "avail_amount" changes
     * nothing.
     */
    private void fetchWalletAmount(final String userId) {
        Request<String> stringRequest = new StringRequest(Request.Method.POST,
                "http://bidserver.example/api/check_avail_amount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("AvlMResponse", response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("avail_amount")) {
                        availAmountText = jsonObject.getString("avail_amount");
                        if (availAmountText == null) {
                            availAmountText = "";
                        } else if (availAmountText.equalsIgnoreCase("null")) {
                            availAmountText = "";
                        }
                        // Empty or non-numeric text makes parseDouble throw. walletAmount then
                        // keeps its previous value, but the badge is still refreshed from it.
                        try {
                            walletAmount = Double.parseDouble(availAmountText);
                        } catch (NumberFormatException ex) {
                            // ignore
                        }
                        Log.e("Dttatta", ":1:" + walletAmount);
                        Log.e("Dttatta", ":1:" + availAmountText);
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
        }){
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("type", "wallet");
                params.put("user_id", userId);
                return params;
            }
        };
        // Timeout of 5000000 ms. Like the other policies, retry rethrows, so no retry is
        // attempted.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }
        });
        // A per-request queue, stopped once this request finishes.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    @SuppressLint("SimpleDateFormat")
    public void showDatePicker(final TextView textView) {
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(GameHistory1.this,
                AlertDialog.THEME_DEVICE_DEFAULT_DARK, new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // DatePicker months are zero-based, hence the +1. Day and month are zero-padded to
                // match the yyyy-MM-dd format used in onCreate, so day 5 of month index 2 becomes
                // "-03-05".
                String d_str = (day < 10 ? "0"+day : day+"");
                month = (month+1);
                String m_str = (month < 10 ? "0"+month : month+"");
                String y_str = year+"";
                String date_str = y_str + "-" + m_str + "-" + d_str;
                textView.setText(date_str);

                // Choosing a date reloads results at once. The wallet is not fetched again here.
                loadResults(userId, textView.getText().toString().trim(), gameId);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back finishes this screen and opens BidHistory1 in its place.
        finish();
        startActivity(new Intent(getBaseContext(), BidHistory1.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_history);

        // Extras are read only when present; otherwise the empty defaults stay and the request
        // goes out with an empty g_id.
        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
        }
        getSupportActionBar().setTitle(gameTitle+" Bid Hisory");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SharedPreferences sharedPreferences = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = sharedPreferences.getString("uId", "");

        noInternetView = findViewById(R.id.internet_not);

        countView = findViewById(R.id.tv_count);

        refreshLayout = findViewById(R.id.sl_data);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // Today's date in the device's default time zone, in the same format the picker writes. It
        // is also the fallback date whenever the text view is blank.
        String currentDate = new SimpleDateFormat("yyyy-MM-dd").
                format(new Date());
        dateView = findViewById(R.id.tv_date);
        dateView.setText(currentDate);
        dateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDatePicker(dateView);
            }
        });

        walletBadge = findViewById(R.id.wallet_badge);
        walletBadge.setText("");

        recyclerView = findViewById(R.id.rv_list);
        layoutManager = new GridLayoutManager(GameHistory1.this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        // A swipe re-checks connectivity and toggles the no-internet view. When online, it reloads
        // the results for the shown date and the wallet together.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hasConnection = NetworkUtils.isNetworkAvailable(GameHistory1.this.getBaseContext());
                if (!hasConnection) {
                    noInternetView.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                    return;
                } else{
                    noInternetView.setVisibility(View.GONE);
                }

                if(dateView.getText().toString().trim().isEmpty()) {
                    loadResults(userId, currentDate, gameId);
                } else{
                    loadResults(userId, dateView.getText().toString().trim() , gameId);
                }

                fetchWalletAmount(userId);
            }
        });

        // When offline, onCreate stops before posting the first load. The swipe listener above is
        // already in place for a later retry.
        hasConnection = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!hasConnection) {
            noInternetView.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            return;
        } else{
            noInternetView.setVisibility(View.GONE);
        }
        // Posted so it runs once the layout is attached, which lets the spinner show. The wallet
        // is requested before the results, but each uses its own queue, so their responses may
        // arrive in either order.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                fetchWalletAmount(userId);
                if(dateView.getText().toString().trim().isEmpty()) {
                    loadResults(userId, currentDate, gameId);
                } else{
                    loadResults(userId, dateView.getText().toString().trim(), gameId);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // The up arrow does the same as back. The superclass call still follows.
        if(id == android.R.id.home) {
            finish();
            startActivity(new Intent(getBaseContext(), BidHistory1.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
