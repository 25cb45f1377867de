/*
 * Acts as the wallet hub: it shows the current balance and opens the withdraw, add-funds and three
 * history screens, passing its own class name as "from" so they can come back here. The withdraw
 * card works only inside a daily time window read from the orgDetails preferences and compared
 * with the device clock. The balance is fetched once in onCreate by a POST, and the reply is shown
 * as whole rupees with digit grouping. Back and Up both open Home and finish this screen.
 */
package com.tellavik.a4step.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.tellavik.a3step.Home;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Wallet extends AppCompatActivity {

    /**
     * Daily withdrawal window bounds as "HH:mm:ss" strings from the orgDetails keys wotime and
     * wctime; empty when not stored.
     */
    String userId, withdrawStartTime="", withdrawEndTime="";
    /**
     * Balance label, written only by the loadAvailableAmount callback.
     */
    TextView availableAmountView;

    /**
     * Opens Home and finishes, instead of the default back-stack pop.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(getBaseContext(), Home.class);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        finish();
    }

    /**
     * Up opens Home and finishes; the return value still comes from the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent(getBaseContext(), Home.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_wallet);
        getSupportActionBar().setTitle("Wallet");
        // Only uId is used, as user_id in the balance request.
        SharedPreferences sessionPref = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = sessionPref.getString("uId", "");
        String userName = sessionPref.getString("uFullName", "");
        String uUserName = sessionPref.getString("uUserName", "");
        String usMobile = sessionPref.getString("uMobile", "");
        String uEmail = sessionPref.getString("uEmail", "");
        String uRCode = sessionPref.getString("uRCode", "");
        String uProfile = sessionPref.getString("uProfile", "");
        SharedPreferences orgSession = getSharedPreferences("orgDetails",MODE_PRIVATE);
        withdrawStartTime = orgSession.getString("wotime","");
        withdrawEndTime = orgSession.getString("wctime","");
        availableAmountView = findViewById(R.id.wal_avl_price);
        CardView cvWithdrawFunds = findViewById(R.id.cv_wid_funds);
        CardView cvAddFunds = findViewById(R.id.cv_add_funds);
        CardView cvBidHistory = findViewById(R.id.cv_bid_history);
        CardView cvWinHistory = findViewById(R.id.cv_win_histoey);
        CardView cvTransHistory = findViewById(R.id.cv_trans_history);
        cvWithdrawFunds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both bounds are joined to today's date and compared with the current time in one
                // pattern, all in the device's default time zone. The comparison is strict, so the
                // exact start or end second counts as outside. Example: with a window from
                // "09:00:00" to "18:00:00", a tap at 12:30:00 opens the withdraw screen and a tap
                // at 18:00:00 shows the toast. An empty or malformed bound makes parsing throw,
                // and the tap then only logs the stack trace.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date startTime = sdf.parse(getCurrentDate()+" "+withdrawStartTime);
                    Date endTime = sdf.parse(getCurrentDate()+" "+withdrawEndTime);
                    Date currentTime = sdf.parse(getCurrentDateTime());
                    if(startTime.before(currentTime) && endTime.after(currentTime)){
                        Intent intent = new Intent(Wallet.this, WMoney.class);
                        intent.putExtra("from",getPackageName()+".a4step.activity.Wallet");
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
                    }else {
                        Toast.makeText(Wallet.this, "You can withdraw between "+formatTimeOfDay(withdrawStartTime) +" to "+formatTimeOfDay(withdrawEndTime), Toast.LENGTH_SHORT).show();
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        });

        cvAddFunds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(Wallet.this, AMoney.class);
                intent.putExtra("from",getPackageName()+".a4step.activity.Wallet");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

        cvBidHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each history card opens WHistory with its own type extra ("bid", "win" or
                // "transaction") and the same "from".
                Intent intent = new Intent(Wallet.this, WHistory.class);
                intent.putExtra("type", "bid");
                intent.putExtra("from",getPackageName()+".a4step.activity.Wallet");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

        cvWinHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Wallet.this, WHistory.class);
                intent.putExtra("type", "win");
                intent.putExtra("from",getPackageName()+".a4step.activity.Wallet");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

        cvTransHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Wallet.this, WHistory.class);
                intent.putExtra("type", "transaction");
                intent.putExtra("from",getPackageName()+".a4step.activity.Wallet");
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });

        loadAvailableAmount(userId);
    }

    /**
     * Posts the user id and shows the avail_amount value with a rupee sign through
     * formatWalletAmount. Invalid JSON or a non-numeric value is logged and leaves the label
     * unchanged, and network errors are ignored. The request gets a single attempt with a 5000000
     * ms timeout, and its private queue stops when the request finishes.
     */
    private void loadAvailableAmount(final String userId) {

        String url = "http://pointsapp.example/api/check_avail_amount.php";

        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AvlMResponse", response);

                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("avail_amount")) {
                                String availableAmount = jsonObject.getString("avail_amount").trim();
                                availableAmountView.setText("₹" + formatWalletAmount(Double.valueOf(availableAmount)));
                            }
                        } catch (JSONException | NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "wallet");
                // Send user ID
                params.put("user_id", userId);
                return params;
            }
        };
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5000000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5000000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }


    /**
     * longValue drops any fraction, and then the digits are grouped. DecimalFormat applies only
     * the last grouping size in the pattern, which is three, so 1234567.9 becomes "1,234,567" in
     * an English locale. The separator follows the default locale.
     */
    public static String formatWalletAmount(Number number) {
        long amount = number.longValue();
        return new DecimalFormat("#,##,###").format(amount);
    }

    /**
     * Today's date in the default time zone, used as the day part of both window bounds.
     */
    private  String getCurrentDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date());
    }
    /**
     * Uses the same pattern as the parser in the withdraw handler, so the current time survives
     * the format-and-parse step exactly to the second.
     */
    private  String getCurrentDateTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date());
    }
    /**
     * Converts "HH:mm:ss" to a 12-hour clock with an AM/PM marker, for example "14:30:00" to
     * "02:30 PM". On a parse failure it logs and returns null, which the withdraw toast then
     * prints as the text "null".
     */
    public String formatTimeOfDay(String timeOfDay) {
        SimpleDateFormat sdfInput = new SimpleDateFormat("HH:mm:ss");
        SimpleDateFormat sdfOutput = new SimpleDateFormat("hh:mm a");
        String formattedTime = null;
        try {
            // Parse the input "HH:mm:ss" into a Date
            java.util.Date date = sdfInput.parse(timeOfDay);
            // Format the Date into "hh:mm a"
            formattedTime = sdfOutput.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return formattedTime;
    }

}
