/*
 * Collects a new customer's name, username, mobile, email and password, checks them when the
 * register button is tapped, and posts them to the backend customer endpoint. On creation it also
 * fetches the organisation settings in the background. The otp_verify flag from that reply is held
 * in otpRequired and read only when the registration reply arrives. That flag decides whether the
 * user goes to Verification with the returned account details or is logged in directly by writing
 * the teraSession preferences and opening Home. Each network call builds its own Volley queue,
 * which stops itself once its single request finishes, and back navigation always returns to
 * Login.
 */
package com.tellavik.a1step;

import android.annotation.SuppressLint;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.network.json.NetworkUtils;
import app.network.json.StaticJsonParser;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;
import com.tellavik.a3step.Home;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Register extends AppCompatActivity {
    EditText nameInput,usernameInput,mobileInput,emailInput,passwordInput;
    /**
     * Captured in onCreate and never re-checked by the click handler, so a connection lost or
     * regained after the screen opens is not noticed.
     */
    boolean internetAvailable;
    ProgressDialog progressDialog;
    /**
     * Trimmed copies of the inputs, refreshed on each register tap and read by getParams in
     * registerUser. otpRequired starts as "0", so registration skips OTP unless the organisation
     * reply has set it before the registration reply arrives.
     */
    String fullName="",userName="",mobile="",email="",password="",otpRequired="0";
    /**
     * Fetches the organisation list as a JSON array and copies each object's otp_verify value into
     * otpRequired. With several objects the last one carrying the key wins, and an object that
     * fails to parse is skipped after its stack trace is printed.
     */
    private void loadOrganisation(){
        String URL = "http://backend.example/api/organisation.php";
        final Request<JSONArray> postRequest = new JsonArrayRequest(URL, new Response.Listener<JSONArray>()
        {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                for (int i = 0; i < response.length(); i++) {
                    try {
                        JSONObject orgObject = response.getJSONObject(i);
                        if (orgObject.has("otp_verify"))
                            otpRequired = orgObject.getString("otp_verify");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            // Failures are ignored, leaving otpRequired at "0" unless an earlier reply set it.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) ;
        // Volley reads getCurrentTimeout in milliseconds, so each attempt may take up to 50
        // seconds. retry rethrows the error, which makes Volley give up after the first failure
        // instead of resending.
        RetryPolicy policy = new RetryPolicy() {
            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }

            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }

            @Override
            public int getCurrentTimeout() {
                return 50000;
            }
        };
        postRequest.setRetryPolicy(policy);
        RequestQueue queue = Volley.newRequestQueue(this);
        // Stops this private queue once its one request completes, whether it succeeded or failed,
        // so its worker threads do not outlive the call.
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(postRequest);
    }
    /**
     * Shows the blocking spinner and posts the current field values as form parameters. The reply
     * is parsed as a JSON object whose error field must be the string "false" for success.
     */
    private void registerUser(){
        Uri URI = Uri.parse("http://backend.example/api/customer.php").buildUpon()
                .appendQueryParameter("type","register")
                .appendQueryParameter("fullname",fullName)
                .appendQueryParameter("username",userName)
                .appendQueryParameter("uidai","")
                .appendQueryParameter("mobile",mobile)
                .appendQueryParameter("email",email)
                .appendQueryParameter("password",password)
                .appendQueryParameter("referral","")
                .build();
        progressDialog.show();
        StringRequest stringRequest=
                new StringRequest(Request.Method.POST, "http://backend.example/api/customer.php", new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response) {
                        Log.e("ApiDetails","::"+response);
                        // Dismissed before parsing, so the non-cancelable dialog never stays up
                        // even when a missing key throws below.
                        progressDialog.dismiss();

                        JSONObject jsonObject=new StaticJsonParser(response).parse();
                        try{
                            // getString throws JSONException if error or any of the account keys
                            // is absent; the catch then only prints the trace, and the user sees
                            // no message.
                            if(jsonObject.getString("error").equals("false")) {
                                String cId = jsonObject.getString("id");
                                String cName = jsonObject.getString("fullname");
                                String cUName = jsonObject.getString("username");
                                String cMobile = jsonObject.getString("mobile");
                                String cEmail = jsonObject.getString("email");
                                // Compared case-insensitively: an otp_verify of "1" routes to
                                // Verification with the account details as extras, while "0", or
                                // an organisation reply that has not arrived, logs in directly.
                                if (otpRequired.equalsIgnoreCase("1")) {
                                    Intent intent = new Intent(Register.this, Verification.class);
                                    intent.putExtra("id", cId);
                                    intent.putExtra("fullName", cName);
                                    intent.putExtra("userName", cUName);
                                    intent.putExtra("mobile", cMobile);
                                    intent.putExtra("email", cEmail);
                                    startActivity(intent);
                                } else {
                                    // Uses the same teraSession keys that Verification writes
                                    // after its code check, so both paths leave an identically
                                    // shaped session.
                                    android.content.SharedPreferences.Editor sharedSession =
                                            getSharedPreferences("teraSession",
                                                    MODE_PRIVATE).edit();
                                    sharedSession.putString("uId", cId);
                                    sharedSession.putString("uFullName", cName);
                                    sharedSession.putString("uUserName", cUName);
                                    sharedSession.putString("uMobile", cMobile);
                                    sharedSession.putString("uEmail", cEmail);
                                    sharedSession.apply();
                                    Toast.makeText(Register.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();

                                    Intent intent = new Intent(Register.this, Home.class);
                                    startActivity(intent);
                                    finish();
                                }
                                // Applies to whichever activity was just started: slide in from
                                // the right, slide out to the left.
                                overridePendingTransition(R.anim.slide_in_right_1,R.anim.slide_out_left_1);
                            }
                            else{
                                // The server rejected the data; its msg text is shown and the form
                                // stays open for correction.
                                Toast.makeText(Register.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                        // Network or HTTP failure: the Volley error text is shown for longer than
                        // the other messages.
                        Toast.makeText(Register.this, error.toString(), Toast.LENGTH_LONG).show();
                    }
                }){
            // Volley sends this map form-encoded as the POST body; uidai and referral are always
            // sent empty.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type","registration");
                params.put("fullname",fullName);
                params.put("username",userName);
                params.put("uidai","");
                params.put("mobile",mobile);
                params.put("email",email);
                params.put("password",password);
                params.put("referral","");
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_register);
        loadOrganisation();
        ImageView bImage=(ImageView)findViewById(R.id.bimage);
        SharedPreferences orgDetails=getSharedPreferences("orgDetails", MODE_PRIVATE);
        // The bimage view is revealed only when the stored orgDetails preference app_action equals
        // "1"; the default is "0", so an absent value keeps it hidden.
        if(orgDetails.getString("app_action","0").equalsIgnoreCase("1")){
            bImage.setVisibility(View.VISIBLE);
        }
        FrameLayout frame_layout=(FrameLayout)findViewById(R.id.main_frame);
        // Plays the entry animation on the whole form container.
        Animation hyperspaceJump = AnimationUtils.loadAnimation(this, R.anim.hyperspace_jump);
        frame_layout.startAnimation(hyperspaceJump);
        internetAvailable= NetworkUtils.isNetworkAvailable(getBaseContext());
        progressDialog = new ProgressDialog(Register.this,R.style.StyledDialog);
        progressDialog.setMessage(getString(R.string.pro_loading));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Non-cancelable so the user cannot dismiss the spinner while a registration request is in
        // flight; only the response or error listener closes it.
        progressDialog.setCancelable(false);
        nameInput = (EditText)findViewById(R.id.ed_name);
        usernameInput = (EditText)findViewById(R.id.ed_uname);
        mobileInput = (EditText)findViewById(R.id.ed_mobile);
        emailInput = (EditText)findViewById(R.id.ed_email);
        passwordInput = (EditText)findViewById(R.id.ed_pwd);
        internetAvailable= NetworkUtils.isNetworkAvailable(getBaseContext());
        Button button_register=(Button)findViewById(R.id.reg_btn);
        button_register.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are re-read and trimmed on every tap, so input made only of spaces counts
                // as blank.
                fullName=nameInput.getText().toString().trim();
                userName=usernameInput.getText().toString().trim();
                mobile=mobileInput.getText().toString().trim();
                email=emailInput.getText().toString().trim();
                password=passwordInput.getText().toString().trim();
                // Checks run in a fixed order and stop at the first failure: connectivity, all
                // blank, name, mobile, mobile length, username, then password. Each field check
                // also moves focus to the failing field.
                if(!internetAvailable){
                    AlertDialog.Builder mBuilder = new AlertDialog.Builder(Register.this);
                    mBuilder.setCancelable(false);
                    mBuilder.setMessage(R.string.internet_unavailable);
                    mBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface myDialog, int arg1) {
                        }
                    });
                    AlertDialog dialog = mBuilder.create();

                    dialog.show();
                    return;
                }
                else if(fullName.equals("") && userName.equals("") && mobile.equals("") && password.equals("")){
                    Toast.makeText(Register.this, "All field is blank.", Toast.LENGTH_SHORT).show();
                    return;
                }
                else if(fullName.equals("")){
                    Toast.makeText(Register.this, "Name field is blank.", Toast.LENGTH_SHORT).show();
                    nameInput.setCursorVisible(true);
                    nameInput.requestFocus();
                    return;
                }
                else if(mobile.equals("")){
                    Toast.makeText(Register.this, "Mobile field is blank.", Toast.LENGTH_SHORT).show();
                    mobileInput.setCursorVisible(true);
                    mobileInput.requestFocus();
                    return;
                }
                else if(mobile.length()<5){
                    Toast.makeText(Register.this, "Invalid mobile.", Toast.LENGTH_SHORT).show();
                    mobileInput.setCursorVisible(true);
                    mobileInput.requestFocus();
                    return;
                }
                else if(userName.equals("")){
                    Toast.makeText(Register.this, "Username field is blank.", Toast.LENGTH_SHORT).show();
                    usernameInput.setCursorVisible(true);
                    usernameInput.requestFocus();
                    return;
                }
                else if(password.equals("")){
                    Toast.makeText(Register.this, "Password field is blank.", Toast.LENGTH_SHORT).show();
                    passwordInput.setCursorVisible(true);
                    passwordInput.requestFocus();
                    return;
                }
                else{
                    registerUser();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back opens Login and finishes this screen instead of returning to whatever was below it.
        Intent i = new Intent(getBaseContext(), Login.class);
        startActivity(i);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up arrow behaves like back, and the call still falls through to the
            // superclass afterwards.
            case android.R.id.home:
                Intent i = new Intent(getBaseContext(), Login.class);
                startActivity(i);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
