/*
 * Shows game names from the server in a two-column grid, and pulling down reloads the list.
 * onCreate sets up the RecyclerView and SwipeRefreshLayout, then starts the first load when a
 * network is available. loadGameNames replaces the list and adapter on every call, fills them from
 * the JSON response and stops the refresh spinner on both success and error. The back key and the
 * up button both finish this screen and open History.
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

import app.game.list.GameHistoryAdapter1;
import app.game.list.GameItem;
import app.network.json.NetworkUtils;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidHistory1 extends AppCompatActivity {

    /**
     * gameList and gameAdapter are replaced on every load; the adapter is always built around the
     * current gameList.
     */
    List<GameItem> gameList = new ArrayList<>();
    GameHistoryAdapter1 gameAdapter;
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * finish only marks this activity to close, so History can still be started from it
     * afterwards, with the slide-back animation.
     */
    private void goToHistory() {
        finish();
        startActivity(new Intent(this, History.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    /**
     * Installs an empty adapter first, so old entries disappear while the request is in flight.
     * Each element needs "id" and "name1", and an element missing either is skipped by the catch.
     */
    private void loadGameNames() {
        gameList = new ArrayList<>();
        gameAdapter = new GameHistoryAdapter1(this, recyclerView, (ArrayList<GameItem>) gameList);
        recyclerView.setAdapter(gameAdapter);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest("http://backend.example/api/game_name.php", new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                recyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject result = response.getJSONObject(i);
                        String id = result.getString("id");
                        String nameValue = result.getString("name1");
                        GameItem item = new GameItem(id, nameValue);
                        gameList.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                recyclerView.setVisibility(View.VISIBLE);
                // A fresh adapter over the filled list is set instead of notifying the earlier
                // one.
                gameAdapter = new GameHistoryAdapter1(BidHistory1.this, recyclerView, (ArrayList<GameItem>) gameList);
                recyclerView.setAdapter(gameAdapter);
                swipeRefreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                swipeRefreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);
                // The error may arrive after the user has left, so the toast is shown only while
                // the activity is still alive.
                if(!isFinishing() && !isDestroyed())
                    Toast.makeText(BidHistory1.this, "No Data Found.", Toast.LENGTH_SHORT).show();
            }
        });

        // The timeout is 50 seconds, and retry rethrows, so there is a single attempt.
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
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

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }

    @Override
    public void onBackPressed() {
        goToHistory();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bid_history);
        getSupportActionBar().setTitle("Bid History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        gameList = new ArrayList<>();
        recyclerView = findViewById(R.id.rv_list);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        swipeRefreshLayout = findViewById(R.id.sl_data);
        swipeRefreshLayout.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.CYAN
        );
        // Pulling down reloads only when a network is available; otherwise the spinner is stopped
        // at once.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    loadGameNames();
                }
            }
        });

        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            swipeRefreshLayout.setRefreshing(false);
            // The first load is posted to the refresh layout, so it runs after layout, when
            // setRefreshing(true) can show the spinner. The network check is repeated inside
            // because the state may change meanwhile.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        swipeRefreshLayout.setRefreshing(false);
                    } else {
                        swipeRefreshLayout.setRefreshing(true);
                        loadGameNames();
                    }
                }
            });
        }
    }

    /**
     * The up button leads to History like the back key, and the item is then also passed to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goToHistory();
        }
        return super.onOptionsItemSelected(item);
    }
}
