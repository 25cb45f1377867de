/*
 * Lets a signed-in user build a list of digit bids for one game and bid type, check the list
 * against the wallet balance and post it to the server in a single request. onCreate reads the
 * game and bid type from the launching intent, sets the digit length filter and the session mode
 * for that type id, and starts loading the allowed numbers and the wallet balance. Add runs
 * addBid, which checks the typed digits against the loaded number list and a minimum point value,
 * then appends a BidItem to the shared bids list. Submit runs submitBids, which turns that list
 * into bidArray and totalPoints; showWalletAlert then asks for confirmation and submitBid posts
 * the bids. Both buttons check the session's cutoff time through isTimeAfter before acting, and
 * every submit outcome reloads the wallet badge through loadWallet.
 */
package com.tellavik.a4step.bid.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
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
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import app.network.json.NetworkUtils;
import app.network.json.StaticJsonParser;
import app.core.game.bid.points.BidAdapter;
import app.core.game.bid.points.BidItem;
import app.core.game.bid.points.BidRemoveListener;
import com.tellavik.R;
import com.tellavik.a4step.helper.DigitAdapter;
import com.tellavik.a4step.helper.NumberItem;

import com.tellavik.a2step.type.GameType1;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that also acts as the BidRemoveListener passed to each BidAdapter, so removing a row in
 * the list calls back into removeBid.
 */
public class GameBid extends AppCompatActivity implements BidRemoveListener {
    SwipeRefreshLayout refreshLayout;
    TextView noInternetText;
    /**
     * Result of the latest network availability check; set in onCreate and again on each
     * pull-to-refresh.
     */
    boolean connected;
    /**
     * User id read from the "teraSession" preferences, or "" when absent; it is sent with every
     * wallet and bid request.
     */
    String userId;
    StaticJsonParser responseParser;
    /**
     * Last parsed submit reply; it is read only inside submitBid's response listener.
     */
    JSONObject response;
    Button submitButton, addButton;
    LinearLayout typeLayout, sessionLayout;
    TextView dateView, walletBadge;
    EditText pointsInput;
    AutoCompleteTextView digitsInput;
    RadioButton openRadio, closeRadio;
    ProgressBar submitProgress;
    private DigitAdapter numberAdapter;
    RecyclerView pointsList;
    BidAdapter pointsAdapter;
    /**
     * Filled from intent extras in onCreate and left as "" when the activity starts without
     * extras. openTime and closeTime are appended to today's date and parsed as "yyyy-MM-dd
     * HH:mm:ss", so the cutoff checks only pass when they use HH:mm:ss form.
     */
    String gameId = "", gameTitle = "", openTime = "", closeTime = "", typeId = "", typeTitle = "";
    /**
     * Allowed numbers for the current type. Each loadNumbers call swaps in a new empty list and
     * fills it when the reply arrives, and findDigit checks typed digits against it.
     */
    private ArrayList<NumberItem> numbers = new ArrayList<>();
    /**
     * Either "open" or "close" for types that show the session radios, or "" for types 4 and 5.
     * Each BidItem stores it, and it decides which cutoff time applies.
     */
    String session = "open";
    /**
     * Parsed form of availAmount; it keeps its previous value when availAmount does not parse.
     */
    double walletAmount = 0.0;
    /**
     * Raw balance string from the server, set to "" when the server sends null; submitBids reads
     * "" as a balance of 0.
     */
    String availAmount = "";
    /**
     * The list that addBid appends to, removeBid removes from, and buildBidArray and sumPoints
     * read.
     */
    List<BidItem> bids = new ArrayList<>();
    /**
     * digitFound holds "find" or "". bidArray and totalPoints are written by submitBids and read
     * later by showWalletAlert and submitBid, so those two must run after it.
     */
    String digitFound = "", bidArray = "", totalPoints = "";

    /**
     * Posts the serialized bid list. The Submit button is hidden behind the progress bar until
     * either listener shows it again, so it cannot be pressed while the request is running. The
     * POST body comes from getParams below, so bidArray must already hold the value built by
     * submitBids.
     */
    private void submitBid(final Button submitButton, final ProgressBar submitProgress) {
        submitButton.setVisibility(View.GONE);
        submitProgress.setVisibility(View.VISIBLE);
        Uri.Builder builder = Uri.parse("http://bidserver.example/api/multibid_game.php").buildUpon();
        builder.appendQueryParameter("type","start");
        builder.appendQueryParameter("u_id",userId);
        builder.appendQueryParameter("g_id",gameId);
        builder.appendQueryParameter("from_time",openTime);
        builder.appendQueryParameter("to_time",closeTime);
        builder.appendQueryParameter("game_name",gameTitle);
        builder.appendQueryParameter("sub_game",typeTitle);
        builder.appendQueryParameter("bid_array",bidArray);
        Request<String> request = new StringRequest(Request.Method.POST, "http://bidserver.example/api/multibid_game.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("ApiDetails", ":Response:" + response );
                        // The reply is parsed with the app's StaticJsonParser and kept in the
                        // response field for the checks below.
                        responseParser = new StaticJsonParser(response);
                        GameBid.this.response = responseParser.parse();
                        try {
                            submitButton.setVisibility(View.VISIBLE);
                            submitProgress.setVisibility(View.GONE);
                            // An "error" value of "false" means the bids were accepted. The toast
                            // shows bid_error when it is non-empty, otherwise msg, and the
                            // activity then starts again with the same intent, which opens this
                            // screen for the same game and type with an empty bid list.
                            if (GameBid.this.response.getString("error").equals("false")) {
                                Toast.makeText(GameBid.this, !GameBid.this.response.getString("bid_error").isEmpty() ? GameBid.this.response.getString("bid_error") : GameBid.this.response.getString("msg"), Toast.LENGTH_SHORT).show();
                                GameBid.this.startActivity(GameBid.this.getIntent());
                            }else {
                                // Rejected submission; only the server's msg is shown and the
                                // current bid list stays as it is.
                                Toast.makeText(GameBid.this, GameBid.this.response.getString("msg"), Toast.LENGTH_SHORT).show();
                            }
                            // The wallet is reloaded after either outcome so the badge and
                            // availAmount show the balance after any deduction.
                            loadWallet(userId);
                        } catch (JSONException e){
                            loadWallet(userId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On network failure or timeout the button comes back so the user can submit
                // again, and the balance is refreshed.
                submitButton.setVisibility(View.VISIBLE);
                submitProgress.setVisibility(View.GONE);
                loadWallet(userId);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("type","start");
                params.put("u_id",userId);
                params.put("g_id",gameId);
                params.put("from_time",openTime);
                params.put("to_time",closeTime);
                params.put("game_name",gameTitle);
                params.put("sub_game",typeTitle);
                params.put("bid_array",bidArray);
                return params;
            }
        };
        // Timeout in milliseconds for one attempt.
        int socketTimeout = 50000;//50 seconds
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };
        request.setRetryPolicy(policy);
        // A new queue is made for each call, and the finished listener stops it once this single
        // request is done.
        RequestQueue queue = Volley.newRequestQueue(GameBid.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Adds up the points of all bids as doubles and skips empty or non-numeric values. The total
     * comes back as Java's double string: points "10", "25" and "x" give "35.0". submitBids and
     * showWalletAlert parse this string back into a number.
     */
    private String sumPoints() {
        double total = 0.0;
        for (BidItem bid : bids) {
            if (!bid.getPoints().isEmpty()) {
                try {
                    total += Double.parseDouble(bid.getPoints());
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return ""+total;
    }

    /**
     * Writes each bid as digit-points-session followed by "|". Bids (5, 10, open) and (45, 20, "")
     * give "5-10-open|45-20-|", with the trailing separator kept. An empty list gives "".
     */
    private String buildBidArray() {
        StringBuilder out = new StringBuilder();
        for (BidItem bid : bids) {
            out.append(bid.getDigit()).append("-").append(bid.getPoints()).append("-").append(bid.getSession()).append("|");
        }
        return bids.isEmpty() ? "" : "" + out;
    }

    /**
     * Opens the soft keyboard for a field that can take input. Posting to the view's queue delays
     * the request until the current touch event has been handled.
     */
    private void showKeyboard(final EditText field) {
        if (field.isEnabled() && field.isFocusable()) {
            field.post(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
                }
            });
        }
    }

    /**
     * longValue drops the fraction by cutting toward zero, then the digits are grouped. Java's
     * DecimalFormat uses only the gap after the last grouping separator, so this pattern groups by
     * threes: 1234567.9 gives "1,234,567", using the separator of the default locale.
     */
    public static String formatAmount(Number amount) {
        long wholeAmount = amount.longValue();
        DecimalFormat formatter = new DecimalFormat("#,##,###");
        return formatter.format(wholeAmount);
    }

    /**
     * Fetches the allowed numbers for a subgame. The name is joined into the URL as given, so
     * callers pass it already percent-encoded, for example "Single%20Digits". Until the reply
     * arrives, numbers is empty and every digit typed into addBid is rejected as invalid.
     */
    private void loadNumbers(String subgame) {
        numbers = new ArrayList<>();
        String url = "http://bidserver.example/api/number_master.php?sub_game=" + subgame;
        Log.e("Mainfff", url);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        // Entries without a "number" key are logged and skipped, and the remaining
                        // ones are still loaded.
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                String digit = jsonObject.getString("number");
                                numbers.add(new NumberItem(digit));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // A new adapter is built over the freshly filled list so the autocomplete
                        // suggestions match it, and the refresh spinner stops.
                        numberAdapter = new DigitAdapter(GameBid.this, R.layout.custom_row, numbers);
                        digitsInput.setAdapter(numberAdapter);
                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure numbers stays empty, so addBid rejects every digit until a
                        // later load succeeds.
                        refreshLayout.setRefreshing(false);
                    }
                });
        // Same single-attempt policy as submitBid: 50-second timeout and no retry.
        int socketTimeout = 50000;//50 seconds
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };
        jsonArrayRequest.setRetryPolicy(policy);
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }

    /**
     * Enables or disables Add and Submit based on the cutoff for the current session. "open" uses
     * openTime, "close" uses closeTime, and any other value (the "" session of types 4 and 5) uses
     * openTime. Each enabling branch returns early. Reaching the end means the cutoff has passed
     * or the time did not parse, and both buttons then show "Bidding Closed". For example, at
     * 14:00:00 with openTime "15:30:00" the cutoff is still ahead, so both buttons are enabled.
     */
    private void updateBidButtons() {
        if (session.equalsIgnoreCase("open")) {
            if (isTimeAfter(nowDateTime(), todayDate() + " " + openTime)) {
                addButton.setEnabled(true);
                submitButton.setEnabled(true);
                addButton.setText("Add");
                submitButton.setText("Submit");
                addButton.setTextColor(getResources().getColor(R.color.White));
                submitButton.setTextColor(getResources().getColor(R.color.White));
                addButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
                submitButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
                return;
            }
        } else if (session.equalsIgnoreCase("close")) {
            if (isTimeAfter(nowDateTime(), todayDate() + " " + closeTime)) {
                addButton.setEnabled(true);
                submitButton.setEnabled(true);
                addButton.setText("Add");
                submitButton.setText("Submit");
                addButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
                submitButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
                addButton.setTextColor(getResources().getColor(R.color.White));
                submitButton.setTextColor(getResources().getColor(R.color.White));
                return;
            }
        } else {
            if (isTimeAfter(nowDateTime(), todayDate() + " " + openTime)) {
                addButton.setEnabled(true);
                submitButton.setEnabled(true);
                addButton.setText("Add");
                submitButton.setText("Submit");
                addButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
                submitButton.setBackground(getResources().getDrawable(R.drawable.bttn_back));
                addButton.setTextColor(getResources().getColor(R.color.White));
                submitButton.setTextColor(getResources().getColor(R.color.White));
                return;
            }
        }
        addButton.setEnabled(false);
        submitButton.setEnabled(false);
        addButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
        submitButton.setBackground(getResources().getDrawable(R.drawable.buttonbackground_5));
        addButton.setTextColor(getResources().getColor(R.color.Black));
        submitButton.setTextColor(getResources().getColor(R.color.Black));
        addButton.setText("Bidding Closed");
        submitButton.setText("Bidding Closed");
    }

    /**
     * Today's date in the device's default time zone; only this date part is joined with openTime
     * or closeTime.
     */
    private String todayDate() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    /**
     * Current moment, formatted with the same pattern isTimeAfter parses.
     */
    private String nowDateTime() {
        Date currentDate = new Date();
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(currentDate);
    }

    /**
     * Returns true only when endTime is strictly later than startTime. Callers pass the current
     * time as startTime and the cutoff as endTime, so true means bidding is still open. Any parse
     * failure, such as a cutoff not in HH:mm:ss form, returns false and counts as closed. For
     * example, today 14:00:00 against today 15:30:00 gives true, and equal times give false.
     */
    public static boolean isTimeAfter(String startTime, String endTime) {
        try {
            final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date endDate = df.parse(endTime);
            final Date startDate = df.parse(startTime);
            return endDate.after(startDate);
        } catch (final Exception e) {
            return false;
        }
    }

    // Returns "find" when the digits are in the loaded number list, otherwise an empty string.
    private String findDigit(String digits, List<NumberItem> items) {
        String res = "";
        for (NumberItem number : items) {
            // The match is exact apart from case, and the loop stops at the first matching number.
            if (digits.equalsIgnoreCase(number.getNumber())) {
                res = "find";
                break;
            }
        }
        return res;
    }

    /**
     * Checks the inputs and adds one bid. The checks run in this order: empty digits; wrong length
     * for the type (3 needs 1 digit, 4 and 5 need 2, 8, 9 and 10 need 3, and any other type id
     * skips this check); digits not in the loaded number list; empty points; points below the
     * minimum. Both inputs are cleared and the bid is added only when every check passes. Each
     * failure shows a toast and moves focus to the field at fault.
     */
    private void addBid() {
        SharedPreferences orgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
        // Minimum points come from the "orgDetails" preferences with default "10". An unparseable
        // minimum leaves minimumPoint at 0.
        String minPoint = orgDetails.getString("point_minimum", "10");
        String sess = GameBid.this.session;
        String dgt = digitsInput.getText().toString().trim();
        String pt = pointsInput.getText().toString().trim();
        digitFound = findDigit(dgt, numbers);
        // Points that do not parse stay 0.0, so they fail the minimum check whenever the minimum
        // is above zero.
        double pointsValue = 0.0, minimumPoint = 0.0;
        try {
            pointsValue = Double.parseDouble(pt);
        } catch (NumberFormatException ignored) {
        }
        try {
            minimumPoint = Double.parseDouble(minPoint);
        } catch (NumberFormatException ignored) {
        }
        if (dgt.isEmpty()) {
            Toast.makeText(GameBid.this, "Enter Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else if ((GameBid.this.typeId.equalsIgnoreCase("3") && dgt.length() != 1) ||
                (GameBid.this.typeId.equalsIgnoreCase("4") && dgt.length() != 2) ||
                (GameBid.this.typeId.equalsIgnoreCase("5") && dgt.length() != 2) ||
                (GameBid.this.typeId.equalsIgnoreCase("8") && dgt.length() != 3) ||
                (GameBid.this.typeId.equalsIgnoreCase("9") && dgt.length() != 3) ||
                (GameBid.this.typeId.equalsIgnoreCase("10") && dgt.length() != 3)) {
            Toast.makeText(GameBid.this, "Invalid Digits", Toast.LENGTH_SHORT).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        } else if (!digitFound.isEmpty()) {
            if (pt.isEmpty()) {
                Toast.makeText(GameBid.this, "Enter Points", Toast.LENGTH_SHORT).show();
                pointsInput.setCursorVisible(true);
                pointsInput.requestFocus();
            } else if (pointsValue < minimumPoint) {
                Toast.makeText(GameBid.this, "Points should be greater than " + minPoint, Toast.LENGTH_SHORT).show();
                pointsInput.setCursorVisible(true);
                pointsInput.requestFocus();
            } else {
                pointsInput.setText("");
                digitsInput.setText("");
                // The session is captured at the moment of adding, so switching the radios later
                // does not change bids already in the list.
                bids.add(new BidItem(dgt, pt, sess));
                // A new adapter is bound over the same bids list each time; removeBid later talks
                // to this adapter.
                pointsAdapter = new BidAdapter(this, bids, GameBid.this);
                pointsList.setAdapter(pointsAdapter);
                pointsList.setVisibility(View.VISIBLE);
            }
        } else {
            Toast.makeText(GameBid.this, "Invalid Digits", Toast.LENGTH_LONG).show();
            digitsInput.setCursorVisible(true);
            digitsInput.requestFocus();
        }
    }

    /**
     * Builds the request data, then compares its cost with the balance before showing the
     * confirmation. Cost is total points times "point_price" from the preferences (default "1").
     * For example, three bids of 10 points at price 1 cost 30.0, so a balance of "25" gives "Low
     * balance in wallet!". When availAmount is "" or does not parse, the balance counts as 0 and
     * any positive cost is refused. An empty bid list is reported before the balance test runs.
     */
    private void submitBids() {
        this.bidArray = "";
        this.totalPoints = "";
        this.bidArray = buildBidArray();
        this.totalPoints = sumPoints();
        SharedPreferences orgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String pointPrice = orgDetails.getString("point_price", "1");
        double subTotal = 0.0, points = 0.0, price = 0.0, balance = 0.0;
        try {
            points = Double.parseDouble(this.totalPoints);
        } catch (NumberFormatException ignored) {
        }
        try {
            price = Double.parseDouble(pointPrice);
        } catch (NumberFormatException ignored) {
        }
        subTotal = price * points;
        try {
            balance = Double.parseDouble(this.availAmount);
        } catch (NumberFormatException ignored) {
        }
        if (bids.size() == 0) {
            Toast.makeText(GameBid.this, "No Bid Added", Toast.LENGTH_SHORT).show();
        } else if (subTotal > balance) {
            Toast.makeText(GameBid.this, "Low balance in wallet!", Toast.LENGTH_SHORT).show();
        } else {
            showWalletAlert();
        }
    }

    /**
     * Hides the badge when walletAmount is exactly 0 and otherwise shows it through formatAmount.
     * The null check covers loadWallet finishing before onCreateOptionsMenu has bound the badge;
     * onCreateOptionsMenu calls this again once it has.
     */
    private void updateWalletBadge() {
        if (walletBadge != null) {
            if (walletAmount == 0) {
                if (walletBadge.getVisibility() != View.GONE) {
                    walletBadge.setVisibility(View.GONE);
                }
            } else {
                walletBadge.setText(formatAmount(walletAmount));
                if (walletBadge.getVisibility() != View.VISIBLE) {
                    walletBadge.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @SuppressLint("SetTextI18n")
    private void showWalletAlert() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.wallet_alert_1);
        dialog.setCancelable(false);
        TextView tv_title = dialog.findViewById(R.id.tv_title);
        TextView tv_bids = dialog.findViewById(R.id.tv_bids);
        TextView tv_amount = dialog.findViewById(R.id.tv_amount);
        TextView tv_bwallet = dialog.findViewById(R.id.tv_bwallet);
        TextView tv_awallet = dialog.findViewById(R.id.tv_awallet);

        SharedPreferences orgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String pointPrice = orgDetails.getString("point_price", "1");
        double subTotal = 0.0, points = 0.0, price = 0.0;
        try {
            points = Double.parseDouble(this.totalPoints);
        } catch (NumberFormatException ignored) {
        }
        try {
            price = Double.parseDouble(pointPrice);
        } catch (NumberFormatException ignored) {
        }
        subTotal = price * points;
        double walletBefore = 0.0, walletAfter = 0.0;
        try {
            // walletAmount is already a double; turning it into a string and back gives the same
            // value.
            walletBefore = Double.parseDouble("" + GameBid.this.walletAmount);
            walletAfter = walletBefore - subTotal;
        } catch (NumberFormatException ignored) {
        }
        tv_title.setText("" + GameBid.this.gameTitle + " (" + GameBid.this.typeTitle + ")");
        tv_bids.setText("" + bids.size());
        tv_amount.setText("" + formatPoints(subTotal));
        tv_bwallet.setText("" + formatPoints(walletBefore));
        tv_awallet.setText("" + formatPoints(walletAfter));
        Button cancel = dialog.findViewById(R.id.btt_cancel);
        Button submit = dialog.findViewById(R.id.btt_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog closes first, then the Submit button and progress bar of the activity
                // are handed to submitBid.
                GameBid.this.submitBid(GameBid.this.submitButton, GameBid.this.submitProgress);
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.show();
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * Asks for the balance with a POST of type=wallet. When the reply holds "avail_amount", the
     * raw string is stored and parsed into walletAmount, and the badge is then redrawn. A "null"
     * value in any case becomes "", which keeps walletAmount at its old value and makes submitBids
     * see a balance of 0. Without that key, only the badge redraw runs and the refresh spinner is
     * not stopped here.
     */
    private void loadWallet(final String userId) {
        Request<String> request = new StringRequest(Request.Method.POST, "http://bidserver.example/api/check_avail_amount.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AvlMResponse", response);
                        JSONObject mainObject;
                        try {
                            mainObject = new JSONObject(response);
                            if (mainObject.has("avail_amount")) {
                                GameBid.this.availAmount = mainObject.getString("avail_amount");
                                if (GameBid.this.availAmount == null || GameBid.this.availAmount.equalsIgnoreCase("null")) {
                                    GameBid.this.availAmount = "";
                                }
                                try {
                                    walletAmount = Double.parseDouble(availAmount);
                                } catch (NumberFormatException ignored) {
                                }
                                refreshLayout.setRefreshing(false);
                            }
                            // Runs whether or not the key was present, so the badge always
                            // reflects the current walletAmount.
                            updateWalletBadge();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshLayout.setRefreshing(false);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String,String> params = new HashMap<>();
                params.put("type","wallet");
                params.put("user_id",userId);
                return params;
            }
        };
        // Timeout in milliseconds for the one attempt; retry throws at once, as in the other
        // requests.
        int socketTimeout = 5000000;//5000 seconds
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return socketTimeout;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentRetryCount() {
                return socketTimeout;
            }
        };
        request.setRetryPolicy(policy);
        // This queue is built on the base context, and its finished listener stops it after the
        // single request.
        RequestQueue queue = Volley.newRequestQueue(GameBid.this.getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @Override
    public void removeBid(int index) {
        bids.remove(index);
        pointsAdapter.removeItem(index);
        pointsAdapter.refresh();
        if (bids.size() == 0) pointsList.setVisibility(View.GONE);
        else pointsList.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this,GameType1.class);
        intent.putExtra("gameId",gameId);
        intent.putExtra("gameTitle",gameTitle);
        intent.putExtra("gameOpen",openTime);
        intent.putExtra("gameClose",closeTime);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1,R.anim.slide_out_right_1);
        finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_bid);
        SharedPreferences sharedPreferences = getSharedPreferences("teraSession", MODE_PRIVATE);
        // Empty when no user is stored; the requests still run with an empty u_id.
        userId = sharedPreferences.getString("uId", "");
        sharedPreferences.getString("uFullName", "");
        sharedPreferences.getString("uUserName", "");
        sharedPreferences.getString("uMobile", "");
        sharedPreferences.getString("uEmail", "");
        sharedPreferences.getString("uRCode", "");
        sharedPreferences.getString("uProfile", "");
        refreshLayout = (SwipeRefreshLayout)findViewById(R.id.s_rlayout);
        refreshLayout.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.CYAN
        );
        noInternetText = (TextView)findViewById(R.id.internet_not);
        // Extras are read only when present; otherwise the game and type fields keep their ""
        // defaults.
        if(getIntent().getExtras() != null ) {
            gameId = getIntent().getStringExtra("gameId");
            gameTitle = getIntent().getStringExtra("gameTitle");
            openTime = getIntent().getStringExtra("gameOpen");
            closeTime = getIntent().getStringExtra("gameClose");
            typeId = getIntent().getStringExtra("typeId");
            typeTitle = getIntent().getStringExtra("typeTitle");
        }
        getSupportActionBar().setTitle(gameTitle + ", " + typeTitle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Date date = Calendar.getInstance().getTime();
        final SimpleDateFormat dateFormat = new SimpleDateFormat("MMM, dd  yyyy", Locale.getDefault());
        final String strDate= dateFormat.format(date);
        LinearLayout bidLayout = findViewById(R.id.ll_bid);
        addButton = findViewById(R.id.btn_add);
        pointsList = findViewById(R.id.points_list);
        pointsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // A new list is bound to the first adapter here, and addBid and removeBid work on this
        // same list.
        bids = new ArrayList<>();
        pointsAdapter = new BidAdapter(this, bids, GameBid.this);
        pointsList.setAdapter(pointsAdapter);
        pointsInput = findViewById(R.id.ed_points);
        typeLayout = findViewById(R.id.ll_dt_ty);
        digitsInput = findViewById(R.id.ac_digits);
        // Suggestions start after the first typed character.
        digitsInput.setThreshold(1);
        sessionLayout = findViewById(R.id.ll_session);
        openRadio = findViewById(R.id.rb_open);
        closeRadio = findViewById(R.id.rb_close);
        // Returning false lets the normal touch handling, such as focus and cursor placement, go
        // on after the keyboard request.
        pointsInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard(pointsInput);
                return false;
            }
        });
        digitsInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showKeyboard(digitsInput);
                return false;
            }
        });
        // Types 3, 8, 9 and 10 start in the "open" session with the radios visible, while 4 and 5
        // use "" and hide them. Each length filter matches the length that addBid requires for
        // that type.
        if(typeId.equalsIgnoreCase("3")) {
            session = "open";
            typeLayout.setWeightSum(2.0f);
            sessionLayout.setVisibility(View.VISIBLE);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(1);
            digitsInput.setFilters(filterArray);
            loadNumbers("Single%20Digits");
        } else if(typeId.equalsIgnoreCase("4")) {
            session = "";
            typeLayout.setWeightSum(1.0f);
            sessionLayout.setVisibility(View.GONE);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(2);
            digitsInput.setFilters(filterArray);
            loadNumbers("Jodi%20Digits");
        } else if(typeId.equalsIgnoreCase("5")) {
            session = "";
            typeLayout.setWeightSum(1.0f);
            sessionLayout.setVisibility(View.GONE);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(2);
            digitsInput.setFilters(filterArray);
            loadNumbers("Red%20Bracket");
        } else if(typeId.equalsIgnoreCase("8")) {
            session = "open";
            typeLayout.setWeightSum(2.0f);
            sessionLayout.setVisibility(View.VISIBLE);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(3);
            digitsInput.setFilters(filterArray);
            loadNumbers("Single%20Pana");
        } else if(typeId.equalsIgnoreCase("9")) {
            session = "open";
            typeLayout.setWeightSum(2.0f);
            sessionLayout.setVisibility(View.VISIBLE);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(3);
            digitsInput.setFilters(filterArray);
            loadNumbers("Double%20Pana");
        } else if(typeId.equalsIgnoreCase("10")) {
            session = "open";
            typeLayout.setWeightSum(2.0f);
            sessionLayout.setVisibility(View.VISIBLE);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(3);
            digitsInput.setFilters(filterArray);
            loadNumbers("Triple%20Pana");
        }
        typeLayout.setWeightSum(1.0f);
        dateView = findViewById(R.id.tv_date);
        submitButton = findViewById(R.id.btn_subm);
        submitProgress = findViewById(R.id.pbar_subm);
        dateView.setText(strDate);
        // The radios are set by hand: each click sets both check states and the session, then
        // checks the buttons again against the matching cutoff.
        openRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameBid.this.openRadio.setChecked(true);
                GameBid.this.closeRadio.setChecked(false);
                GameBid.this.session = "open";
                GameBid.this.updateBidButtons();
            }
        });
        closeRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GameBid.this.openRadio.setChecked(false);
                GameBid.this.closeRadio.setChecked(true);
                GameBid.this.session = "close";
                GameBid.this.updateBidButtons();
            }
        });
        // Pull-to-refresh checks connectivity again, then updates the buttons, reloads the wallet
        // and reloads the numbers for the type. The final else of the second chain stops the
        // spinner for every type except 8, 9 and 10, even while the number load for type 3 or 4 is
        // still running. Type 5 reloads no numbers on refresh.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                connected = NetworkUtils.isNetworkAvailable(getBaseContext());
                if(connected) {
                    noInternetText.setVisibility(View.GONE);
                    updateBidButtons();
                    loadWallet(userId);
                    if(GameBid.this.typeId.equalsIgnoreCase("3")) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(1);
                        digitsInput.setFilters(filterArray);
                        loadNumbers("Single%20Digits");
                    } else if(GameBid.this.typeId.equalsIgnoreCase("4")) {
                        GameBid.this.session = "";
                        sessionLayout.setVisibility(View.GONE);
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(2);
                        digitsInput.setFilters(filterArray);
                        loadNumbers("Jodi%20Digits");
                    }
                    if(GameBid.this.typeId.equalsIgnoreCase("8")) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(3);
                        digitsInput.setFilters(filterArray);
                        loadNumbers("Single%20Pana");
                    } else if(GameBid.this.typeId.equalsIgnoreCase("9")) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(3);
                        digitsInput.setFilters(filterArray);
                        loadNumbers("Double%20Pana");
                    } else if(GameBid.this.typeId.equalsIgnoreCase("10")) {
                        InputFilter[] filterArray = new InputFilter[1];
                        filterArray[0] = new InputFilter.LengthFilter(3);
                        digitsInput.setFilters(filterArray);
                        loadNumbers("Triple%20Pana");
                    } else {
                        refreshLayout.setRefreshing(false);
                    }
                } else {
                    noInternetText.setVisibility(View.VISIBLE);
                    refreshLayout.setRefreshing(false);
                }
            }
        });
        // First connectivity check. The posted task runs after onCreate returns, once the refresh
        // layout is attached, and then sets the button state and loads the wallet.
        connected = NetworkUtils.isNetworkAvailable(getBaseContext());
        if(!connected) {
            noInternetText.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
        } else {
            noInternetText.setVisibility(View.GONE);
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    updateBidButtons();
                    loadWallet(userId);
                }
            });
        }
        // Checks the cutoff again at click time, because the window can close after
        // updateBidButtons last ran. The toast names the session whose window has closed.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameBid.this.session.equalsIgnoreCase("open")) {
                    if (isTimeAfter(nowDateTime(), todayDate() + " " + openTime)) {
                        submitBids();
                    } else {
                        Toast.makeText(GameBid.this, "Bidding window for open is closed", Toast.LENGTH_SHORT).show();
                    }
                } else if (GameBid.this.session.equalsIgnoreCase("close")) {
                    if (isTimeAfter(nowDateTime(), todayDate() + " " + closeTime)) {
                        submitBids();
                    } else {
                        Toast.makeText(GameBid.this, "Bidding window for close is closed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isTimeAfter(nowDateTime(), todayDate() + " " + openTime)) {
                        submitBids();
                    } else {
                        Toast.makeText(GameBid.this, "Bidding window is closed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Same time check as Submit, applied before adding a single bid.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (GameBid.this.session.equalsIgnoreCase("open")) {
                    if (isTimeAfter(nowDateTime(), todayDate() + " " + openTime)) {
                        addBid();
                    } else {
                        Toast.makeText(GameBid.this, "Bidding window for open is closed", Toast.LENGTH_SHORT).show();
                    }
                } else if (GameBid.this.session.equalsIgnoreCase("close")) {
                    if (isTimeAfter(nowDateTime(), todayDate() + " " + closeTime)) {
                        addBid();
                    } else {
                        Toast.makeText(GameBid.this, "Bidding window for close is closed", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (isTimeAfter(nowDateTime(), todayDate() + " " + openTime)) {
                        addBid();
                    } else {
                        Toast.makeText(GameBid.this, "Bidding window is closed", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The wallet badge lives inside the wallet menu item's action view, so walletBadge stays
        // null until this method runs.
        getMenuInflater().inflate(R.menu.top_menu2, menu);
        final MenuItem walletItem = menu.findItem(R.id.wallet);
        final View badgeView = walletItem.getActionView();
        walletBadge = badgeView.findViewById(R.id.wallet_badge);
        updateWalletBadge();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow leads to the same navigation as onBackPressed; other items go to the
        // superclass.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Intent intent = new Intent(this,GameType1.class);
            intent.putExtra("gameId",gameId);
            intent.putExtra("gameTitle",gameTitle);
            intent.putExtra("gameOpen",openTime);
            intent.putExtra("gameClose",closeTime);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1,R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Formats with one decimal and US symbols whatever the device locale: 12.34 gives "12.3", 250
     * gives "250.0" and -5 gives "-5.0".
     */
    public String formatPoints(double points) {
        try {
            DecimalFormatSymbols dfs = new DecimalFormatSymbols(Locale.US);
            DecimalFormat formatter = new DecimalFormat("##0.0", dfs);
            return formatter.format(points);
        } catch (NumberFormatException e) {
            return "" + points;
        }
    }
}
