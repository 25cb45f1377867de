/*
 * Shows the bid history of one market as a two-column grid, built from a JSON array fetched with
 * Volley. onCreate reads the market key and name from the launching intent and sets up the grid
 * and swipe-to-refresh. When a connection exists, it posts a first load to run after layout, and
 * each later swipe calls loadBids again. loadBids clears the grid and sends the request, then
 * rebuilds the adapter from the parsed items on success or hides the grid on failure. Back and the
 * up arrow both leave through openGameScreen, which reopens the game screen for the same market.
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

import app.game.list.GameHistoryAdapter2;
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
import com.tellavik.a3step.StarlineGame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BidHistory2 extends AppCompatActivity {
    RecyclerView recyclerView;
    SwipeRefreshLayout refreshLayout;
    List<GameItem> items = new ArrayList<>();
    GameHistoryAdapter2 adapter;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Market key and display name taken from the launching intent. typeKey goes into the request
     * query, and both are copied into every GameItem and passed back to the game screen.
     */
    String typeKey = "", typeName = "";

    /**
     * Finishes this screen before starting the game screen, so it is not left on the back stack.
     * The same type extras are passed so the game screen opens on the market this history came
     * from.
     */
    private void openGameScreen() {
        finish();
        Intent intent = new Intent(this, StarlineGame.class);
        intent.putExtra("type_key", typeKey);
        intent.putExtra("type_name", typeName);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    private void loadBids() {
        // A fresh empty list and adapter are attached first, so rows from an earlier load
        // disappear while the new request is in flight.
        items = new ArrayList<>();
        adapter = new GameHistoryAdapter2(BidHistory2.this,  recyclerView,  items);
        recyclerView.setAdapter(adapter);

        Request<JSONArray> jsonRequest = new JsonArrayRequest("http://bidserver.example/api/starline_game_name.php?market=" + typeKey, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                String time;
                recyclerView.setVisibility(View.VISIBLE);
                // Each element is parsed inside its own try, so an element that lacks "id" or
                // "name1" is skipped and the remaining ones still load.
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        String id = jsonObject.getString("id");
                        String name = jsonObject.getString("name1");
                        // org.json returns the text "null" for a JSON null, so that case becomes
                        // an empty time. Any other value gets ":00" appended, so "10:30" becomes
                        // "10:30:00". An empty name stays empty because the suffix is only added
                        // to non-empty text.
                        if (name == null || name.equalsIgnoreCase("null")) {
                            time = "";
                        } else{
                            time = name  ;
                        }
                        if (!time.isEmpty()) {
                            time += ":00";
                        }
                        items.add(new GameItem(id, time, typeKey, typeName));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                recyclerView.setVisibility(View.VISIBLE);
                // The adapter is rebuilt around the filled list rather than notified of changes.
                // Turning the spinner off last ends the refresh started by the swipe or by
                // onCreate.
                adapter = new GameHistoryAdapter2(BidHistory2.this,  recyclerView,  items);
                recyclerView.setAdapter(adapter);
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
                // On any request error the grid is hidden. The toast is skipped when the activity
                // is already finishing or destroyed, since it would be shown with that activity as
                // its context.
                recyclerView.setVisibility(View.GONE);
                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(BidHistory2.this, "No Data Found.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Timeout of 50000 ms. retry rethrows the error it receives, so a failed or timed-out
        // request goes straight to the error listener without being sent again.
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
        // Each load builds its own queue. The finished listener stops that queue once its single
        // request completes, so its threads do not keep running.
        RequestQueue queue = Volley.newRequestQueue(BidHistory2.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonRequest);
    }

    @Override
    public void onBackPressed() {
        // Back goes to the game screen instead of simply popping this activity.
        openGameScreen();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bid_history);

        // Both extras are read only when the intent carries extras; otherwise the empty-string
        // defaults remain.
        if(getIntent().getExtras() != null) {
            typeKey = getIntent().getStringExtra("type_key");
            typeName = getIntent().getStringExtra("type_name");
        }
        getSupportActionBar().setTitle(typeName+" Bid History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        items = new ArrayList<>();

        recyclerView = findViewById(R.id.rv_list);
        // Two columns per row.
        layoutManager = new GridLayoutManager(BidHistory2.this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        refreshLayout = findViewById(R.id.sl_data);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe without connectivity just stops the spinner, and the grid keeps whatever
                // it already showed.
                boolean hasConnection = NetworkUtils.isNetworkAvailable(BidHistory2.this.getBaseContext());
                if (!hasConnection) {
                    refreshLayout.setRefreshing(false);
                    return;
                }
                loadBids();
            }
        });

        // Without connectivity onCreate returns before the first load is posted, so the grid stays
        // empty. The swipe listener is already registered, so a later swipe with a connection can
        // still load.
        boolean hasConnection = NetworkUtils.isNetworkAvailable(BidHistory2.this.getBaseContext());
        if (!hasConnection) {
            refreshLayout.setRefreshing(false);
            return;
        } else{
            refreshLayout.setRefreshing(false);
        }

        // Posting to the refresh layout defers the first load until the view is attached, so
        // turning the spinner on makes it visible. Connectivity is checked again when the task
        // runs.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                boolean hasConnection = NetworkUtils.isNetworkAvailable(BidHistory2.this.getBaseContext());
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
        // The up arrow leaves the same way as back. The call still falls through to the superclass
        // afterwards.
        if(id == android.R.id.home) {
            openGameScreen();
        }
        return super.onOptionsItemSelected(menuItem);
    }

}
