/*
 * Shows the starline games of one market, taken from the "type_key" and "type_name" extras, as a
 * refreshable list. It also links to that market's bid history, result history and result chart
 * screens. onCreate wires the views, then posts an initial load that starts the loading spinner
 * and runs two independent requests: one fetches the game rows into the list adapter, the other
 * reads the user's wallet balance into walletAmount. A swipe-to-refresh repeats the same pair of
 * requests, or just stops the spinner when no network is available. Each request uses its own
 * Volley queue, which stops itself after its request finishes.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.game.list.GameItem;
import app.game.list.GameStatusAdapter;
import app.network.json.NetworkUtils;

import com.android.volley.Request;
import com.android.volley.RetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.tellavik.R;
import com.tellavik.a4step.activity.BidHistory2;
import com.tellavik.a4step.activity.ResultHistory1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StarlineGame extends AppCompatActivity {
    TextView bidHistoryView;
    TextView resultHistoryView;
    TextView resultChartView;
    RecyclerView gamesRecycler;
    RecyclerView.LayoutManager layoutManager;
    SwipeRefreshLayout refreshLayout;
    GameStatusAdapter gameAdapter;
    /**
     * Read from the "uId" entry of the "teraSession" shared preferences in onCreate; it stays ""
     * when nothing is stored and is sent as user_id in the wallet request.
     */
    String userId = "";
    /**
     * Keeps its previous value, initially 0.0, whenever the balance response lacks a value or
     * holds text that does not parse as a number.
     */
    double walletAmount;
    String availableAmount = "";
    /**
     * Replaced with a fresh list at the start of each load, so rows from an earlier refresh are
     * never appended to.
     */
    List<GameItem> gameList = new ArrayList<>();
    /**
     * Stays "" when the launching intent carries no extras; it is appended to the games request
     * and passed on to every linked screen.
     */
    String marketKey = "";
    String gameName = "";

    @Override
    public void onBackPressed() {
        // finish() runs before startActivity so this screen leaves the back stack; going back
        // always lands on Home, not on whatever screen opened this one.
        Intent i = new Intent(getBaseContext(), Home.class);
        finish();
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);   // for start activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_star_line_game);

        if (getIntent().getExtras() != null) {
            marketKey = getIntent().getStringExtra("type_key");
            gameName = getIntent().getStringExtra("type_name");
        }
        getSupportActionBar().setTitle(gameName+ " Game");

        userId = getSharedPreferences("teraSession", Context.MODE_PRIVATE).getString("uId", "");

        bidHistoryView = findViewById(R.id.tv_bid_history);
        resultHistoryView = findViewById(R.id.tv_res_history);
        resultChartView = findViewById(R.id.tv_res_chart);

        bidHistoryView.setText(gameName+" Bid History");
        resultHistoryView.setText(gameName+" Result History");
        resultChartView.setText(gameName+" Result Chart");

        bidHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StarlineGame.this, BidHistory2.class);
                intent.putExtra("type_key",marketKey);
                intent.putExtra("type_name",gameName);
                startActivity(intent);
            }
        });
        resultHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(StarlineGame.this, ResultHistory1.class);
                intent.putExtra("type_key",marketKey);
                intent.putExtra("type_name",gameName);
                startActivity(intent);
            }
        });
        resultChartView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(StarlineGame.this, GChart.class);
                intent.putExtra("title",gameName+ " Result Chart");
                intent.putExtra("url","http://games-server.example/back_end/starline_chart.php");
                // Passes this activity's fully qualified class name, built from the package name,
                // as "from" for the chart screen.
                intent.putExtra("from",getPackageName()+".a3step.StarlineGame");
                intent.putExtra("type_key",marketKey);
                intent.putExtra("type_name",gameName);
                startActivity(intent);
            }
        });
        gameList = new ArrayList<>();

        gamesRecycler = (RecyclerView) findViewById(R.id.rv_list);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        gamesRecycler.setLayoutManager(layoutManager);
        gamesRecycler.setNestedScrollingEnabled(true);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.sl_data);
        refreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Without a network nothing is requested, and the spinner that the swipe started
                // is turned off at once.
                if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                    refreshLayout.setRefreshing(false);
                } else {
                    checkAvailableAmount(userId);
                    loadStarlineGames();
                }
            }
        });
        if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
            refreshLayout.setRefreshing(false);
        } else {
            // The posted runnable re-checks connectivity because it runs later, once the message
            // queue reaches it after onCreate, and the network may have changed by then.
            refreshLayout.setRefreshing(false);
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isNetworkAvailable(getBaseContext())) {
                        refreshLayout.setRefreshing(false);
                    } else {
                        // The spinner is turned on here and turned off again in the games
                        // request's success or error callback; the wallet request does not touch
                        // it.
                        refreshLayout.setRefreshing(true);
                        checkAvailableAmount(userId);
                        loadStarlineGames();
                    }
                }
            });
        }
    }

    /*Fetch Starline Games Detail From Server*/
    private void loadStarlineGames() {
        Log.e("Dattwwwwwwwwa","::Calles");
        // A new empty list and adapter are installed before the request, so the old rows vanish
        // while loading and reappear only when the response arrives.
        gameList = new ArrayList<>();
        gameAdapter = new GameStatusAdapter(StarlineGame.this, gamesRecycler, gameList);
        gamesRecycler.setAdapter(gameAdapter);
       String reqURL = "http://games-server.example/api/starline_game_name.php?market=" + marketKey;
        Log.e("Dtatta", ":" + reqURL);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(reqURL, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {

                gamesRecycler.setVisibility(View.VISIBLE);
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject eachObj = response.getJSONObject(i);
                        String gameId = eachObj.getString("id");
                        // This local shadows the marketKey field, so each GameItem carries the
                        // market value of its own row rather than the one from the intent.
                        String marketKey = eachObj.getString("market");
                        String gameTime = eachObj.getString("name1");

                        // getString returns the text "null" for a JSON null value, so that text is
                        // treated as an empty time.
                        if (gameTime==null || gameTime.equalsIgnoreCase("null")){
                            gameTime="";
                        }

                        if ( !gameTime.isEmpty()) {
                            // Adds seconds to a non-empty time, e.g. "10:30" becomes "10:30:00";
                            // an empty time stays empty.
                            gameTime = gameTime+":00";
                        }
                        String digits = "";
                        String openPana = eachObj.getString("open_pana");
                        String openDigit = eachObj.getString("open_digit");

                        // Both fields empty, or both the text "null", give the placeholder
                        // "***-*". Mixed cases go to the else branch, which masks each part
                        // separately.
                        if (openPana.isEmpty() && openDigit.isEmpty()){
                            Log.e("Dtatta", ":1");
                            digits = "***-*";
                        }else if (openPana.equalsIgnoreCase("null") && openDigit.equalsIgnoreCase("null")){
                            Log.e("Dtatta", ":2");
                            digits = "***-*";
                        }else{
                            Log.e("Dtatta", ":4");
                            // Example: open_pana "123" with open_digit "6" gives "123-6";
                            // open_pana "null" with open_digit "4" gives "***-4". One empty part
                            // with one "null" part also ends as "***-*".
                            if (openPana==null || openPana.equalsIgnoreCase("null") || openPana.isEmpty()){
                                openPana = "***";
                            }
                            if (openDigit==null || openDigit.equalsIgnoreCase("null") || openDigit.isEmpty()){
                                openDigit = "*";
                            }
                            digits = openPana+"-"+openDigit;
                        }



                        String fClose = eachObj.getString("force_close");
                        // Every item gets the screen's gameName, not a name from the row;
                        // game_date is read here, so a row missing it throws and is skipped.
                        gameList.add(new GameItem(gameId, gameName,
                                marketKey, gameTime, digits, fClose, eachObj.getString("game_date")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                gamesRecycler.setVisibility(View.VISIBLE);

                // The adapter is rebuilt over the filled list instead of being notified of
                // changes; rows appear in the order the server returned them.
                gameAdapter = new GameStatusAdapter(StarlineGame.this, gamesRecycler, gameList);
                gamesRecycler.setAdapter(gameAdapter);
                refreshLayout.setRefreshing(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner is stopped and the list hidden before the lifecycle check, so the
                // views are updated even while the activity is closing; only the toast is skipped.
                refreshLayout.setRefreshing(false);
                gamesRecycler.setVisibility(View.GONE);
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                Toast.makeText(StarlineGame.this, "No Data Found.", Toast.LENGTH_SHORT).show();
            }
        });
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                // Volley reads this value as the socket timeout in milliseconds, so the request
                // waits up to 50 seconds.
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // Rethrowing the error ends the request on its first failure, so no retry is
                // attempted whatever count is reported below.
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(StarlineGame.this);
        // Each call builds its own queue, and the first finished request stops it, so the queue's
        // worker threads do not outlive this one request.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }

    /* Fetch the available Amount on Wallet */
    private void checkAvailableAmount(final String userId) {
        // Sends a form POST with type=wallet and the user id. The reply is parsed as a JSON
        // object, and only its avail_amount key is used.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://games-server.example/api/check_avail_amount.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AvlMResponse", response);
                        try {
                            JSONObject result = new JSONObject(response);
                            if (result.has("avail_amount")) {
                                availableAmount = result.getString("avail_amount");
                                // A JSON null becomes "", so parseDouble then fails and
                                // walletAmount keeps its previous value while availableAmount
                                // becomes "".
                                if (availableAmount == null || availableAmount.equalsIgnoreCase("null")) {
                                    availableAmount = "";
                                }
                                try {
                                    // Example: avail_amount "250.50" sets walletAmount to 250.5; a
                                    // value such as "abc" leaves it unchanged.
                                    walletAmount = Double.parseDouble(availableAmount);
                                } catch (NumberFormatException e) {
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> data = new HashMap<>();
                data.put("type", "wallet");
                data.put("user_id", userId);
                return data;
            }
        };
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                // As with the games request, this ends the request on its first failure without
                // retrying.
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }
        });
        // A separate queue from the games request, so the two requests run independently and their
        // responses may arrive in either order.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);

    }
}
