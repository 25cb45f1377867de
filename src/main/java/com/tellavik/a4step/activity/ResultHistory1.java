/*
 * Shows the result history of one starline market, named by the "type_key" and "type_name" extras,
 * as a vertical RecyclerView list. loadHistory fetches the market's rows as a JSON array and turns
 * each row into a GameItem with a formatted time and open result. It then rebuilds the adapter,
 * and swipe-to-refresh calls it again. Back and Up both reopen StarlineGame with the same two
 * extras.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import app.network.json.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import app.game.list.GameItem;
import app.game.list.TimeResultAdapter;
import app.network.json.NetworkUtils;

import com.tellavik.R;
import com.tellavik.a3step.StarlineGame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultHistory1 extends AppCompatActivity {
    RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    TimeResultAdapter adapter;

    /**
     * Replaced by a new list on each load, not cleared in place, so an adapter holds only the list
     * it was built with.
     */
    List<GameItem> resultList = new ArrayList<>();

    /**
     * Both stay "" when the activity is started without extras; typeKey is sent as the market
     * query value and typeName is used in the title and in each GameItem.
     */
    String typeKey = "";
    String typeName = "";

    /**
     * Passes the same market key and name back, so StarlineGame reopens on this market.
     */
    private void openStarlineGame() {
        finish();
        Intent intent = new Intent(this, StarlineGame.class);
        intent.putExtra("type_key", typeKey);
        intent.putExtra("type_name", typeName);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    public void onBackPressed() {
        openStarlineGame();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bid_history);

        if (getIntent().getExtras() != null) {
            typeKey = getIntent().getStringExtra("type_key");
            typeName = getIntent().getStringExtra("type_name");
        }

        getSupportActionBar().setTitle(typeName + " Result History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        resultList = new ArrayList<>();
        recyclerView = findViewById(R.id.rv_list);
        layoutManager = new LinearLayoutManager(ResultHistory1.this, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        refreshLayout = findViewById(R.id.sl_data);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        // A pull that finds no network stops the spinner at once instead of leaving it spinning.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                boolean hasConnection = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!hasConnection) {
                    refreshLayout.setRefreshing(false);
                    return;
                } else {
                    loadHistory();
                }
            }
        });

        boolean hasConnection = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!hasConnection) {
            refreshLayout.setRefreshing(false);
        } else {
            refreshLayout.setRefreshing(false);
            // The first load is posted to the refresh layout's queue so it runs after onCreate.
            // The spinner is turned on there, and the network is checked again before loadHistory
            // is called.
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    boolean hasConnection = NetworkUtils.isNetworkAvailable(getBaseContext());
                    if (!hasConnection) {
                        refreshLayout.setRefreshing(false);
                        return;
                    } else {
                        refreshLayout.setRefreshing(true);
                        loadHistory();
                    }

                }
            });
        }
    }

    private void loadHistory() {
        // Sets an empty adapter first, so rows from an earlier load disappear while the request is
        // in flight.
        resultList = new ArrayList<>();
        adapter = new TimeResultAdapter(ResultHistory1.this, recyclerView, (ArrayList<GameItem>) resultList);

        recyclerView.setAdapter(adapter);

        // The market key is added to the URL as is, with no encoding.
        String url = "http://app-backend.example/api/starline_game_name.php?market=" + typeKey;

        final Request<JSONArray> jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                recyclerView.setVisibility(View.VISIBLE);
                JSONObject jsonObject;
                for (int i = 0; i < response.length(); i++) {
                    try {
                        jsonObject = response.getJSONObject(i);

                        String id = jsonObject.getString("id");
                        String market = jsonObject.getString("market");
                        // The time comes from "name1". "null" becomes "", and a non-empty value
                        // gets seconds added, so "10:30" is shown as "10:30:00".
                        String time = jsonObject.getString("name1");
                        if (time == null || time.equalsIgnoreCase("null")) {
                            time = "";
                        }
                        if (!time.isEmpty()) {
                            time = time + ":00";
                        }
                        String openPana = jsonObject.getString("open_pana");
                        String openDigit = jsonObject.getString("open_digit");

                        String openResult;

                        // Both parts empty, or both "null", give "***-*". A mix such as pana ""
                        // with digit "null" reaches the else branch and also gives "***-*".
                        if (openPana.isEmpty() && openDigit.isEmpty()) {
                            Log.e("Dtatta", ":1");
                            openResult = "***-*";
                        } else if (openPana.equalsIgnoreCase("null") && openDigit.equalsIgnoreCase("null")) {
                            Log.e("Dtatta", ":2");
                            openResult = "***-*";
                        } else {
                            Log.e("Dtatta", ":4");
                            // Each missing part is masked on its own, so pana "123" with digit
                            // "null" gives "123-*".
                            if (openPana == null || openPana.equalsIgnoreCase("null") || openPana.isEmpty()) {
                                openPana = "***";
                            }
                            if (openDigit == null || openDigit.equalsIgnoreCase("null") || openDigit.isEmpty()) {
                                openDigit = "*";
                            }
                            openResult = openPana + "-" + openDigit;
                        }

                        String forceClose = jsonObject.getString("force_close");
                        String gameDate = jsonObject.getString("game_date");

                        resultList.add(new GameItem(id, typeName, market, time, openResult, forceClose, gameDate));
                    } catch (JSONException jse) {
                        jse.printStackTrace();
                    }
                }
                recyclerView.setVisibility(View.VISIBLE);

                // The list is complete only at this point, so a new adapter is built over it and
                // the spinner is stopped.
                adapter = new TimeResultAdapter(ResultHistory1.this, recyclerView, (ArrayList<GameItem>) resultList);
                recyclerView.setAdapter(adapter);

                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the list is hidden. The toast is shown only while the activity is
                // still alive, since the reply can arrive after the user has left.
                refreshLayout.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);

                if (!isFinishing() && !isDestroyed()) {
                    Toast.makeText(ResultHistory1.this, "No Data Found.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // A 50000 ms timeout with no retries: retry rethrows, so the first failure goes to the
        // error listener.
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

        // A new queue is made for each load and stopped once its request finishes.
        RequestQueue queue = Volley.newRequestQueue(ResultHistory1.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            openStarlineGame();
        }

        // Up still leads to StarlineGame; the result from the superclass is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }
}
