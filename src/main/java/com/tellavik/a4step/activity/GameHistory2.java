/*
 * Shows one game's bid history for a chosen day, together with the user's wallet balance. onCreate
 * reads the game and market from the launching intent and the user id from shared preferences.
 * When a network is available, it loads the balance and the history for the date in the date
 * label, which starts as today. Picking a date in the dialog reloads the history, and pulling to
 * refresh reloads both the history and the balance. Each history load replaces historyItems and
 * the adapter, and the Volley callbacks update the count label, wallet badge and spinner. Back and
 * the home arrow both return to BidHistory2 for the same market.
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

import app.network.json.NetworkUtils;
import app.history.game.GameItem;
import app.history.game.HistoryGameTwoAdapter;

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
import java.text.ParseException;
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

public class GameHistory2 extends AppCompatActivity {

    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    HistoryGameTwoAdapter adapter;
    /**
     * The current history list, shared with the adapter; each load replaces it rather than
     * clearing it, so a pending response can tell that it is stale.
     */
    List<GameItem> historyItems = new ArrayList<>();
    /**
     * gameId, gameTitle, marketKey and marketTitle come from intent extras and stay empty if the
     * intent has none; userId is set in onCreate.
     */
    String userId,gameId = "",gameTitle = "",marketKey = "",marketTitle = "";
    TextView dateText,countText,internetNotText,walletBadge;
    /**
     * Last balance parsed from the server; a value of 0.0 hides the badge.
     */
    double walletAmount = 0.0;

    boolean isOnline;
    String availAmount = "";


    /**
     * Loads every bid of gameId for a yyyy-MM-dd date into a fresh list and shows it, newest
     * handling described below.
     */
    private void fetchGameHistory(final String userId, final String date, final String gameId) {
        // The new list doubles as a token: the listener captures it as items and compares it with
        // the field when the answer arrives.
        final List<GameItem> items = historyItems = new ArrayList<>();
        // Showing a zero count and an adapter over the empty list at once keeps the previous day's
        // rows off screen while the request runs.
        countText.setText("Result (0)");
        adapter = new HistoryGameTwoAdapter(this, historyItems);
        recyclerView.setAdapter(adapter);
        // The market filter comes from the marketKey field, not from a parameter.
        String url = "http://games-api.example/api/starline_game.php?type=view&u_id=" + userId + "&date=" + date + "&g_id=" + gameId+ "&market="+marketKey;
        Log.e("Dattata", ":" + url);
        Request<JSONArray> request = new JsonArrayRequest(url, new Response.Listener<JSONArray>(){
            @Override
            @SuppressLint("SetTextI18n")
            public void onResponse(JSONArray response) {
                // the answer to an earlier date or refresh is dropped
                if (items != historyItems) return;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject object = response.getJSONObject(i);

                        String id = object.getString("id");
                        String from_time = object.getString("from_time");
                        String to_time = object.getString("to_time");
                        String game_name = object.getString("game_name");
                        String sub_game = object.getString("sub_game");
                        String digits_view = object.getString("digits_view");
                        String points = object.getString("points");
                        String point_per_price = object.getString("point_per_price");

                        String total_amt = object.getString("total_amt");
                        // Missing total: compute it from points and price per point
                        if (total_amt == null || total_amt.equalsIgnoreCase("null") || total_amt.equalsIgnoreCase("0") || to_time.isEmpty()) {
                            // A value that fails to parse counts as 0, so points "10" with price
                            // "9.5" gives "95.0", while non-numeric points give "0.0".
                            double amount = 0.0, price = 0.0;

                            try {
                                amount = Double.parseDouble(points);
                            } catch (NumberFormatException ignored) {
                            }

                            try {
                                price = Double.parseDouble(point_per_price);
                            } catch (NumberFormatException ignored) {
                            }

                            total_amt = "" + (amount * price);
                        }

                        // A missing win amount is shown as "0".
                        String winamt = object.getString("Winamt");
                        if (winamt == null || winamt.equalsIgnoreCase("null")) {
                            winamt = "0";
                        }

                        String declare = object.getString("declare");
                        if (declare == null || declare.equalsIgnoreCase("null")) {
                            declare = "0";
                        }

                        // Any declare value other than "1" (case ignored) becomes "0", so every
                        // item carries one of these two.
                        if (declare.equalsIgnoreCase("1")) {
                            declare = "1";
                        } else {
                            declare = "0";
                        }

                        // The empty string fills the one GameItem slot that the response does not
                        // supply.
                        historyItems.add(new GameItem(id,from_time,to_time,game_name,sub_game,"",digits_view,points,point_per_price,total_amt,winamt,declare));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reverses the order in which the server returned the rows.
                Collections.reverse(historyItems);
                countText.setText("Result ("+historyItems.size()+")");
                // A new adapter over the filled list replaces the empty one attached before the
                // request.
                adapter = new HistoryGameTwoAdapter(GameHistory2.this, historyItems);
                recyclerView.setAdapter(adapter);
                swipeRefresh.setRefreshing(false);
            }
        }, error -> swipeRefresh.setRefreshing(false));
        // retry rethrows the error at once, so a failed request is never retried; each attempt may
        // wait 50000 ms.
        request.setRetryPolicy(new RetryPolicy() {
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
        // Each call builds its own queue and stops it as soon as its single request finishes.
        RequestQueue queue = Volley.newRequestQueue(GameHistory2.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Formats a number compactly with a suffix for each power of a thousand, after truncating it
     * to a long.
     */
    public static String formatCompact(Number value) {
        char[] suffix = {' ', 'k', 'M', 'B', 'T', 'P', 'E'};
        long number = value.longValue();
        // For 1234567, log10 is about 6.09, so magnitude is 6 and group is 2; dividing by 10^6
        // gives "1.23M".
        int magnitude = (int) Math.floor(Math.log10(number));
        int group = magnitude / 3;
        // Values below 1000 keep the full form, so 950 gives "950.00", and groups beyond the
        // suffix table do too.
        if (magnitude < 3 || group >= suffix.length) {
            return new DecimalFormat("#,##0.00").format(number);
        }
        long divisor = (long) Math.pow(10, group * 3);
        return new DecimalFormat("#0.00").format((double) number / divisor) + suffix[group];
    }
    /**
     * Shows the formatted balance, or hides the badge at 0.0, changing visibility only when it
     * differs from the current state.
     */
    private void updateWalletBadge() {
        if (walletBadge != null) {
            if (walletAmount == 0.0) {
                if (walletBadge.getVisibility() == View.GONE) return;
                walletBadge.setVisibility(View.GONE);
            } else {
                walletBadge.setText(formatCompact(walletAmount));
                if (walletBadge.getVisibility() == View.VISIBLE) return;
                walletBadge.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Posts the user id to the balance endpoint and updates walletAmount and the badge from the
     * reply.
     */
    private void fetchWalletAmount(final String userId) {

        Request<String> request = new StringRequest(Request.Method.POST, "http://games-api.example/api/check_avail_amount.php", response -> {
            Log.e("AvlMResponse", response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                // Only a reply that contains avail_amount changes anything.
                boolean success = jsonObject.has("avail_amount");
                if (success) {
                    availAmount = jsonObject.getString("avail_amount");
                    if (availAmount == null || availAmount.equalsIgnoreCase("null")) {
                        availAmount = "";
                    }
                    // An empty or non-numeric amount fails to parse and leaves the previous
                    // walletAmount in place.
                    try {
                        walletAmount = Double.parseDouble(availAmount);
                    } catch (NumberFormatException ignored) {
                    }
                    Log.e("Dttatta", ":1:" + walletAmount);
                    Log.e("Dttatta", ":1:" + availAmount);
                    updateWalletBadge();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "wallet");
                params.put("user_id", userId);
                return params;
            }
        };
        // As with the history request, no retry is made; the timeout is 5000000 ms.
        request.setRetryPolicy(new RetryPolicy() {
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
        RequestQueue queue = Volley.newRequestQueue(GameHistory2.this.getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @SuppressLint("SimpleDateFormat")
    public void showDatePicker(final TextView dateText) {
        Calendar calendar = Calendar.getInstance();

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        DatePickerDialog datePickerDialog = new DatePickerDialog(GameHistory2.this, DatePickerDialog.THEME_HOLO_DARK, new DatePickerDialog.OnDateSetListener() {
            @SuppressLint("SimpleDateFormat")
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The picker's month is zero-based and both parts are zero-padded, so monthOfYear
                // 2 with dayOfMonth 5 in year Y gives "Y-03-05".
                int monthNumber = monthOfYear+1;
                String date= (dayOfMonth < 10 ? ("0" + dayOfMonth) : ("" + dayOfMonth));
                String month= (monthNumber < 10 ? ("0" + monthNumber) : ("" + monthNumber));
                String yearText= ("" + year);
                String dateToShow = yearText+"-"+month+"-"+date;
                dateText.setText(dateToShow);
                // Passes the label text, which equals dateToShow, so the date shown and the date
                // loaded always match.
                fetchGameHistory(userId, dateText.getText().toString().trim(),gameId);
            }
        }, year, month, day);
        datePickerDialog.show();
    }

    /**
     * Turns a 24-hour "HH:mm:ss" string into 12-hour form, for example "14:30:00" into "02:30 PM";
     * it returns null if parsing fails.
     */
    public String formatTime12(String timeString) {
        SimpleDateFormat h24 = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat h12 = new SimpleDateFormat("hh:mm a");
        String time = null;

        try {
            time = h12.format(h24.parse(timeString));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return time;
    }

    @Override
    public void onBackPressed(){
        finish();
        Intent intent = new Intent(GameHistory2.this, BidHistory2.class);
        // BidHistory2 receives the market under the keys type_key and type_name.
        intent.putExtra("type_key",marketKey);
        intent.putExtra("type_name",marketTitle);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_history);
        // Without extras, the four fields keep their empty defaults.
        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
            marketKey = getIntent().getStringExtra("gameMarketKey");
            marketTitle = getIntent().getStringExtra("gameMarketTitle");
        }
        // The title shows the game time in 12-hour form, or "null" if gameTitle does not parse.
        getSupportActionBar().setTitle(marketTitle+" : "+formatTime12(gameTitle)+" Bid Hisory");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final SharedPreferences sharedPreferences = this.getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        // A missing session gives an empty user id, which is still sent to the server.
        userId = sharedPreferences.getString("uId", "");

        internetNotText = findViewById(R.id.internet_not);

        countText = findViewById(R.id.tv_count);

        swipeRefresh = findViewById(R.id.sl_data);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // Uses the same yyyy-MM-dd layout that the date picker produces.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        final String today = df.format(new Date());
        dateText = findViewById(R.id.tv_date);
        dateText.setText(today);
        dateText.setOnClickListener(v -> showDatePicker(dateText));
        walletBadge = findViewById(R.id.wallet_badge);
        walletBadge.setText("");

        recyclerView = findViewById(R.id.rv_list);
        layoutManager = new GridLayoutManager(GameHistory2.this, 1);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        // A pull checks the network first; when offline it shows the notice and stops the spinner
        // without loading anything.
        swipeRefresh.setOnRefreshListener(() -> {
            // Do work to refresh the list here.
            isOnline = NetworkUtils.isNetworkAvailable(getBaseContext());

            if (!isOnline) {
                internetNotText.setVisibility(View.VISIBLE);
                swipeRefresh.setRefreshing(false);
            } else {
                internetNotText.setVisibility(View.GONE);
                // An empty label falls back to today's date.
                if (dateText.getText().toString().trim().isEmpty())
                    fetchGameHistory(userId, today,gameId);
                else fetchGameHistory(userId, dateText.getText().toString().trim(),gameId);
                fetchWalletAmount(userId);
            }
        });


        isOnline = NetworkUtils.isNetworkAvailable(getBaseContext());

        if (!isOnline) {
            internetNotText.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            internetNotText.setVisibility(View.GONE);
            // Posting defers the start until the layout is attached, so setRefreshing(true)
            // actually shows the spinner during the first load.
            swipeRefresh.post(() -> {
                swipeRefresh.setRefreshing(true);
                fetchWalletAmount(userId);
                if (dateText.getText().toString().trim().isEmpty())
                    fetchGameHistory(userId, today,gameId);
                else fetchGameHistory(userId, dateText.getText().toString().trim(),gameId);
            });
        }



    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                Intent intent = new Intent(GameHistory2.this, BidHistory2.class);
                intent.putExtra("type_key",marketKey);
                intent.putExtra("type_name",marketTitle);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
                break;
        }
        // The call to super still runs after navigating, so its return value decides whether the
        // item counts as handled.
        return super.onOptionsItemSelected(item);
    }
}
