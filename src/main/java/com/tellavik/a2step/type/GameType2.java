/*
 * Shows a two-column grid of six fixed game-type tiles for the game passed in through the
 * launching Intent. The tiles use type ids 19 to 24, which GameTypeAdapter sends to StarlineBid.
 * onCreate reads the game extras, titles the action bar, wires up the views and checks
 * connectivity before loadGameTypes builds the list and hands it to a new GameTypeAdapter;
 * pull-to-refresh repeats the check and the rebuild. Unlike GameType1, the title carries only the
 * open time, and the close time is just forwarded with each tile.
 */
package com.tellavik.a2step.type;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.network.json.NetworkUtils;

import com.tellavik.R;
import com.tellavik.a3step.Home;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GameType2 extends AppCompatActivity {

    TextView noInternetView;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    GameTypeAdapter adapter;

    boolean isConnected;
    /**
     * These empty defaults remain only when the Intent has no extras bundle; with a bundle, a
     * missing key yields null.
     */
    String gameId = "", gameTitle = "", gameMarket = "", gameOpen = "", gameClose = "";
    List<GameTypeItem> items = new ArrayList<>();

    /**
     * Starts from a fresh list on each call so refreshes don't duplicate tiles. Every id here must
     * stay inside the 19 to 24 range that GameTypeAdapter routes to StarlineBid, or tapping the
     * tile does nothing.
     */
    private void loadGameTypes() {
        items = new ArrayList<>();
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "19", "Odd Even", R.drawable.ic_oddeven));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "20", "Single Digits", R.drawable.ic_singledigits));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "21", "Single Pana", R.drawable.ic_singlepana));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "22", "Double Pana", R.drawable.ic_doublepana));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "23", "Triple Pana", R.drawable.ic_triplepana));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "24", "SP, DP, TP", R.drawable.ic_spdptp));

        adapter = new GameTypeAdapter(GameType2.this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        // The list is built synchronously, so the spinner is cleared in the same pass that started
        // it.
        swipeRefreshLayout.setRefreshing(false);
        // With two columns and six tiles, positions 0 and 5 take a whole row each, giving the rows
        // 0 | 1,2 | 3,4 | 5.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first and the sixth tile fill the whole row
                return (position == 0 || position == 5) ? 2 : 1;
            }
        });
    }

    /**
     * Turns "HH:mm:ss" into a 12-hour time, so "21:00:00" becomes "09:00 PM"; input that doesn't
     * parse returns null.
     */
    public String formatTime(String inputTime) {
        SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("hh:mm a");

        String outputTime = null;
        try {
            Date date = inputFormat.parse(inputTime);
            outputTime = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return outputTime;
    }

    /**
     * Back starts Home and finishes this screen instead of returning to whatever opened it.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getBaseContext(), Home.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_type);
        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
            gameMarket = getIntent().getStringExtra("gameMarket");
            gameOpen = getIntent().getStringExtra("gameOpen");
            gameClose = getIntent().getStringExtra("gameClose");
        }
        // Only the open time is shown, giving a title such as "Title, 09:00 PM".
        String open_close = ", " + formatTime(gameOpen);
        getSupportActionBar().setTitle(gameTitle + open_close);
        SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
        String uId = preferences.getString("uId", "");
        noInternetView = findViewById(R.id.internet_not);
        swipeRefreshLayout = findViewById(R.id.sl_data);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        recyclerView = findViewById(R.id.rv_list);
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        // A refresh checks connectivity again. When offline it shows the notice and stops the
        // spinner; when online it rebuilds the tiles.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
                if (!isConnected) {
                    noInternetView.setVisibility(View.VISIBLE);
                    swipeRefreshLayout.setRefreshing(false);
                } else {
                    noInternetView.setVisibility(View.GONE);
                    loadGameTypes();
                }
            }
        });

        // The tiles appear at start only when a network is available.
        isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!isConnected) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
            // Deferred until the view is attached so the indicator can be shown before
            // loadGameTypes hides it.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    loadGameTypes();

                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar goes to Home like onBackPressed, and the event is still handed to
        // the superclass.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
