/*
 * Shows today's roulette results in a pull-to-refresh list. onCreate sets up the list and the
 * refresh gesture, and when a network is available it posts a first load that turns on the
 * spinner. Both that load and any swipe go through loadResults, which requests the results for the
 * current date, builds a GameItem from each JSON object, reverses the order and installs a new
 * adapter. Back and the up arrow both open RouletteGame and finish this screen.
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

import app.game.list.GameItem;
import app.game.list.OpenCloseResultAdapter;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultHistory2 extends AppCompatActivity {

    RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout swipeRefresh;
    RecyclerView recyclerView;
    /**
     * loadResults replaces this list on every load, and each adapter is built around the list
     * passed to it, so a new adapter is made whenever the list is replaced.
     */
    List<GameItem> results = new ArrayList<>();
    OpenCloseResultAdapter adapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_bid_history);
        getSupportActionBar().setTitle("Roulette Result History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        results = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.rv_list);
        layoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.sl_data);
        swipeRefresh.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.CYAN
        );
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // SwipeRefreshLayout has already started its spinner when the gesture fires, so
                // with no network the spinner only needs stopping.
                if (!NetworkUtils.isNetworkAvailable(ResultHistory2.this.getBaseContext())) {
                    swipeRefresh.setRefreshing(false);
                } else {
                    loadResults();

                }
            }
        });


        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            swipeRefresh.setRefreshing(false);

        } else {
            swipeRefresh.setRefreshing(false);
            // The first load runs from the view's message queue after onCreate returns, and the
            // network is checked again at that point before the spinner is shown.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(ResultHistory2.this.getBaseContext())) {
                        swipeRefresh.setRefreshing(false);

                    } else {
                        swipeRefresh.setRefreshing(true);

                        loadResults();

                    }
                }
            });

        }
    }

    private void loadResults() {
        // Today's date in the default time zone, as zero-padded year-month-day, sent as the
        // declared query parameter, so only results declared today are asked for.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        results = new ArrayList<>();
        // An empty adapter is installed first, so the old rows disappear while the request is
        // pending.
        adapter = new OpenCloseResultAdapter(this,recyclerView,results);
        recyclerView.setAdapter(adapter);
        Log.e("Dev0018","::"+ "http://game-server.example/api/roulette_game.php"+"?declared="+date);
        Request<JSONArray> request = new JsonArrayRequest("http://game-server.example/api/roulette_game.php"+"?declared="+date, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            public void onResponse(JSONArray jsonArray) {
                recyclerView.setVisibility(View.VISIBLE);
                for (int i = 0; i < jsonArray.length(); i++) {

                    // A row that lacks a field or is not an object is logged and skipped, and the
                    // remaining rows are still added.
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String id = jsonObject.getString("id");

                        String fromTime = jsonObject.getString("from_time");
                        // A JSON null is read back by getString as the text null, so it is blanked
                        // here; close is passed on unchanged.
                        if(fromTime == null || fromTime.equalsIgnoreCase("null")){
                            fromTime = "";
                        }
                        String toTime = jsonObject.getString("to_time");
                        if(toTime == null || toTime.equalsIgnoreCase("null")){
                            toTime = "";
                        }
                        String declare = jsonObject.getString("declare");
                        if(declare == null || declare.equalsIgnoreCase("null")){
                            declare = "";
                        }
                        String close = jsonObject.getString("close");



                        results.add(new GameItem(id,fromTime,toTime,declare,close));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Reversed so the last element of the server array is shown at the top.
                Collections.reverse(results);
                recyclerView.setVisibility(View.VISIBLE);

                adapter = new OpenCloseResultAdapter(ResultHistory2.this,recyclerView,results);
                recyclerView.setAdapter(adapter);
                swipeRefresh.setRefreshing(false);
            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                swipeRefresh.setRefreshing(false);
                recyclerView.setVisibility(View.GONE);

                // The error can arrive after the user has left, so the toast is shown only while
                // the activity is still alive.
                if(!(ResultHistory2.this.isFinishing() || ResultHistory2.this.isDestroyed())) {
                    Toast.makeText(ResultHistory2.this, "No Data Found.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // retry rethrows the error, so a failed attempt is not repeated, and getCurrentTimeout
        // gives Volley a 50000 ms timeout.
        request.setRetryPolicy(new RetryPolicy() {
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            public int getCurrentRetryCount() {
                return 50000;
            }

            public int getCurrentTimeout() {
                return 50000;
            }
        });
        // Each load gets its own queue, and the listener stops it once this one request finishes,
        // so its threads do not stay running.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);

    }

    /**
     * Back does not return to whatever screen came before; it always opens RouletteGame and
     * finishes this activity.
     */
    @Override
    public void onBackPressed() {
        openRouletteGame();
    }

    private void openRouletteGame() {
        Intent intent = new Intent(this, RouletteGame.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow takes the same route as back before the item is passed to the superclass.
        if (id == android.R.id.home) {
            openRouletteGame();
        }
        return super.onOptionsItemSelected(item);
    }
}
