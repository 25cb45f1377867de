/*
 * Runs a digit-betting screen. The user taps one of ten digits, enters points in a bottom sheet,
 * and the bid is posted to a remote endpoint. After every submit attempt, successful or not, the
 * wallet balance and today's per-digit bid totals are fetched again, so the history grid and the
 * toolbar badge follow the server. A countdown runs from the current time to the game time, and
 * when it ends it opens the wheel screen. The per-digit totals, the available amount and the sheet
 * flag are shared fields that the network callbacks and the sheet rewrite.
 */
package com.tellavik.a4step.bid.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import app.network.json.StaticJsonParser;
import app.common.ui.bid.adapter.ItemClickListener;
import app.common.ui.bid.adapter.HistoryAdapter;
import app.common.ui.bid.adapter.DigitAdapter;
import app.common.ui.bid.adapter.BidItem;

import com.tellavik.R;
import com.tellavik.a3step.RouletteGame;
import com.tellavik.a3step.RouletteWheel;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ItemClickListener so that the digit adapter reports taps through onItemClick, which
 * opens the bid sheet.
 */
public class RouletteBid extends AppCompatActivity implements ItemClickListener {
    /**
     * Game identifiers are filled from intent extras in onCreate; if there are no extras, the
     * empty defaults go out unchanged in every request.
     */
    String gameId = "";
    String gameName = "";
    /**
     * openTime and closeTime are only forwarded with each bid, while gameTime is the HH:mm:ss
     * target of the on-screen countdown.
     */
    String openTime = "";
    String closeTime = "";
    String gameTime = "";
    String userId = "";
    /**
     * Raw server text of the balance; it is parsed again each time a sheet opens or a bid is
     * checked, and text that fails to parse counts as 0.
     */
    String availAmount = "";

    /**
     * historyList shows the per-digit totals in three columns; digitList shows the tappable digits
     * in five columns.
     */
    RecyclerView historyList, digitList;
    List<BidItem> historyItems = new ArrayList<>();
    List<BidItem> digitItems = new ArrayList<>();

    /**
     * Both are overwritten by each bid response and are read only inside that response handler.
     */
    StaticJsonParser parser;
    JSONObject response;
    TextView timeText;

    HistoryAdapter historyAdapter;
    DigitAdapter digitAdapter;

    /**
     * Each pointsN holds "<total> Points" for digit N; loadHistory resets all ten and rebuilds
     * them from the server.
     */
    String points0 = "0 Points", points1 = "0 Points", points2 = "0 Points", points3 = "0 Points", points4 = "0 Points",
            points5 = "0 Points", points6 = "0 Points", points7 = "0 Points", points8 = "0 Points", points9 = "0 Points";

    // Non-empty while a bid sheet is showing, so only one opens at a time
    String sheetState = "";

    /**
     * Parsed from the last wallet response that held a number; zero hides the toolbar badge.
     */
    double walletBalance = 0;
    /**
     * Stays null until onCreateOptionsMenu runs, which can happen after the wallet response
     * arrives.
     */
    TextView walletBadge;
    /**
     * Created in startCountdown and cancelled in onDestroy.
     */
    CountDownTimer countDownTimer;

    /**
     * Posts one bid for one digit and shows the progress bar in place of the button while the
     * request runs. Every outcome (accepted, error flag set, unreadable JSON or network failure)
     * restores the button and dismisses the sheet, which clears sheetState through its dismiss
     * listener. It then refreshes both the wallet and the history.
     */
    private void submitBid(Button button, ProgressBar progressBar, String digit, String point, BottomSheetDialog dialog) {
        button.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        Uri.Builder builder = Uri.parse("http://game-api.example/api/roulette_gaming.php").buildUpon();
        builder.appendQueryParameter("type", "start");
        builder.appendQueryParameter("u_id", userId);
        builder.appendQueryParameter("g_id", gameId);
        builder.appendQueryParameter("game_name", gameName);
        builder.appendQueryParameter("from_time", openTime);
        builder.appendQueryParameter("to_time", closeTime);
        builder.appendQueryParameter("sub_game", "");
        builder.appendQueryParameter("digits", digit);
        builder.appendQueryParameter("points", point);

        // The same fields are sent as the POST form body through getParams below.
        Request<String> stringRequest = new StringRequest(Request.Method.POST, "http://game-api.example/api/roulette_gaming.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responsebody) {
                Log.e("ApiDetails", ":Response:" + responsebody);
                parser = new StaticJsonParser(responsebody);
                response = parser.parse();
                try {
                    // The error flag is compared as the text "false". Inside the success branch a
                    // non-empty bid_error is shown in place of msg:
                    // {"error":"false","bid_error":"","msg":"Bid placed"} toasts "Bid placed". A
                    // missing key lands in the JSONException branch, which runs the same cleanup.
                    if (response.getString("error").equals("false")) {
                        if (!response.getString("bid_error").isEmpty()) {
                            Toast.makeText(RouletteBid.this, response.getString("bid_error"), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(RouletteBid.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(RouletteBid.this, response.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                    button.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    dialog.dismiss();
                    fetchWalletAmount(userId);
                    loadHistory();
                } catch (JSONException e) {
                    button.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    dialog.dismiss();
                    fetchWalletAmount(userId);
                    loadHistory();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                button.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
                fetchWalletAmount(userId);
                loadHistory();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<String, String>();
                postParam.put("type", "start");
                postParam.put("u_id", userId);
                postParam.put("g_id", gameId);
                postParam.put("game_name", gameName);
                postParam.put("from_time", openTime);
                postParam.put("to_time", closeTime);
                postParam.put("sub_game", "");
                postParam.put("digits", digit);
                postParam.put("points", point);
                return postParam;
            }
        };
        // Timeout is 50 seconds; retry rethrows the error, so a timed-out request fails at once
        // instead of being sent again.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        // A fresh queue is made for each request, and the finished listener stops it once this
        // request completes so its worker threads do not linger.
        RequestQueue queue = Volley.newRequestQueue(RouletteBid.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Time of day only, in the same HH:mm:ss pattern that startCountdown parses.
     */
    private String currentTime() {
        return new SimpleDateFormat("HH:mm:ss").format(new Date());
    }

    /**
     * longValue drops the fraction before formatting. DecimalFormat uses only the last grouping
     * interval, so the pattern groups by threes: 1234567.9 becomes 1234567 and then "1,234,567" in
     * a locale with comma separators.
     */
    public static String formatAmount(Number number) {
        long amount = number.longValue();
        DecimalFormat formatter = new DecimalFormat("#,##,###");
        return formatter.format(amount);
    }

    /**
     * Builds a new list and a new adapter on each call instead of updating the old ones; adding
     * digits 0 to 9 in order fixes each total's position in the grid.
     */
    private void populateHistory(String points0, String points1, String points2, String points3, String points4, String points5,
                                 String points6, String points7, String points8, String points9) {
        historyItems = new ArrayList<>();
        historyItems.add(new BidItem("0", points0, "history"));
        historyItems.add(new BidItem("1", points1, "history"));
        historyItems.add(new BidItem("2", points2, "history"));
        historyItems.add(new BidItem("3", points3, "history"));
        historyItems.add(new BidItem("4", points4, "history"));
        historyItems.add(new BidItem("5", points5, "history"));
        historyItems.add(new BidItem("6", points6, "history"));
        historyItems.add(new BidItem("7", points7, "history"));
        historyItems.add(new BidItem("8", points8, "history"));
        historyItems.add(new BidItem("9", points9, "history"));
        historyAdapter = new HistoryAdapter(RouletteBid.this, historyItems);
        historyList.setAdapter(historyAdapter);
    }

    /**
     * Digit items carry only their label; the activity is passed as the click listener so taps
     * reach onItemClick.
     */
    private void populateDigits() {
        digitItems = new ArrayList<>();
        digitItems.add(new BidItem("0"));
        digitItems.add(new BidItem("1"));
        digitItems.add(new BidItem("2"));
        digitItems.add(new BidItem("3"));
        digitItems.add(new BidItem("4"));
        digitItems.add(new BidItem("5"));
        digitItems.add(new BidItem("6"));
        digitItems.add(new BidItem("7"));
        digitItems.add(new BidItem("8"));
        digitItems.add(new BidItem("9"));
        digitAdapter = new DigitAdapter(RouletteBid.this, digitItems, this);
        digitList.setAdapter(digitAdapter);
    }

    /** A digit's label counts all of the user's bids on it: "75 Points" and a bid of 20 give "95 Points". */
    private String addPoints(String label, String points) {
        return (Integer.parseInt(label.replace(" Points", "")) + Integer.parseInt(points)) + " Points";
    }

    /**
     * All ten totals are reset to zero before the request so that a reload does not add onto
     * earlier sums. The request then asks for today's bids for this game and user.
     */
    private void loadHistory() {
        points0 = "0 Points";
        points1 = "0 Points";
        points2 = "0 Points";
        points3 = "0 Points";
        points4 = "0 Points";
        points5 = "0 Points";
        points6 = "0 Points";
        points7 = "0 Points";
        points8 = "0 Points";
        points9 = "0 Points";

        // The date comes from the device clock, formatted as yyyy-MM-dd.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JsonArrayRequest historyRequest = new JsonArrayRequest("http://game-api.example/api/roulette_gaming.php?type=view&date=" + date + "&g_id=" + gameId
                + "&u_id=" + userId,
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray responseBody) {
                        // Points are summed per digit, entries whose digits value is not 0 to 9
                        // are ignored, and an element that fails to parse is logged and skipped
                        // while the rest still count. Example:
                        // [{"digits":"3","points":"20"},{"digits":"3","points":"5"}] leaves
                        // points3 as "25 Points".
                        for (int g = 0; g < responseBody.length(); g++) {
                            try {
                                JSONObject bid = responseBody.getJSONObject(g);
                                String digit = bid.getString("digits");
                                String points = bid.getString("points");

                                if (digit.equalsIgnoreCase("0")) {
                                    points0 = addPoints(points0, points);
                                } else if (digit.equalsIgnoreCase("1")) {
                                    points1 = addPoints(points1, points);
                                } else if (digit.equalsIgnoreCase("2")) {
                                    points2 = addPoints(points2, points);
                                } else if (digit.equalsIgnoreCase("3")) {
                                    points3 = addPoints(points3, points);
                                } else if (digit.equalsIgnoreCase("4")) {
                                    points4 = addPoints(points4, points);
                                } else if (digit.equalsIgnoreCase("5")) {
                                    points5 = addPoints(points5, points);
                                } else if (digit.equalsIgnoreCase("6")) {
                                    points6 = addPoints(points6, points);
                                } else if (digit.equalsIgnoreCase("7")) {
                                    points7 = addPoints(points7, points);
                                } else if (digit.equalsIgnoreCase("8")) {
                                    points8 = addPoints(points8, points);
                                } else if (digit.equalsIgnoreCase("9")) {
                                    points9 = addPoints(points9, points);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        populateHistory(points0, points1, points2, points3, points4, points5, points6, points7, points8, points9);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a failed request the grid is still drawn, showing the zeroed totals.
                populateHistory(points0, points1, points2, points3, points4, points5, points6, points7, points8, points9);
            }
        });
        // Same policy as the bid request: 50 second timeout and no second attempt.
        historyRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(RouletteBid.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(historyRequest);
    }

    /**
     * Scales by 10^places, rounds half up with Math.round, then divides back. Example: 123.456
     * with 1 place gives 1234.56, then 1235, then 123.5. Negative places are rejected.
     */
    public static double roundToPlaces(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp / factor;
    }

    /**
     * Called both after the menu is created and after a wallet response, whichever comes last; the
     * null check covers a response that arrives before the menu exists.
     */
    private void updateWalletBadge() {
        if (walletBadge != null) {
            // Exactly zero, which includes a balance that was never loaded, hides the badge;
            // visibility is changed only when it differs from the current value.
            if (walletBalance == 0) {
                if (walletBadge.getVisibility() != View.GONE) {
                    walletBadge.setVisibility(View.GONE);
                }
            } else {
                walletBadge.setText(formatAmount(walletBalance));
                if (walletBadge.getVisibility() != View.VISIBLE) {
                    walletBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Posts type=wallet with the user id and reads avail_amount from the JSON reply into both
     * availAmount and walletBalance.
     */
    private void fetchWalletAmount(String userId) {
        Request<String> stringRequest = new StringRequest(Request.Method.POST, "http://game-api.example/api/check_avail_amount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String responsebody) {
                Log.e("AvlMResponse", responsebody);
                JSONObject response;
                try {
                    response = new JSONObject(responsebody);
                    if (response.has("avail_amount")) {
                        availAmount = response.getString("avail_amount");
                        // org.json returns the text "null" for a JSON null; mapping it to empty
                        // makes later parses fall back to 0 in the sheet.
                        if (availAmount == null || availAmount.equalsIgnoreCase("null")) {
                            availAmount = "";
                        }
                        // Text that is not a number leaves walletBalance at its previous value,
                        // while availAmount already holds the new text.
                        try {
                            walletBalance = Double.parseDouble(availAmount);
                        } catch (NumberFormatException e) {
                        }
                    }
                    // The badge is refreshed even when the reply has no avail_amount key, and then
                    // shows the unchanged balance.
                    updateWalletBadge();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A network failure leaves the balance and the badge as they were.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParam = new HashMap<String, String>();
                postParam.put("type", "wallet");
                postParam.put("user_id", userId);
                return postParam;
            }
        };
        // Timeout is 5,000,000 ms, and retry rethrows, so there is no second attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Taps are ignored while a sheet is open, so a second sheet cannot stack on the first.
     */
    @Override
    public void onItemClick(String digit) {
        Log.e("RouletteBidLog", ":Clicked On:" + digit);
        if (sheetState.isEmpty()) {
            showBidSheet(digit);
        }
    }

    /**
     * Both times parse as times of day on the same base date, so diff is close minus open in
     * milliseconds. Splitting it into days, hours, minutes and seconds and summing them back gives
     * the same value for a non-negative diff. Example: open 10:15:30 and close 11:00:00 give
     * 2,670,000 ms, which is 44 min 30 s.
     */
    public void startCountdown(String openTime, String closeTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
        Date openTimeDate = null, closeTimeDate = null;
        try {
            openTimeDate = simpleDateFormat.parse(openTime);
            closeTimeDate = simpleDateFormat.parse(closeTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long diff = closeTimeDate.getTime() - openTimeDate.getTime();

        long seconds = diff / 1000 % 60;
        long minutes = diff / (60 * 1000) % 60;
        long hours = diff / (60 * 60 * 1000) % 24;
        long days = diff / (24 * 60 * 60 * 1000);
        final NumberFormat twoDigits = new DecimalFormat("00");
        long duration = (TimeUnit.DAYS.toMillis(days))
                + (TimeUnit.MINUTES.toMillis(minutes)) + (TimeUnit.HOURS.toMillis(hours))
                + (TimeUnit.SECONDS.toMillis(seconds));
        countDownTimer = new CountDownTimer(duration, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

                // Each field is what remains after removing the larger unit: hours within a day,
                // minutes within an hour, seconds within a minute. With 2,669,000 ms left the text
                // is "00:44:29".
                String timeLeft = ((twoDigits.format(TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)))) + ":" +
                        twoDigits.format((TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - (TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))))) + ":" +
                        twoDigits.format((TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - (TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)))))
                );
                timeText.setText(timeLeft);
            }

            @Override
            public void onFinish() {
                // When the countdown ends, the wheel screen is launched unless this activity is
                // already finishing; this activity itself is not finished.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            startActivity(new Intent(getBaseContext(), RouletteWheel.class));
                            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * sheetState is set before anything else so that onItemClick ignores further taps; only the
     * dismiss listener clears it.
     */
    @SuppressLint("SetTextI18n")
    public void showBidSheet(String digit) {
        sheetState = "Opend";
        View sheetView = View.inflate(this, R.layout.wallet_alert_2, null);
        BottomSheetDialog dialog = new BottomSheetDialog(this, R.style.BottomSheetDialogTheme);
        dialog.setContentView(sheetView);
        dialog.setCancelable(true);
        dialog.show();
        TextView wallBalance = sheetView.findViewById(R.id.wal_avl_price);
        EditText points = sheetView.findViewById(R.id.ed_points);
        RadioGroup pointsGroup = sheetView.findViewById(R.id.ponts_r_g);

        // Each radio choice adds its amount to the typed points, with empty text counting as 0:
        // "40" followed by the 25 button gives "65". The listener fires only when the checked
        // button changes, so tapping the already-checked button adds nothing.
        pointsGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.p_rb_button_1: {
                        int currentPoints = 0;
                        if (!points.getText().toString().trim().isEmpty()) {
                            currentPoints = Integer.parseInt(points.getText().toString().trim());
                        }
                        points.setText((10 + currentPoints) + "");
                        // Keeps the cursor at the end of the new text.
                        points.setSelection(points.getText().length());
                        break;
                    }
                    case R.id.p_rb_button_2: {
                        int currentPoints = 0;
                        if (!points.getText().toString().trim().isEmpty()) {
                            currentPoints = Integer.parseInt(points.getText().toString().trim());
                        }
                        points.setText((25 + currentPoints) + "");
                        points.setSelection(points.getText().length());
                        break;
                    }
                    case R.id.p_rb_button_3: {
                        int currentPoints = 0;
                        if (!points.getText().toString().trim().isEmpty()) {
                            currentPoints = Integer.parseInt(points.getText().toString().trim());
                        }
                        points.setText((50 + currentPoints) + "");
                        points.setSelection(points.getText().length());
                        break;
                    }
                    case R.id.p_rb_button_4: {
                        int currentPoints = 0;
                        if (!points.getText().toString().trim().isEmpty()) {
                            currentPoints = Integer.parseInt(points.getText().toString().trim());
                        }
                        points.setText((100 + currentPoints) + "");
                        points.setSelection(points.getText().length());
                        break;
                    }
                    case R.id.p_rb_button_5: {
                        int currentPoints = 0;
                        if (!points.getText().toString().trim().isEmpty()) {
                            currentPoints = Integer.parseInt(points.getText().toString().trim());
                        }
                        points.setText((200 + currentPoints) + "");
                        points.setSelection(points.getText().length());
                        break;
                    }
                    case R.id.p_rb_button_6: {
                        int currentPoints = 0;
                        if (!points.getText().toString().trim().isEmpty()) {
                            currentPoints = Integer.parseInt(points.getText().toString().trim());
                        }
                        points.setText((500 + currentPoints) + "");
                        points.setSelection(points.getText().length());
                        break;
                    }
                    default:
                        break;
                }
            }
        });

        // The sheet shows availAmount rounded to one place; text that does not parse shows 0.0.
        double avl = 0;
        try {
            avl = Double.parseDouble(availAmount);
        } catch (NumberFormatException e) {
        }
        wallBalance.setText(getString(R.string.a_balance) + "\n₹" + roundToPlaces(avl, 1));

        Button submit = sheetView.findViewById(R.id.btn_subm);
        ProgressBar pBar = sheetView.findViewById(R.id.pbar_subm);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in this order: empty input, below the minimum, then cost above the
                // balance. Price and minimum come from the "orgDetails" preferences and default to
                // 1 and 10. The minimum test is strict, so 10 points passes and 5 is rejected.
                // With a price of 2, 60 points cost 120, which is refused against a balance of
                // 100.
                String point = points.getText().toString().trim();
                SharedPreferences sharedPreferences = getSharedPreferences("orgDetails", MODE_PRIVATE);
                String pPrice = sharedPreferences.getString("point_price", "1");
                String pMin = sharedPreferences.getString("point_minimum", "10");
                // Parts that fail to parse become 0, so non-numeric points are rejected by the
                // minimum check whenever the minimum is above zero.
                double currentPoints = 0;
                try {
                    currentPoints = Double.parseDouble(point);
                } catch (NumberFormatException e) {
                }
                double pointPrice = 0;
                try {
                    pointPrice = Double.parseDouble(pPrice);
                } catch (NumberFormatException e) {
                }
                double pointMin = 0;
                try {
                    pointMin = Double.parseDouble(pMin);
                } catch (NumberFormatException e) {
                }
                double totalCost = pointPrice * currentPoints;
                double walletAvl = 0;
                try {
                    walletAvl = Double.parseDouble(availAmount);
                } catch (NumberFormatException e) {
                }
                if (point.isEmpty()) {
                    Toast.makeText(RouletteBid.this, "Enter Points", Toast.LENGTH_SHORT).show();
                    points.setCursorVisible(true);
                    points.requestFocus();
                } else if (currentPoints < pointMin) {
                    Toast.makeText(RouletteBid.this, "Points should be greater than " + pMin, Toast.LENGTH_SHORT).show();
                    points.setCursorVisible(true);
                    points.requestFocus();
                } else if (totalCost > walletAvl) {
                    Toast.makeText(RouletteBid.this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
                } else {
                    // The trimmed text is sent exactly as typed, not the parsed number.
                    submitBid(submit, pBar, digit, point, dialog);
                }
            }
        });

        // Runs on every kind of dismissal (swipe, back, tap outside, or submitBid), so sheetState
        // is always cleared when the sheet closes.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dismissedDialog) {
                dialog.dismiss();
                sheetState = "";
            }
        });
    }

    /**
     * Back goes explicitly to RouletteGame and finishes this screen instead of using the default
     * back behaviour.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(getBaseContext(), RouletteGame.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();
    }

    /**
     * Cancelling the timer stops ticks from writing to this screen's views and stops onFinish from
     * launching the wheel after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        countDownTimer.cancel();
        super.onDestroy();
    }

    /**
     * The ids are read from the session and the extras before loadHistory and fetchWalletAmount,
     * because both requests send them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_roulette_bid);
        getSupportActionBar().setTitle("Roulette Game");
        // The user id comes from the "teraSession" preferences under "uId", and is empty when
        // absent.
        SharedPreferences appSession = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = appSession.getString("uId", "");
        CardView bidView = findViewById(R.id.cv_bid_view);
        timeText = findViewById(R.id.tv_time);

        // Without extras the game fields stay empty, while the countdown still parses gameTime.
        if (getIntent().getExtras() != null) {
            gameId = getIntent().getStringExtra("gameId");
            gameName = getIntent().getStringExtra("gameName");
            openTime = getIntent().getStringExtra("gameOpen");
            closeTime = getIntent().getStringExtra("gameClose");
            gameTime = getIntent().getStringExtra("gameTime");
        }
        historyList = findViewById(R.id.rv_list1);
        historyList.setLayoutManager(new GridLayoutManager(RouletteBid.this, 3));
        historyList.setNestedScrollingEnabled(false);
        digitList = findViewById(R.id.rv_list2);
        digitList.setLayoutManager(new GridLayoutManager(RouletteBid.this, 5));
        digitList.setNestedScrollingEnabled(false);

        loadHistory();
        populateDigits();

        Log.e("RouletteBidLog", ":::" + gameTime);

        // The countdown runs from the device's current time of day to the game time.
        startCountdown(currentTime(), gameTime);
        fetchWalletAmount(userId);
    }

    /**
     * Looks up the badge inside the wallet item's action view; the update shows a balance that has
     * already loaded.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.top_menu2, menu);
        walletBadge = (TextView) menu.findItem(R.id.wallet).getActionView().findViewById(R.id.wallet_badge);
        updateWalletBadge();
        return true;
    }

    /**
     * The toolbar home arrow behaves like back: it opens RouletteGame and finishes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getBaseContext(), RouletteGame.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
