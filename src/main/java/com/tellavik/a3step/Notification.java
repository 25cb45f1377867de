/*
 * Shows a list of notifications fetched from the backend. onCreate sets up the vertical list and
 * calls loadNotifications, which shows a spinner and sends one request through a fresh Volley
 * queue. On success it parses each JSON entry into a NotificationItem and installs a new
 * NotificationAdapter, with this activity as its listener. On failure both the spinner and the
 * list are hidden. The back key and the toolbar home arrow both finish this screen and open Home
 * with a slide animation.
 */
package com.tellavik.a3step;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.network.json.HeaderJsonArrayRequest;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.tellavik.a0step.notif.NotificationAdapter;
import com.tellavik.a0step.notif.NotificationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's listener interface so that the adapter built in the response handler
 * can call back into this activity.
 */
public class Notification extends AppCompatActivity implements NotificationAdapter.NotificationAdapterListener {
    ProgressBar progressBar;

    /**
     * Replaced with a new empty list on every load, so entries from an earlier response never
     * carry over; the adapter is given this same list instance.
     */
    List<NotificationItem> notifications;
    NotificationAdapter adapter;
    RecyclerView recyclerView;

    /**
     * Turns the spinner on and hides the list until the request settles. The success handler
     * reverses this, while the error handler leaves both hidden.
     */
    private void loadNotifications() {
        progressBar.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);

        notifications = new ArrayList<>();
        // Passed to the request empty, so no extra headers are added.
        Map<String, String> header = new HashMap<>();

        HeaderJsonArrayRequest request = new HeaderJsonArrayRequest("http://app-backend.example/api/notifications.php",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("NotifiResponse", String.valueOf(response));
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);

                        // Each entry must carry all six keys. If getString throws for any of them,
                        // that item is dropped and the loop moves to the next index, so 5 entries
                        // with one missing "image" yield 4 rows.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject object = response.getJSONObject(i);
                                NotificationItem item = new NotificationItem();
                                item.setId(object.getString("id"));
                                item.setTitle(object.getString("title"));
                                item.setContent(object.getString("content"));
                                item.setImage(object.getString("image"));
                                item.setNotTime(object.getString("not_time"));
                                item.setNotDate(object.getString("not_date"));

                                notifications.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The adapter is built after the loop, so it only ever sees the fully
                        // parsed list.
                        adapter = new NotificationAdapter(Notification.this, notifications, Notification.this, recyclerView);
                        recyclerView.setAdapter(adapter);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Leaves the screen with neither spinner nor list and shows no message;
                        // nothing here tries the request again.
                        progressBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                    }
                }, header);
        // Rethrowing from retry ends the request at its first failure, so each load gets one
        // attempt bounded by a 500000 ms timeout.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 500000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 500000;
            }
        });

        // Creates a new queue for each call; the finished listener stops it once this single
        // request completes, whether it succeeded or failed.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @Override
    public void onBackPressed() {
        // Finishing before starting Home keeps this screen off the back stack.
        finish();
        startActivity(new Intent(getBaseContext(), Home.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_notification);

        getSupportActionBar().setTitle("Notifications");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        RelativeLayout rl_back = findViewById(R.id.rel_main);
        progressBar = (ProgressBar) findViewById(R.id.pbar);
        // Hidden only until loadNotifications shows it again at the end of onCreate.
        progressBar.setVisibility(View.GONE);

        recyclerView = (RecyclerView) findViewById(R.id.rv_notification);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        loadNotifications();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the up arrow enabled in onCreate the same way as the back key; the superclass is
        // still called for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
