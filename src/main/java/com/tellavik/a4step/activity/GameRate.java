/*
 * Shows the payout rates per point for each bid type as a list with section titles. onCreate sets
 * up the list and, when a network is found, loads the rates from the organisation endpoint;
 * pulling down loads them again. loadRates turns each JSON object in the reply into sixteen rows
 * in a fixed order: three section titles and thirteen labelled rates. Back and the up button
 * finish and open Profile.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;
import app.rate.list.RateItem;
import app.rate.list.RateListAdapter;
import app.network.json.NetworkUtils;

import com.tellavik.R;
import com.tellavik.a3step.Profile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameRate extends AppCompatActivity {
    RecyclerView recyclerView;
    RateListAdapter adapter;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Replaced by a new list on every load; each adapter is built over the list current at that
     * time.
     */
    List<RateItem> rates = new ArrayList<>();
    RecyclerView.LayoutManager layoutManager;

    boolean isOnline;
    /**
     * Shown instead of loading whenever no network is found.
     */
    TextView noInternetView;

    /**
     * Starts each load with an empty list and adapter, so old rows vanish while the request is
     * pending, then fills the list from the reply. Each call builds a request queue that stops
     * itself after its one request.
     */
    private void loadRates() {
        rates = new ArrayList<>();
        adapter = new RateListAdapter(GameRate.this, recyclerView, rates);
        recyclerView.setAdapter(adapter);
        Log.e("Dattata", ":0:" + "http://api.example/api/organisation.php");
        JsonArrayRequest arrayRequest = new JsonArrayRequest("http://api.example/api/organisation.php", new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray jsonArray) {
                Log.e("Dattata", ":0:" + jsonArray.length());
                // Each object in the array adds its own full set of rows, so a reply with two
                // objects shows every section twice.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        // A missing key makes getString throw. The catch then skips the rest of
                        // that object, but the rows it already added stay in the list.
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        String pointPrice = jsonObject.getString("point_per_price");
                        String minBid = jsonObject.getString("min_bid_point");
                        if (pointPrice == null || pointPrice.equalsIgnoreCase("null") || pointPrice.isEmpty())
                            pointPrice = "1";
                        if (minBid == null || minBid.equalsIgnoreCase("null") || minBid.isEmpty())
                            minBid = "10";

                        double pPrice = 0.0, mBid = 0.0;
                        try {
                            pPrice = Double.parseDouble(pointPrice);
                        } catch (NumberFormatException e) {
                        }
                        try {
                            mBid = Double.parseDouble(minBid);
                        } catch (NumberFormatException e) {
                        }

                        // A RateItem with only one string is a section title with no value next to
                        // it.
                        rates.add(new RateItem("Game Win Ratio For All Bids"));

                        // Every rate below is parsed the same way. A value that does not parse
                        // counts as 0.0, and the row shows the double's text form. So "9.5" shows
                        // "9.5", "10" shows "10.0", and "" or "null" shows "0.0".
                        String sdPerPoint = jsonObject.getString("sd_per_point");
                        double sdPoint = 0.0;
                        try {
                            sdPoint = Double.parseDouble(sdPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        // The labels are fixed here; only the numbers come from the server fields
                        // read just above each row.
                        rates.add(new RateItem("Single Digits", "" + sdPoint));

                        String jdPerPoint = jsonObject.getString("jd_per_point");
                        double jdPoint = 0.0;
                        try {
                            jdPoint = Double.parseDouble(jdPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Jodi Digits", "" + jdPoint));

                        String spPerPoint = jsonObject.getString("sp_per_point");
                        double spPoint = 0.0;
                        try {
                            spPoint = Double.parseDouble(spPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Single Pana", "" + spPoint));

                        String dpPerPoint = jsonObject.getString("dp_per_point");
                        double dpPoint = 0.0;
                        try {
                            dpPoint = Double.parseDouble(dpPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Double Pana", "" + dpPoint));

                        String tpPerPoint = jsonObject.getString("tp_per_point");
                        double tpPoint = 0.0;
                        try {
                            tpPoint = Double.parseDouble(tpPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Triple Pana", "" + tpPoint));

                        String hsPerPoint = jsonObject.getString("hs_per_point");
                        double hsPoint = 0.0;
                        try {
                            hsPoint = Double.parseDouble(hsPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Half Sangam", "" + hsPoint));

                        String fsPerPoint = jsonObject.getString("fs_per_point");
                        double fsPoint = 0.0;
                        try {
                            fsPoint = Double.parseDouble(fsPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Full Sangam", "" + fsPoint));

                        String rbPerPoint = jsonObject.getString("rb_per_point");
                        double rbPoint = 0.0;
                        try {
                            rbPoint = Double.parseDouble(rbPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Red Bracket", "" + rbPoint));

                        // Second section: the m1-prefixed fields fill its four rows in the order
                        // single digit, single, double and triple pana.
                        rates.add(new RateItem("Starline Game Win Ratio"));
                        String m1dPerPoint = jsonObject.getString("m1d_per_point");
                        double m1dPoint = 0.0;
                        try {
                            m1dPoint = Double.parseDouble(m1dPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Single Digits", "" + m1dPoint));
                        String m1spPerPoint = jsonObject.getString("m1sp_per_point");
                        double m1spPoint = 0.0;
                        try {
                            m1spPoint = Double.parseDouble(m1spPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Single Pana", "" + m1spPoint));
                        String m1dpPerPoint = jsonObject.getString("m1dp_per_point");
                        double m1dpPoint = 0.0;
                        try {
                            m1dpPoint = Double.parseDouble(m1dpPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Double Pana", "" + m1dpPoint));
                        String m1tpPerPoint = jsonObject.getString("m1tp_per_point");
                        double m1tpPoint = 0.0;
                        try {
                            m1tpPoint = Double.parseDouble(m1tpPerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Triple Pana", "" + m1tpPoint));
                        // Third section, with a single row read from roulette_per_point.
                        rates.add(new RateItem("Roulette Game Win Ratio"));
                        String roulettePerPoint = jsonObject.getString("roulette_per_point");
                        double roulettePoint = 0.0;
                        try {
                            roulettePoint = Double.parseDouble(roulettePerPoint);
                        } catch (NumberFormatException e) {
                        }
                        rates.add(new RateItem("Roulette Game", "" + roulettePoint));

                        // The adapter is rebuilt and the spinner stopped after each object that
                        // parses without error. With several objects, this happens once per
                        // object, and the last adapter shows all rows gathered so far.
                        adapter = new RateListAdapter(GameRate.this, recyclerView, rates);
                        recyclerView.setAdapter(adapter);
                        swipeRefresh.setRefreshing(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure only the spinner stops, and the list stays empty.
                swipeRefresh.setRefreshing(false);
            }
        });

        // Rethrowing in retry makes the request fail on its first error with no resend; the
        // timeout is 50,000 ms.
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
        // A new queue per call; the finished listener stops it after this single request.
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.addRequestFinishedListener(finished -> requestQueue.stop());
        requestQueue.add(arrayRequest);
    }

    @Override
    public void onBackPressed() {
        // Finishes and opens Profile with a slide from the left, instead of returning through the
        // back stack.
        finish();
        Intent intent = new Intent(getBaseContext(), Profile.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_rate);
        getSupportActionBar().setTitle("Rates List");

        noInternetView = findViewById(R.id.internet_not);

        swipeRefresh = findViewById(R.id.sl_data);
        swipeRefresh.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);

        recyclerView = findViewById(R.id.rv_list);
        // Vertical and not reversed, so rows appear in the order they were added.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The network is checked again on each pull. When offline, the notice is shown and
                // the spinner is stopped with no request sent.
                isOnline = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!isOnline) {
                    noInternetView.setVisibility(View.VISIBLE);
                    swipeRefresh.setRefreshing(false);
                } else {
                    noInternetView.setVisibility(View.GONE);
                    loadRates();
                }
            }
        });

        isOnline = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!isOnline) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefresh.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
            // Posted so the spinner shows once the view is laid out. setRefreshing(true) does not
            // call onRefresh, so loadRates is started directly.
            swipeRefresh.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefresh.setRefreshing(true);
                    loadRates();
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow does the same as back; super still runs afterwards for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            Intent intent = new Intent(getBaseContext(), Profile.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
