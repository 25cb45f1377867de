/*
 * Runs one round of a ten-number wheel game: it shows a live clock, fetches the open game's id and
 * closing time, counts down to that closing time, then polls for the declared digit and spins the
 * wheel to it. The round state lives in the string fields, which fetchGameData clears and refills,
 * fetchResult updates and the countdown's onFinish reads. When the wheel stops, the selection
 * listener resets status and fetches the next game, so rounds follow one another while the
 * activity lives.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.tellavik.a5step.LuckyWheelView;
import com.tellavik.a5step.WheelItem;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RouletteWheel extends AppCompatActivity {
    /**
     * Shows the clock text that startClock rewrites about every 550 ms.
     */
    TextView timeView;

    /**
     * Ten segments built in onCreate; index i carries the text of digit i, which lets onFinish
     * spin straight to the declared digit.
     */
    List<WheelItem> prizes = new ArrayList<>();
    /**
     * Round state shared by the network callbacks and the timer; an empty string means unknown or
     * cleared. status becomes "Called" once result polling has started for the current round and
     * is reset when the wheel stops.
     */
    String gameId = "", fromTime = "", toTime = "", declareValue = "", closeFlag = "", status = "";
    LuckyWheelView wheelView;
    /**
     * Paints the current time once, then re-arms itself: a background thread sleeps 550 ms and
     * posts the next call to the main thread, so the label refreshes roughly twice a second until
     * the activity is destroyed. The date is captured when each call begins, so each repaint shows
     * the time of that call.
     */
    private void startClock() {
        DateFormat dateFormat = new SimpleDateFormat("hh:mm:ss a");
        Date date = new Date();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    timeView.setText("" + dateFormat.format(date));
                }
            }
        });
        // Created on the main thread, from onCreate or from its own posted call, so the next
        // startClock also runs where views may be touched.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interruption only logs; the next tick is still posted.
                    Thread.sleep(550);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the self-scheduling loop once the activity is gone.
                        if (!isDestroyed()) {
                            startClock();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * 24-hour time of day, sent as the query parameter and used as the countdown start; 3:07:09 pm
     * gives "15:07:09".
     */
    private String currentTime() {

        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return timeFormat.format(new Date());
    }

    /**
     * Loads the current game behind a non-cancelable spinner that the response, parse-failure and
     * network-error paths each dismiss. For an open game it starts the countdown to to_time; for a
     * closed game it leaves all round fields empty and starts nothing.
     */
    private void fetchGameData() {
        final ProgressDialog loading = new ProgressDialog(this, R.style.StyledDialog);
        loading.setMessage(this.getString(R.string.pro_loading));
        loading.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        loading.setCancelable(false);
        loading.show();
        // Cleared first so a failed or closed-game response leaves no state from the previous
        // round.
        gameId = "";
        fromTime = "";
        toTime = "";
        declareValue = "";
        closeFlag = "";
        Log.e("Dattwwwwwwwwa", "::Calles");
        Log.e("Reultereee", ":Called:http://wheelgame.example/api/roulette_game.php?time=" + currentTime());
        Log.e("Dtatta", ":http://wheelgame.example/api/roulette_game.php?time=" + currentTime());
        Request<JSONArray> jsonArrayRequest = new JsonArrayRequest("http://wheelgame.example/api/roulette_game.php?time="
                + currentTime(), new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // Only the first element is read; an empty array or a missing key throws
                    // JSONException, which just closes the spinner.
                    JSONObject dataObject = response.getJSONObject(0);
                    gameId = dataObject.getString("id");
                    fromTime = dataObject.getString("from_time");
                    // With the platform's org.json, a JSON null comes back from getString as the
                    // text "null", so it is mapped to empty here and below.
                    if (fromTime == null || fromTime.equalsIgnoreCase("null"))
                        fromTime = "";

                    toTime = dataObject.getString("to_time");
                    if (toTime == null || toTime.equalsIgnoreCase("null"))
                        toTime = "";
                    Log.e("Dtatta", ":" + toTime);
                    declareValue = dataObject.getString("declare");
                    if (declareValue == null || declareValue.equalsIgnoreCase("null"))
                        declareValue = "";
                    closeFlag = dataObject.getString("close");
                    // close equal to "1" in any case marks the game closed: the fields are wiped
                    // again and no countdown runs, so the play button keeps whatever state it had.
                    if (closeFlag.equalsIgnoreCase("1")) {
                        gameId = "";
                        fromTime = "";
                        toTime = "";
                        declareValue = "";
                        closeFlag = "";
                    } else {
                        // Counts from the device's current time to the server's closing time, both
                        // as HH:mm:ss.
                        startCountdown(currentTime(), toTime);
                    }
                    loading.dismiss();
                } catch (JSONException e) {
                    loading.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading.dismiss();
            }
        });
        // Gives the request a 50 s timeout; retry rethrows the error, so Volley does not resend
        // and the error listener fires after the first failure.
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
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
        RequestQueue queue = Volley.newRequestQueue(this);
        // Each call builds its own queue and stops it once its single request has finished.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }

    /**
     * Calendar date as yyyy-MM-dd, sent with the game id when asking for the result.
     */
    private String currentDate() {
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        return dateFormat.format(date);
    }

    // Asks for the declared result again after five seconds.
    private void scheduleResultCheck() {
        // Stops the polling chain once the activity is leaving.
        if (isFinishing() || isDestroyed()) return;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created inside runOnUiThread, so the delayed fetchResult runs on the main
                // thread.
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        fetchResult();
                    }
                }, 5000L);

            }
        });

    }

    /**
     * Polls for the declared digit of gameId on today's date. It reschedules itself through
     * scheduleResultCheck while the value is empty or the response cannot be parsed, and stops
     * once a non-empty declare is stored for onFinish to read.
     */
    private void fetchResult() {
        // Cleared so onFinish waits for this round's value instead of spinning to an old one.
        declareValue = "";
        Log.e("Reultereee", ":Result:http://wheelgame.example/api/roulette_declare.php?g_id=" + gameId
                + "&curdate=" + currentDate());
        Request<JSONArray> jsonArrayRequest = new JsonArrayRequest("http://wheelgame.example/api/roulette_declare.php?g_id="
                + gameId + "&curdate=" + currentDate(), new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                Log.e("Reultereee", ":Result:" + response.toString());
                try {
                    JSONObject dataObject = response.getJSONObject(0);
                    gameId = dataObject.getString("id");
                    if (dataObject.getString("id").equalsIgnoreCase(gameId)) {

                        declareValue = dataObject.getString("declare");
                        if (declareValue == null || declareValue.equalsIgnoreCase("null"))
                            declareValue = "";
                        // A non-empty value ends the polling; an empty one asks again.
                        if (declareValue.isEmpty()) {
                            scheduleResultCheck();
                        } else {
                            Log.e("Reultereee", ":Result:" + declareValue);
                        }


                    }

                } catch (JSONException error) {
                    // A malformed or empty array is treated as "not declared yet" and polled
                    // again.
                    scheduleResultCheck();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures keep polling only while a game id is known; after a closed-game
                // fetch the id is empty and the chain stops.
                if (!gameId.isEmpty()) {
                    scheduleResultCheck();
                }

            }
        });
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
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
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }


    /**
     * Both times are parsed as HH:mm:ss on the same day, so their difference is the time left; a
     * parse failure abandons the countdown silently. Each tick enables or disables the play button
     * and, in the last minute, starts result polling once; onFinish spins the wheel to the
     * declared digit.
     */
    public void startCountdown(String startTime, String endTime) {
        Date startDate = null;
        Date endDate = null;
//HH converts hour in 24 hours format (0-23), day calculation
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");

        try {
            startDate = format.parse(startTime);
            endDate = format.parse(endTime);
        } catch (ParseException e) {
            e.printStackTrace();
            return;
        }

        // Start "10:00:00" and end "10:05:30" give 330000 ms, split into 0 days, 0 h, 5 min and 30
        // s.
        long difference = endDate.getTime() - startDate.getTime();
        long differenceSeconds = difference / 1000 % 60;
        long differenceMinutes = difference / (60 * 1000) % 60;
        long differenceHours = difference / (60 * 60 * 1000) % 24;
        long differenceDays = difference / (24 * 60 * 60 * 1000);

        final NumberFormat twoDigits = new DecimalFormat("00");
        // Rebuilds the difference from its parts; since both inputs hold whole seconds this equals
        // the raw difference, 330000 ms in the example.
        long differenceMilliSeconds = TimeUnit.DAYS.toMillis(differenceDays)
                + TimeUnit.MINUTES.toMillis(differenceMinutes)
                + TimeUnit.HOURS.toMillis(differenceHours)
                + TimeUnit.SECONDS.toMillis(differenceSeconds);

        CountDownTimer countDownTimer = new CountDownTimer(differenceMilliSeconds, 1000) {

            public void onTick(long millisUntilFinished) {

                // Remaining time as hour-within-day, minute-within-hour and second-within-minute;
                // 3930000 ms left gives "01:05:30".
                final String timeLeft = twoDigits.format(TimeUnit.MILLISECONDS.toHours(millisUntilFinished) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(millisUntilFinished)))
                        + ":" + twoDigits.format(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished)))
                        + ":" + twoDigits.format(TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)));

                // Only the minute-within-hour part: 330000 ms left gives 5, and it reaches 0 in
                // the last minute of any hour, such as 59000 ms left.
                final int diffMins = Integer.parseInt(twoDigits.format(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millisUntilFinished))));

                Log.e("DatatPa", "::" + diffMins);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {

                            // Within that last minute the play button is disabled and restyled;
                            // otherwise it is enabled with the other background.
                            if (diffMins <= 0) {

                                findViewById(R.id.play).setEnabled(false);
                                findViewById(R.id.play).setBackground(getResources().getDrawable(R.drawable.game_background_4));
                                ((Button) findViewById(R.id.play)).setTextColor(getResources().getColor(R.color.Black));
                                // status keeps the remaining ticks from starting extra polling
                                // chains; it is cleared when the wheel stops.
                                if (status.isEmpty()) {
                                    status = "Called";
                                    scheduleResultCheck();
                                }

                            } else {
                                findViewById(R.id.play).setEnabled(true);
                                findViewById(R.id.play).setBackground(getResources().getDrawable(R.drawable.game_background_3));
                                ((Button) findViewById(R.id.play)).setTextColor(getResources().getColor(R.color.Black));
                            }

                        }
                    }
                });

            }

            // Spins once the declared digit is available; otherwise the runnable reposts itself
            // every second until polling fills declareValue or the activity is destroyed.
            public void onFinish() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            try {
                                // The digit doubles as the segment index because prizes holds 0 to
                                // 9 in order; an empty or non-numeric value throws and falls to
                                // the retry below.
                                int digit = Integer.parseInt(declareValue);
                                wheelView.spinToIndex(digit);
                            } catch (NumberFormatException e) {
                                // Not declared yet: spin once the result check has the digit.
                                if (!isDestroyed()) {
                                    // this is the runOnUiThread runnable, so the same check
                                    // repeats a second later on the main thread.
                                    new Handler().postDelayed(this, 1000L);
                                }
                            }
                        }
                    }
                });

            }
        }.start();
    }

    /**
     * Goes to Home with a slide animation instead of the previous back-stack entry.
     */
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getBaseContext(), Home.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_roulette_wheel);
        getSupportActionBar().setTitle("Roulette Game");
        timeView = findViewById(R.id.tv_time);
        startClock();

        // Ten segments, texts "0" to "9", each with its own color and no icon, added in digit
        // order.
        wheelView = (LuckyWheelView) findViewById(R.id.luckyWheel);
        WheelItem wheelItem1 = new WheelItem();
        wheelItem1.text = "0";
        wheelItem1.icon = 0;
        wheelItem1.color = -1004210;
        prizes.add(wheelItem1);


        WheelItem wheelItem2 = new WheelItem();
        wheelItem2.text = "1";
        wheelItem2.icon = 0;
        wheelItem2.color = -11697783;
        prizes.add(wheelItem2);

        WheelItem wheelItem3 = new WheelItem();
        wheelItem3.text = "2";
        wheelItem3.icon = 0;
        wheelItem3.color = -5032922;
        prizes.add(wheelItem3);

        WheelItem wheelItem4 = new WheelItem();
        wheelItem4.text = "3";
        wheelItem4.icon = 0;
        wheelItem4.color = -11778196;
        prizes.add(wheelItem4);

        WheelItem wheelItem5 = new WheelItem();
        wheelItem5.text = "4";
        wheelItem5.icon = 0;
        wheelItem5.color = -12082105;
        prizes.add(wheelItem5);

        WheelItem wheelItem6 = new WheelItem();
        wheelItem6.text = "5";
        wheelItem6.icon = 0;
        wheelItem6.color = -12930089;
        prizes.add(wheelItem6);

        WheelItem wheelItem7 = new WheelItem();
        wheelItem7.text = "6";
        wheelItem7.icon = 0;
        wheelItem7.color = -1677494;
        prizes.add(wheelItem7);

        WheelItem wheelItem8 = new WheelItem();
        wheelItem8.text = "7";
        wheelItem8.icon = 0;
        wheelItem8.color = -1637529;
        prizes.add(wheelItem8);

        WheelItem wheelItem9 = new WheelItem();
        wheelItem9.text = "8";
        wheelItem9.icon = 0;
        wheelItem9.color = -635789;
        prizes.add(wheelItem9);

        WheelItem wheelItem10 = new WheelItem();
        wheelItem10.text = "9";
        wheelItem10.icon = 0;
        wheelItem10.color = -16777077;
        prizes.add(wheelItem10);


        wheelView.setData(prizes);
        wheelView.setRound(5);
        // The wheel only turns when the countdown's onFinish spins it.
        wheelView.setTouchEnabled(false);
        findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RouletteWheel.this, RouletteGame.class);
                // Passes the current game's id and closing time; both are empty if the last fetch
                // found a closed game or failed.
                intent.putExtra("gId",gameId);
                intent.putExtra("gClose",toTime);
                startActivity(intent);
            }
        });

        // Fires when a spin stops: clears status and loads the next game, which starts the next
        // countdown.
        wheelView.setLuckyRoundItemSelectedListener(new  LuckyWheelView.LuckyRoundItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                status = "";
                fetchGameData();
            }
        });


        // First fetch of the round cycle.
        fetchGameData();

    }


    /**
     * The action-bar home arrow behaves like back; super is still called.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }


}
