/*
 * Sign-in screen that checks the typed id and password, posts them to the customer endpoint and
 * routes on the result. onCreate starts an organisation request whose otp_verify value sets
 * otpVerifyFlag, and sends an already signed-in user to Home. A successful login goes to
 * Verification when the organisation requires OTP and the response marks the account unverified.
 * Otherwise the account fields are saved to teraSession, which Launcher and this screen treat as
 * the signed-in state, and Home opens. Back and any options item exit the app; buttons lead to
 * Forgot and Register.
 */
package com.tellavik.a1step;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

import com.tellavik.R;
import com.tellavik.a0step.dontcheck.ExitActivity;
import com.tellavik.a3step.Home;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Login extends AppCompatActivity {
    /**
     * Read only in onCreate, so connectivity changes while this screen is open aren't seen by the
     * login button.
     */
    boolean networkAvailable;
    EditText userIdField, passwordField;
    Button loginButton;
    /**
     * otpVerifyFlag stays "0" until the organisation response arrives; only "1" enables the
     * verification route.
     */
    String userId, password, otpVerifyFlag = "0";

    /**
     * Built once in onCreate, non-cancelable, and reused by every login attempt.
     */
    ProgressDialog progressDialog;

    /**
     * Opens Home when a user id is saved but doesn't finish this screen, so Login stays beneath
     * Home in the back stack.
     */
    private void redirectIfLoggedIn() {
        SharedPreferences teraSession = getSharedPreferences("teraSession", MODE_PRIVATE);
        String loggedUserId = teraSession.getString("uId", "");
        if (!loggedUserId.equals("")) {
            startActivity(new Intent(getBaseContext(), Home.class));
        }
    }

    /**
     * Posts type, username and password as form fields that getParams builds from this method's
     * parameters, then routes on the JSON reply.
     */
    private void loginUser(String userName, String password) {
        Uri.Builder myUri = Uri.parse("http://app-backend.example/api/customer.php").buildUpon();
        myUri.appendQueryParameter("type", "login");
        myUri.appendQueryParameter("username", userId);
        myUri.appendQueryParameter("password", this.password);

        // Shown before queuing; both listeners dismiss it, so it closes on success, error or a
        // parse failure alike.
        progressDialog.show();
        StringRequest strPost = new StringRequest(Request.Method.POST, "http://app-backend.example/api/customer.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("DTAtatata", "::" + response);
                progressDialog.dismiss();
                StaticJsonParser jsonParser = new StaticJsonParser(response);
                JSONObject json = jsonParser.parse();
                try {
                    if (json.getString("error").equals("false")) {
                        String id = json.getString("id"),
                                fullName = json.getString("fullname"),
                                userName = json.getString("username"),
                                mobile = json.getString("mobile"),
                                email = json.getString("email");

                        // Verification is chosen only when all three hold: the organisation flag
                        // is "1", the response has otp_verify, and that value is "0". Flag "1"
                        // with otp_verify "1", or flag "0" with any value, signs in directly.
                        if ((otpVerifyFlag.equalsIgnoreCase("1"))
                                && (json.has("otp_verify"))
                                && (json.getString("otp_verify").equalsIgnoreCase("0"))) {
                            Intent intent = new Intent(Login.this, Verification.class);
                            intent.putExtra("id", id);
                            intent.putExtra("fullName", fullName);
                            intent.putExtra("userName", userName);
                            intent.putExtra("mobile", mobile);
                            intent.putExtra("email", email);

                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                        } else {
                            // These teraSession keys form the signed-in state; a non-empty uId is
                            // what Launcher and this screen test to skip login.
                            SharedPreferences teraSession = getSharedPreferences("teraSession", MODE_PRIVATE);
                            SharedPreferences.Editor prefEditor = teraSession.edit();
                            prefEditor.putString("uId", id);
                            prefEditor.putString("uFullName", fullName);
                            prefEditor.putString("uUserName", userName);
                            prefEditor.putString("uMobile", mobile);
                            prefEditor.putString("uEmail", email);
                            prefEditor.apply();

                            Toast.makeText(Login.this, "Login Success", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(Login.this, Home.class));
                            // finish drops Login so Back from Home doesn't return to the sign-in
                            // form.
                            finish();
                            overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                        }
                    } else {
                        String errorMsg = json.getString("error_msg");
                        Toast.makeText(Login.this, errorMsg, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Login.this, error.toString(), Toast.LENGTH_LONG).show();
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> postParams = new HashMap<String, String>();
                postParams.put("type", "login");
                postParams.put("username", userName);
                postParams.put("password", password);
                return postParams;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(strPost);
    }

    /**
     * Copies otp_verify from every object that has it, so the last such object in the array
     * decides: if the first has "1" and the second "0", the flag ends as "0".
     */
    private void fetchOrganisation() {
        Request<JSONArray> request = new JsonArrayRequest("http://app-backend.example/api/organisation.php", new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    // A malformed element is skipped and the loop goes on with the next one.
                    try {
                        JSONObject jsonObject = response.getJSONObject(i);
                        if (jsonObject.has("otp_verify")) {
                            otpVerifyFlag = jsonObject.getString("otp_verify");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Failure is ignored, leaving otpVerifyFlag at its default "0".
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });
        // Each attempt may take 50 seconds, and retry rethrows the error at once, so a timeout or
        // failure ends the request with no further attempts.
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
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        // Back exits the whole app rather than returning to whatever screen opened Login.
        ExitActivity.exitApplication(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_login);
        // The organisation request runs alongside the rest of setup; its flag only affects login
        // responses handled after it has arrived.
        fetchOrganisation();
        ImageView ivBanner = findViewById(R.id.bimage);
        SharedPreferences teraOrgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String appAction = teraOrgDetails.getString("app_action", "0");
        if (appAction.equalsIgnoreCase("1"))
            ivBanner.setVisibility(View.VISIBLE);

        FrameLayout frmMain = findViewById(R.id.main_frame);


        Animation hyperspaceJump = AnimationUtils.loadAnimation(this
                , R.anim.hyperspace_jump);
        frmMain.startAnimation(hyperspaceJump);

        redirectIfLoggedIn();

        progressDialog = new ProgressDialog(this, R.style.StyledDialog);
        progressDialog.setMessage(getString(R.string.pro_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);

        networkAvailable = NetworkUtils.isNetworkAvailable(getBaseContext());
        SharedPreferences teraSession = getSharedPreferences("teraSession", MODE_PRIVATE);
        String uId = teraSession.getString("uId", "");
        // Repeats the session check with a slide transition; like redirectIfLoggedIn it doesn't
        // finish Login.
        if (!uId.isEmpty()) {
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
        }
        userIdField = findViewById(R.id.user_id);
        passwordField = findViewById(R.id.user_pwd);

        loginButton = findViewById(R.id.login_btn);
        networkAvailable = NetworkUtils.isNetworkAvailable(getBaseContext());

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are trimmed, so a password with leading or trailing spaces is sent
                // without them.
                userId = userIdField.getText().toString().trim();
                password = passwordField.getText().toString().trim();

                if (!networkAvailable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                    builder.setCancelable(false);
                    builder.setMessage(R.string.internet_unavailable);
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    // The id is checked before the password, and the empty field gets focus so the
                    // user can type straight away.
                    if (userId.equals("")) {
                        Toast.makeText(Login.this, "Id Field is Blank.", Toast.LENGTH_SHORT).show();
                        userIdField.setCursorVisible(true);
                        userIdField.requestFocus();
                    } else if (password.equals("")) {
                        Toast.makeText(Login.this, "Password Field is Blank.", Toast.LENGTH_SHORT).show();
                        passwordField.setCursorVisible(true);
                        passwordField.requestFocus();
                    } else {
                        // The keyboard is hidden through the password field's window before the
                        // progress dialog appears.
                        hideKeyboard(passwordField);
                        loginUser(userId, password);
                    }
                }
            }
        });
        Button btn = findViewById(R.id.frgtpwd_btn);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login finishes before opening Forgot, which is why Forgot starts a fresh Login
                // on back.
                finish();
                Intent i = new Intent(Login.this, Forgot.class);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every options item, including home, exits the app.
        ExitActivity.exitApplication(this);
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler; opens Register and finishes Login so
     * Register replaces it in the back stack.
     */
    public void onRegisterClick(View v) {
        Intent i = new Intent(Login.this, Register.class);
        startActivity(i);
        finish();
    }
}
