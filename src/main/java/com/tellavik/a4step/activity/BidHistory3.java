/*
 * Shows the roulette bid history as a two-column grid, filled from a JSON array fetched with
 * Volley. onCreate sets a fixed title and sets up the grid and swipe-to-refresh. If a connection
 * exists, it posts an initial load, and each later swipe calls loadBids again. loadBids clears the
 * grid, requests every entry and builds GameItems from their id, time range, declare value and
 * close value. The grid is hidden when the request fails. Back and the up arrow both go through
 * openGameScreen to the roulette game screen.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.common.game.list.GameAdapter;
import app.game.list.GameItem;
import app.network.json.NetworkUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.tellavik.a3step.RouletteGame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidHistory3 extends AppCompatActivity {
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    List<GameItem> items = new ArrayList<>();
    /**
     * Replaced on every load and again when a response arrives; it is never updated in place.
     */
    GameAdapter adapter;
    RecyclerView.LayoutManager layoutManager;
    
    /**
     * Finishes this screen first so it is not kept behind the game screen, then starts the game
     * screen with no extras.
     */
    private void openGameScreen() {
        finish();
        startActivity(new Intent(this, RouletteGame.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    private void loadBids() {
        // The list and adapter are reset before the request, so stale rows vanish while loading.
        items = new ArrayList<>();
        adapter = new GameAdapter(BidHistory3.this,  recyclerView,  items);
        recyclerView.setAdapter(adapter);

        Request<JSONArray> jsonRequest = new JsonArrayRequest("http://bidserver.example/api/roulette_game.php", new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                String fromTime, toTime, declare, close;
                recyclerView.setVisibility(View.VISIBLE);
                // Each element has its own try, so one with a missing key is dropped and the loop
                // carries on with the next.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        fromTime = jsonObject.getString("from_time");
                        // A JSON null comes back from org.json as the text "null". For from_time,
                        // to_time and declare it is replaced by an empty string, while close is
                        // passed on exactly as received.
                        if (fromTime == null || fromTime.equalsIgnoreCase("null")) {
                            fromTime = "";
                        }
                        toTime = jsonObject.getString("to_time");
                        if (toTime == null || toTime.equalsIgnoreCase("null")) {
                            toTime = "";
                        }
                        declare = jsonObject.getString("declare");
                        if (declare == null || declare.equalsIgnoreCase("null")) {
                            declare = "";
                        }
                        close = jsonObject.getString("close");

                        items.add(new GameItem(id, fromTime, toTime, declare, close));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                recyclerView.setVisibility(View.VISIBLE);
                // A new adapter wraps the filled list, and the spinner is stopped last to finish
                // the refresh that started this load.
                adapter = new GameAdapter(BidHistory3.this,  recyclerView,  items);
                recyclerView.setAdapter(adapter);
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                // Any request error hides the grid. The toast is only shown while the activity is
                // still alive.
                recyclerView.setVisibility(View.GONE);
                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(BidHistory3.this, "No Data Found.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Timeout of 50000 ms. retry rethrows at once, so the request is never resent and any
        // failure reaches the error listener directly.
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
        // Each request gets a private queue, which the finished listener stops as soon as the
        // request completes.
        RequestQueue queue = Volley.newRequestQueue(BidHistory3.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonRequest);
    }

    @Override
    public void onBackPressed() {
        // Back leads to the roulette game screen rather than the default pop.
        openGameScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bid_history);

        getSupportActionBar().setTitle("Roulette Bid History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        items = new ArrayList<>();

        recyclerView = findViewById(R.id.rv_list);
        // Two items per row.
        layoutManager = new GridLayoutManager(BidHistory3.this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        refreshLayout = findViewById(R.id.sl_data);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offline swipes only stop the spinner and leave the current grid untouched.
                boolean hasConnection = NetworkUtils.isNetworkAvailable(BidHistory3.this.getBaseContext());
                if (!hasConnection) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                loadBids();
            }
        });

        // When offline, onCreate returns without scheduling the first load, so only a later swipe
        // with a connection fills the grid.
        boolean hasConnection = NetworkUtils.isNetworkAvailable(BidHistory3.this.getBaseContext());
        if (!hasConnection) {
            refreshLayout.setRefreshing(false);
            return;
        } else{
            refreshLayout.setRefreshing(false);
        }

        // The load is posted so it runs after the layout is attached and the spinner set on here
        // actually shows. The connection is checked once more at that moment.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                boolean hasConnection = NetworkUtils.isNetworkAvailable(BidHistory3.this.getBaseContext());
                if (!hasConnection) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                // Fetching data from server
                refreshLayout.setRefreshing(true);
                loadBids();
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        if(id == android.R.id.home) {
            // Up navigation matches back, and the superclass is still called.
            openGameScreen();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
