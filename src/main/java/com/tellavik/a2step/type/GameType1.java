/*
 * Shows a two-column grid of ten fixed game-type tiles for the game passed in through the
 * launching Intent, and returns to Home when the user leaves. onCreate reads the game extras into
 * fields, titles the action bar with the open and close times converted by formatTime, wires up
 * the views and checks connectivity. Only when a network is available does loadGameTypes run: it
 * builds the tile list from those fields and hands it to GameTypeAdapter. Pull-to-refresh repeats
 * the check and the rebuild. Every tile carries the same five game values and differs only by type
 * id, title and icon.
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

public class GameType1 extends AppCompatActivity {

    TextView noInternetView;
    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    GameTypeAdapter adapter;

    boolean isConnected;
    /**
     * These empty defaults remain only when the Intent has no extras bundle; with a bundle, a
     * missing key makes getStringExtra return null instead.
     */
    String gameId = "", gameTitle = "", gameMarket = "", gameOpen = "", gameClose = "";
    List<GameTypeItem> items = new ArrayList<>();

    /**
     * Starts from a fresh list so repeated refreshes don't append duplicate tiles, then installs a
     * new adapter over it. GameTypeAdapter matches on the type id strings to choose the bid
     * screen, so a new tile needs a matching branch there or tapping it does nothing.
     */
    private void loadGameTypes() {
        items = new ArrayList<>();
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "3", "Single Digits", R.drawable.ic_singledigits));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "4", "Jodi Digits", R.drawable.ic_jodidigits));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "8", "Single Pana", R.drawable.ic_singlepana));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "9", "Double Pana", R.drawable.ic_doublepana));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "10", "Triple Pana", R.drawable.ic_triplepana));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "17", "Half Sangam", R.drawable.ic_halfsangam));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "18", "Full Sangam", R.drawable.ic_fullsangam));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "2", "Odd Even", R.drawable.ic_oddeven));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "5", "Red Bracket", R.drawable.ic_redbracket));
        items.add(new GameTypeItem(gameId, gameTitle, gameMarket, gameOpen, gameClose, "11", "SP, DP, TP", R.drawable.ic_spdptp));

        // Each new adapter registers its own scroll listener on recyclerView in its constructor.
        adapter = new GameTypeAdapter(GameType1.this, recyclerView, items);
        recyclerView.setAdapter(adapter);
        // The list is built synchronously, so the spinner started in onCreate is stopped in the
        // same pass.
        swipeRefreshLayout.setRefreshing(false);
        // With two columns and ten tiles, positions 0 and 7 each take a whole row, giving the rows
        // 0 | 1,2 | 3,4 | 5,6 | 7 | 8,9.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The first and the eighth tile fill the whole row
                return (position == 0 || position == 7) ? 2 : 1;
            }
        });
    }

    /**
     * Converts a 24-hour time with seconds to a 12-hour time with an AM/PM marker, so "13:30:00"
     * becomes "01:30 PM" and "00:15:00" becomes "12:15 AM". Text that doesn't match HH:mm:ss
     * returns null. Both formats are created on each call, so no SimpleDateFormat instance is
     * shared.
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
     * Back starts Home with a left-to-right slide and finishes this screen instead of popping the
     * back stack.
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
        // Produces a title such as "Title, 09:00 AM-05:00 PM" from the raw open and close times.
        String open_close = ", " + formatTime(gameOpen) + "-" + formatTime(gameClose);
        getSupportActionBar().setTitle(gameTitle + open_close);
        SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
        String uId = preferences.getString("uId", "");
        noInternetView = findViewById(R.id.internet_not);
        swipeRefreshLayout = findViewById(R.id.sl_data);
        swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        recyclerView = findViewById(R.id.rv_list);
        // Two spans per row; loadGameTypes widens chosen tiles to both spans.
        layoutManager = new GridLayoutManager(this, 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(true);

        // Pull-to-refresh repeats the connectivity check. When offline it shows the notice and
        // stops the spinner; when online it hides the notice and rebuilds the tiles.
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

        // If no network is available at start, the grid stays empty until a refresh succeeds.
        isConnected = NetworkUtils.isNetworkAvailable(getBaseContext());
        if (!isConnected) {
            noInternetView.setVisibility(View.VISIBLE);
            swipeRefreshLayout.setRefreshing(false);
        } else {
            noInternetView.setVisibility(View.GONE);
            // Posting defers the work until the view is attached, so the refresh indicator can be
            // shown before loadGameTypes turns it off.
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
        // The action-bar Up arrow does the same as onBackPressed, and the event still goes to the
        // superclass afterwards.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
