/*
 * Confirms a newly registered customer's mobile number through Firebase phone-number
 * authentication, then tells the backend that the account is verified. onCreate reads the account
 * details passed as extras and, when a mobile number is present, requests a code for it. The
 * callbacks store the verification id when the code is sent, or carry on by themselves when the
 * credential is delivered automatically. A tap on the verify button, or automatic retrieval, turns
 * the code into a credential and signs in with it; only a successful sign-in posts verify_otp with
 * the customer id. A reply with a "false" error field stores the session in teraSession and opens
 * Home.
 */
package com.tellavik.a1step;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.network.json.StaticJsonParser;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import com.tellavik.R;
import com.tellavik.a3step.Home;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.mukesh.OtpView;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class Verification extends AppCompatActivity{
    private FirebaseAuth firebaseAuth;
    OtpView otpView;
    Button verifyButton;
    ProgressBar progressBar;
    /**
     * Defaults to empty strings for use when no extras arrive. verificationId stays empty until
     * onCodeSent fills it, and the verify button will not proceed until then.
     */
    String customerId = "",fullName="",userName="",mobile="",email="",verificationId="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_otp_verification);
        // Keys match those Register puts on the intent.
        if (getIntent().getExtras() != null) {
            customerId = getIntent().getStringExtra("id");
            fullName = getIntent().getStringExtra("fullName");
            userName = getIntent().getStringExtra("userName");
            mobile = getIntent().getStringExtra("mobile");
            email = getIntent().getStringExtra("email");
        }
        firebaseAuth = FirebaseAuth.getInstance();
        TextView textView=(TextView)findViewById(R.id.otp_text);
        otpView = findViewById(R.id.otp_view);
        verifyButton = findViewById(R.id.otpbttnverify);
        progressBar = findViewById(R.id.otppbarverify);
        verifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A code made only of spaces counts as blank.
                if (otpView.getText().toString().trim().isEmpty()){
                    Toast.makeText(Verification.this, "Otp field is blank.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Blocks manual verification until the provider has reported a sent code; tapping
                // earlier shows a failure toast.
                if (verificationId!=null && !verificationId.isEmpty()) {
                    verifyCode(otpView.getText().toString().trim());
                }
                else{
                    Toast.makeText(Verification.this, "Verification failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
        if (!mobile.isEmpty()){
            // Indian country code prefix
            sendOtp("+91"+mobile.trim());
        }
    }
    /**
     * Stored from onCodeSent alongside the verification id.
     */
    PhoneAuthProvider.ForceResendingToken resendToken;
    /**
     * The 60-second timeout bounds how long the provider waits for automatic SMS retrieval.
     * Results arrive through verificationCallbacks, and setActivity ties the flow to this screen.
     */
    private void sendOtp(String phone){
        PhoneAuthOptions.Builder options = PhoneAuthOptions.newBuilder(firebaseAuth)
                .setActivity(this)
                .setPhoneNumber(phone)
                .setTimeout(60L, TimeUnit.SECONDS)
                .setCallbacks(verificationCallbacks);
        PhoneAuthProvider.verifyPhoneNumber(options.build());
    }
    private void verifyCode(String code){
        // Hides the button before the asynchronous sign-in, so a second tap cannot start a
        // parallel attempt while this one is pending.
        verifyButton.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        PhoneAuthCredential credential = PhoneAuthProvider.getCredential(verificationId, code);
        signInWithCredential(credential);
    }
    private void signInWithCredential(PhoneAuthCredential credential) {
        // Passing this activity scopes the listener to it, so the result is dropped if the
        // activity stops first.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                // Only a successful sign-in reaches the backend call; a rejected code restores the
                // button so the user can try again.
                if (task.isSuccessful()) {
                    verifyOtpOnServer();
                } else {
                    verifyButton.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    //verification unsuccessful.. display an error message
                    String message = "Incorrect OTP.";
                    Toast.makeText(Verification.this, message, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    /**
     * Posts type verify_otp and the customer id as form parameters; a reply whose error field is
     * the string "false" marks success.
     */
    private void verifyOtpOnServer(){
        Uri URI = Uri.parse("http://backend.example/api/customer.php").buildUpon()
                .appendQueryParameter("type","verify_otp")
                .appendQueryParameter("id",customerId)
                .build();
        StringRequest stringRequest=
                new StringRequest(Request.Method.POST, "http://backend.example/api/customer.php", new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response) {
                        Log.e("DTAtatata","::"+response);
                        JSONObject jsonObject=new StaticJsonParser(response).parse();
                        // A missing error or msg key throws JSONException, whose handler only
                        // prints the trace.
                        try{
                            if(jsonObject.getString("error").equals("false")) {
                                verifyButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                // Same keys that Register writes when OTP is switched off.
                                android.content.SharedPreferences.Editor sharedSession =
                                        getSharedPreferences("teraSession",
                                                MODE_PRIVATE).edit();
                                sharedSession.putString("uId" , customerId);
                                sharedSession.putString("uFullName" , fullName);
                                sharedSession.putString("uUserName" , userName);
                                sharedSession.putString("uMobile" , mobile);
                                sharedSession.putString("uEmail" , email);
                                sharedSession.apply();
                                Toast.makeText(Verification.this, "Successfully verified", Toast.LENGTH_SHORT).show();
                                Intent intent=new Intent(Verification.this, Home.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_in_right_1,R.anim.slide_out_left_1);
                            }
                            else{
                                verifyButton.setVisibility(View.VISIBLE);
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(Verification.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network or HTTP failure restores the button for another attempt.
                        verifyButton.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                        Toast.makeText(Verification.this, error.toString(), Toast.LENGTH_SHORT).show();
                    }
                }){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type","verify_otp");
                params.put("id",customerId);
                return params;
            }
        };
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }
    private final PhoneAuthProvider.OnVerificationStateChangedCallbacks verificationCallbacks =
            new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onCodeSent(String sentVerificationId, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
                    super.onCodeSent(sentVerificationId, forceResendingToken);
                    // verifyCode needs this later to pair the typed code with this request.
                    verificationId=sentVerificationId;
                    resendToken=forceResendingToken;
                    Log.e("DataSend",":1:");
                }
                @Override
                public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                    // With automatic SMS retrieval a code is present, and the flow runs as if the
                    // user had typed it. With instant verification there is no code, so the
                    // credential is used directly.
                    String smsCode = phoneAuthCredential.getSmsCode();
                    if(smsCode != null) {
                        Log.e("DataSend",":If:");
                        otpView.setText(smsCode);
                        verifyCode(smsCode);
                    } else {
                        Log.e("DataSend",":Else:"+smsCode);
                        signInWithCredential(phoneAuthCredential);
                    }
                    Log.e("DataSend",":2:");
                    Log.e("DataSend",":2:");
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    // If no code was ever sent, verificationId stays empty and later taps report
                    // failure.
                    Toast.makeText(Verification.this, e.getMessage(), Toast.LENGTH_LONG).show();
                    Log.e("DataSend",":2:"+e.getMessage());
                }
            };

    @Override
    public void onBackPressed() {
        // Back returns to Login with a reverse slide and finishes this screen.
        Intent i = new Intent(getBaseContext(), Login.class);
        startActivity(i);
        overridePendingTransition(R.anim.slide_in_left_1,R.anim.slide_out_right_1);
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent i = new Intent(getBaseContext(), Login.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_in_left_1,R.anim.slide_out_right_1);
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
