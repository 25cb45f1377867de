/*
 * Shows the signed-in user's profile from the "teraSession" preferences and lets the user change
 * their password and toggle push notifications. onCreate loads the stored fields, replaces the
 * literal text "null" with empty strings and fills the text views. It also attaches handlers to
 * the notification switch, the change-password button and the other-details card. The switch
 * subscribes to or unsubscribes from the "demoapp" messaging topic and reports the new state
 * through updateNotifyStatus. The button validates both password fields before changePassword
 * posts the new one, and each request runs on its own Volley queue that stops after that request.
 */
package com.tellavik.a3step;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.network.json.JsonParser;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.google.firebase.messaging.FirebaseMessaging;
import com.suke.widget.SwitchButton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {
    /**
     * Copied from the session preferences in onCreate; the literal text "null" is replaced by an
     * empty string before display.
     */
    String userId, fullName, userName, mobile, email, dob;
    /**
     * Holds "1" or "0" and starts at "0"; the switch listener sets it just before sending it to
     * the server.
     */
    String facebook, address, notifyStatus = "0";

    TextView fullNameView, mobileView, emailView, usernameView;
    EditText newPasswordInput, confirmPasswordInput;
    TextView changePasswordButton;
    ProgressBar changePasswordProgress;
    SwitchButton notifySwitch;

    /*method to change login password*/
    private void changePassword(final String uId, final String uPwd) {
        changePasswordButton.setVisibility(View.GONE);
        changePasswordProgress.setVisibility(View.VISIBLE);

        Request<String> request = new StringRequest(Request.Method.POST, "http://app-backend.example/api/customer.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        changePasswordButton.setVisibility(View.VISIBLE);
                        changePasswordProgress.setVisibility(View.GONE);

                        // Only the "error" and "msg" keys of the parsed object are read.
                        JsonParser parser = new JsonParser(response);
                        JSONObject parsedObject = parser.parse();
                        try {
                            // A reply whose "error" is the text "false" shows its "msg"; any other
                            // reply that has "msg" also shows it. Both outcomes therefore surface
                            // the server's message, and a reply without "msg" shows nothing.
                            if (parsedObject.has("error") && parsedObject.getString("error").equals("false")) {
                                Toast.makeText(Profile.this, parsedObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (parsedObject.has("msg")) {
                                Toast.makeText(Profile.this, parsedObject.getString("msg"), Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        changePasswordButton.setVisibility(View.VISIBLE);
                        changePasswordProgress.setVisibility(View.GONE);

                        // Shows the Volley error's string form, for example a timeout after the
                        // 50000 ms limit set below.
                        Toast.makeText(Profile.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "change_pass");
                params.put("id", uId);
                params.put("password", uPwd);

                return params;
            }
        };
        // Rethrowing from retry means one attempt only, bounded by the 50000 ms timeout.
        request.setRetryPolicy(new RetryPolicy() {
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

        // Creates a fresh queue for each call; the finished listener stops it once this request
        // completes.
        RequestQueue queue = Volley.newRequestQueue(Profile.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Does nothing when no view has focus, because there is then no window token to hide the
     * keyboard from.
     */
    private void hideKeyboard() {
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Reports the switch state to the server. Both the reply and any error are ignored, and
     * nothing here updates the stored "uNotify" preference.
     */
    public void updateNotifyStatus(String userId, String fstatus) {
        String url = "http://app-backend.example/api/notify_me.php";

        // The URL with the id and fstatus query parameters is built only for the log line; the
        // request itself posts to the bare URL.
        Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("id", userId);
        builder.appendQueryParameter("fstatus", fstatus);
        Log.e("nnnApiDetails", ":Response:" + builder.toString());

        Request<String> request = new StringRequest(Request.Method.POST, "http://app-backend.example/api/notify_me.php",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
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
                params.put("id", userId);
                params.put("notify_me", fstatus);

                return params;
            }
        };
        request.setRetryPolicy(new RetryPolicy() {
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

        RequestQueue queue = Volley.newRequestQueue(Profile.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @Override
    public void onBackPressed() {
        // Finishing before starting Home keeps Profile off the back stack.
        finish();
        startActivity(new Intent(getBaseContext(), Home.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_profile);

        // Every read falls back to an empty string, so a missing key never yields null; userId is
        // empty when "uId" was never stored.
        SharedPreferences preferences = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = preferences.getString("uId", "");
        fullName = preferences.getString("uFullName", "");
        userName = preferences.getString("uUserName", "");
        mobile = preferences.getString("uMobile", "");
        email = preferences.getString("uEmail", "");
        preferences.getString("uProfile", "");
        dob = preferences.getString("uDob", "");
        facebook = preferences.getString("uFacebook", "");
        address = preferences.getString("uAddress", "");
        String notifyme = preferences.getString("uNotify", "");

        notifySwitch = (SwitchButton) findViewById(R.id.notf_status);
        notifySwitch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // When checked, the listener subscribes to the "demoapp" topic and sends "1"; when
                // unchecked, it unsubscribes and sends "0". The topic change is requested locally
                // before the server update starts.
                if (isChecked) {
                    notifyStatus = "1";
                    FirebaseMessaging.getInstance().subscribeToTopic("demoapp");
                } else {
                    notifyStatus = "0";
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("demoapp");
                }
                updateNotifyStatus(userId, notifyStatus);
            }
        });

        // Only the text "1", in any letter case, turns the switch on; an empty or missing
        // "uNotify" leaves it off.
        if (notifyme.equalsIgnoreCase("1")) {
            notifySwitch.setChecked(true);
        } else {
            notifySwitch.setChecked(false);
        }
        // Stored values can be the literal text "null". Comparing while ignoring case also catches
        // "NULL", and each such value becomes an empty string so the views show nothing instead of
        // the word.
        if (fullName.equalsIgnoreCase("null")) {
            fullName = "";
        }
        if (userName.equalsIgnoreCase("null")) {
            userName = "";
        }
        if (mobile.equalsIgnoreCase("null")) {
            mobile = "";
        }
        if (email.equalsIgnoreCase("null")) {
            email = "";
        }
        if (dob.equalsIgnoreCase("null")) {
            dob = "";
        }
        if (facebook.equalsIgnoreCase("null")) {
            facebook = "";
        }
        if (address.equalsIgnoreCase("null")) {
            address = "";
        }

        fullNameView = (TextView) findViewById(R.id.tv_fullname);
        mobileView = (TextView) findViewById(R.id.tv_mobile);
        emailView = (TextView) findViewById(R.id.tv_email);
        usernameView = (TextView) findViewById(R.id.tv_username);

        fullNameView.setText(fullName);
        mobileView.setText(mobile);
        emailView.setText(email);
        usernameView.setText(userName);

        changePasswordButton = (TextView) findViewById(R.id.btn_changepwd);
        changePasswordProgress = (ProgressBar) findViewById(R.id.pbar_changepwd);
        newPasswordInput = (EditText) findViewById(R.id.et_newpwd);
        newPasswordInput.setEnabled(false);

        confirmPasswordInput = (EditText) findViewById(R.id.et_cnfpwd);
        confirmPasswordInput.setEnabled(false);

        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: an empty new password, then an empty confirmation, then a
                // mismatch. Each failure hides the keyboard, shows a message and moves focus to
                // the field that needs fixing. For example, "abc" and "abd" fail the last check
                // and focus the confirmation, while "abc" and "abc" send "abc" for the stored user
                // id.
                String newPasswordText = newPasswordInput.getText().toString();
                String confirmPasswordText = confirmPasswordInput.getText().toString();

                if (newPasswordText.equals("")) {
                    hideKeyboard();
                    Toast.makeText(Profile.this, getString(R.string.pro_prf_en_pwd), Toast.LENGTH_SHORT).show();
                    newPasswordInput.setCursorVisible(true);
                    newPasswordInput.requestFocus();
                    return;
                }
                if (confirmPasswordText.equals("")) {
                    hideKeyboard();
                    Toast.makeText(Profile.this, getString(R.string.pro_prf_c_pwd), Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.setCursorVisible(true);
                    confirmPasswordInput.requestFocus();
                    return;
                }
                if (newPasswordText.equals(confirmPasswordText)) {
                    hideKeyboard();
                    // The password is sent exactly as typed, with no trimming, so "abc " and "abc"
                    // count as different.
                    changePassword(userId, newPasswordText);
                } else {
                    hideKeyboard();
                    Toast.makeText(Profile.this, getString(R.string.pro_prf_pwd_msg), Toast.LENGTH_SHORT).show();
                    confirmPasswordInput.setCursorVisible(true);
                    confirmPasswordInput.requestFocus();
                    return;
                }
            }
        });

        confirmPasswordInput.setEnabled(true);
        newPasswordInput.setEnabled(true);

        // Tapping the details card opens MProfile on top of this screen, using the bottom_up
        // animation for both entering and leaving.
        CardView cardOther = (CardView) findViewById(R.id.cv_oth_detail);
        cardOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Profile.this, MProfile.class);
                startActivity(intent);
                overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item behaves like the back key; the superclass is still called for every item,
        // this one included.
        if (item.getItemId() == android.R.id.home) {
            finish();
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
