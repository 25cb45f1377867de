/*
 * Lists the roulette game slots fetched from the backend and refreshes the user's wallet balance
 * alongside them. onCreate reads the user id and sets up the bid-history and result-history
 * buttons and a pull-to-refresh layout. Each refresh, and the first load when a network is
 * available, calls fetchWallet and fetchGames together, each on its own short-lived Volley queue.
 * fetchGames clears the list, requests games for the current clock time and rebuilds the adapter
 * from the parsed rows, while fetchWallet stores the returned amount in availAmount and balance.
 * Only the games request turns off the refresh spinner.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.game.list.GameItem;
import app.game.list.RouletteListAdapter;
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
import com.tellavik.a4step.activity.BidHistory3;
import com.tellavik.a4step.activity.ResultHistory2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouletteGame extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    RouletteListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * userId comes from the "uId" session preference; availAmount keeps the last wallet text and
     * is emptied when the server sends "null".
     */
    String userId = "", availAmount = "";
    /**
     * Parsed from availAmount; it keeps its previous value (0.0 at first) whenever that text is
     * not a number.
     */
    double balance;
    TextView bidHistoryButton;
    TextView resultHistoryButton;
    /**
     * Reassigned by fetchGames on every load; each adapter gets the list instance that is current
     * when it is built.
     */
    List<GameItem> games = new ArrayList<>();

    /**
     * Returns device-local time in 24-hour HH:mm:ss form, for example 14:05:09 at five past two in
     * the afternoon; fetchGames sends it as the time query parameter.
     */
    private String currentTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        return (sdf.format(new Date()));
    }

    /**
     * Swaps in an empty adapter first so that rows from the previous load disappear while the
     * request is in flight.
     */
    private void fetchGames() {
        Log.e("Dattwwwwwwwwa", "::Calles");
        games = new ArrayList<>();
        adapter = new RouletteListAdapter(RouletteGame.this, recyclerView, games);
        recyclerView.setAdapter(adapter);
        Log.e("Dtatta", ":http://app-backend.example/api/roulette_game.php?time=" + currentTime() + "&andmore");
        // The time is concatenated without encoding, giving for example
        // ".../roulette_game.php?time=14:05:09&andmore".
        JsonArrayRequest request = new JsonArrayRequest("http://app-backend.example/api/roulette_game.php?time=" + currentTime() + "&andmore",
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        recyclerView.setVisibility(View.VISIBLE);

                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                String id, fTime, tTime, declare, close;

                                id = object.getString("id");
                                fTime = object.getString("from_time");
                                // A JSON null comes back from getString as the text "null", so it
                                // is turned into an empty string. from_time, to_time and declare
                                // are handled this way, while close is passed on as received.
                                if (fTime == null || fTime.equalsIgnoreCase("null")) {
                                    fTime = "";
                                }
                                tTime = object.getString("to_time");
                                if (tTime == null || tTime.equalsIgnoreCase("null")) {
                                    tTime = "";
                                }
                                declare = object.getString("declare");
                                if (declare == null || declare.equalsIgnoreCase("null")) {
                                    declare = "";
                                }
                                close = object.getString("close");
                                // An entry missing any of the five keys throws and is skipped, so
                                // the remaining entries still appear.
                                games.add(new GameItem(id, fTime, tTime, declare, close));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        // A new adapter over the filled list replaces the empty one installed
                        // before the request.
                        adapter = new RouletteListAdapter(RouletteGame.this, recyclerView, games);
                        recyclerView.setAdapter(adapter);
                        // Only this request clears the refresh spinner on success; the wallet
                        // request never touches it.
                        swipeRefresh.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the spinner stops and the list is hidden. The toast is
                        // skipped once the activity is finishing or destroyed, because the reply
                        // can arrive after the user has left.
                        swipeRefresh.setRefreshing(false);
                        recyclerView.setVisibility(View.GONE);
                        if (!isFinishing() && !isDestroyed()) {
                            Toast.makeText(RouletteGame.this, "No Data Found.", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
        // Rethrowing from retry limits the request to one attempt with a 50000 ms timeout.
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

        // Creates a new queue for each call, stopped by its finished listener after this one
        // request.
        RequestQueue queue = Volley.newRequestQueue(RouletteGame.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Posts the form fields type "wallet" and the user id, and only an "avail_amount" key in the
     * reply changes state. For example, "250.50" sets balance to 250.5, while "null" empties
     * availAmount and leaves balance unchanged because parsing "" throws.
     */
    private void fetchWallet(final String userId) {
        Request<String> request = new StringRequest(Request.Method.POST, "http://app-backend.example/api/check_avail_amount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("AvlMResponse", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("avail_amount")) {
                        availAmount = object.getString("avail_amount");
                        if (availAmount == null || availAmount.equalsIgnoreCase("null")) {
                            availAmount = "";
                        }
                        try {
                            balance = Double.parseDouble(availAmount);
                        } catch (NumberFormatException e1) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // Errors are ignored, so availAmount and balance keep their last values.
            @Override
            public void onErrorResponse(VolleyError error) {
            }

        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "wallet");
                params.put("user_id", userId);

                return params;
            }
        };

        // One attempt only, with a 5000000 ms timeout.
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

        // The queue is built from the base context rather than the activity and is stopped once
        // this request completes.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @Override
    public void onBackPressed() {
        // Opens RouletteWheel and then finishes, so this screen is not left on the back stack.
        startActivity(new Intent(getBaseContext(), RouletteWheel.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_roulette_game);

        getSupportActionBar().setTitle("Roulette Game");

        SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = preferences.getString("uId", "");

        bidHistoryButton = findViewById(R.id.tv_bid_history);
        resultHistoryButton = findViewById(R.id.tv_res_history);
        bidHistoryButton.setText("Roulette Bid History");
        resultHistoryButton.setText("Roulette Result History");

        bidHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RouletteGame.this, BidHistory3.class);
                startActivity(intent);
            }
        });

        resultHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RouletteGame.this, ResultHistory2.class);
                startActivity(intent);
            }
        });

        games = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.sl_data);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // An offline refresh just stops the spinner. Otherwise the wallet and game
                // requests start together and may finish in either order.
                if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    fetchWallet(userId);
                    fetchGames();
                }
            }
        });

        // Without a network the first load is skipped entirely, and the list stays empty until a
        // refresh.
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            swipeRefresh.setRefreshing(false);
        } else {
            swipeRefresh.setRefreshing(false);
            // Posting defers the start to the view's message queue, so the spinner is set once the
            // layout is attached. The network is checked again at that point because it may have
            // changed in the meantime.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        swipeRefresh.setRefreshing(false);
                    } else {
                        swipeRefresh.setRefreshing(true);
                        fetchWallet(userId);
                        fetchGames();
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item behaves like the back key; the superclass is still called for every item.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getBaseContext(), RouletteWheel.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
