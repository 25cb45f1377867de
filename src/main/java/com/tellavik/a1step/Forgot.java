/*
 * Looks up an account from a typed email, mobile number or username and hands it to Verification.
 * A click on the button re-checks connectivity, trims the typed text into the userName field and,
 * when that is non-empty, calls requestPasswordReset, which posts the field to the backend. A
 * found account has its returned fields passed to Verification as extras. Otherwise the server's
 * error_msg is shown as a toast. Back and the home action both return to Login by starting it
 * again and finishing this screen.
 */
package com.tellavik.a1step;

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
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.network.json.NetworkUtils;
import app.network.json.StaticJsonParser;

import com.tellavik.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Forgot extends AppCompatActivity {
    /**
     * Refreshed on every click of the button, so the check reflects connectivity when the user
     * submits rather than when the screen opened.
     */
    boolean networkAvailable;
    EditText userIdField;
    Button forgotButton;
    /**
     * Trimmed identifier set by the click handler just before requestPasswordReset, which reads it
     * when Volley builds the form body.
     */
    String userName;
    /**
     * Created anew by each request and dismissed in both the success and the error listener.
     */
    ProgressDialog progressDialog;

    private void requestPasswordReset() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("please wait...");
        progressDialog.show();

        Uri.Builder buildResponseURI = Uri.parse("http://app-backend.example/api/check_user.php").buildUpon()
                .appendQueryParameter("username", userName);

        // Volley delivers both listeners on the main thread, so the dialog and toast calls inside
        // them can touch the UI directly.
        StringRequest strPost = new StringRequest(Request.Method.POST, "http://app-backend.example/api/check_user.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("DTAtatata", "::" + response);
                progressDialog.dismiss();
                StaticJsonParser jsonParser = new StaticJsonParser(response);
                JSONObject json = jsonParser.parse();
                try {
                    // The account counts as found only when error is exactly the string "false";
                    // any other value takes the toast branch with error_msg.
                    if (json.getString("error").equals("false")) {
                        // Each key is read with getString, so one missing key throws JSONException
                        // and the user stays here with no message, the dialog already closed.
                        String id = json.getString("id"),
                                fullName = json.getString("fullname"),
                                userName = json.getString("username"),
                                mobile = json.getString("mobile"),
                                email = json.getString("email");

                        // These extra keys are the same ones Login uses when it routes a user to
                        // Verification, so both screens feed Verification alike.
                        Intent intent = new Intent(Forgot.this, Verification.class);
                        intent.putExtra("id", id);
                        intent.putExtra("fullName", fullName);
                        intent.putExtra("userName", userName);
                        intent.putExtra("mobile", mobile);
                        intent.putExtra("email", email);

                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                    } else
                        Toast.makeText(Forgot.this, json.getString("error_msg"), Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                Toast.makeText(Forgot.this, error.toString(), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", userName);
                return params;
            }
        };
        // Each request gets its own queue, and the finished listener stops that queue once its
        // single request completes, so its worker threads don't keep running.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(strPost);
    }

    /**
     * Hides the soft keyboard of the given view's window; HIDE_NOT_ALWAYS leaves it up if it was
     * shown forced.
     */
    protected void hideKeyboard(View view) {
        InputMethodManager in = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        in.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
        // Starts a fresh Login instead of popping back, because Login finishes itself before
        // opening this screen and so isn't on the back stack.
        startActivity(new Intent(getBaseContext(), Login.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_forgot);
        ImageView ivBanner = findViewById(R.id.bimage);
        // app_action is written by Launcher from the version response; only "1" shows the banner,
        // and the default "0" keeps the layout's own visibility.
        SharedPreferences teraOrgDetails = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String appAction = teraOrgDetails.getString("app_action", "0");
        if (appAction.equalsIgnoreCase("1"))
            ivBanner.setVisibility(View.VISIBLE);

        FrameLayout frmMain = findViewById(R.id.main_frame);

        Animation hyperspaceJump = AnimationUtils.loadAnimation(this
                , R.anim.hyperspace_jump);
        frmMain.startAnimation(hyperspaceJump);
        networkAvailable = NetworkUtils.isNetworkAvailable(getBaseContext());
        userIdField = findViewById(R.id.user_id);
        forgotButton = findViewById(R.id.forgot_btn);
        forgotButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                networkAvailable = NetworkUtils.isNetworkAvailable(getBaseContext());
                userName = userIdField.getText().toString().trim();
                if (!networkAvailable) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(Forgot.this);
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
                    // Empty after trimming means blank or whitespace-only input, which is rejected
                    // before any request or dialog.
                    if (userName.equals("")) {
                        Toast.makeText(Forgot.this, "Email Id/Mobile/Username Field is Blank.", Toast.LENGTH_SHORT).show();
                    } else {
                        hideKeyboard(userIdField);
                        requestPasswordReset();
                    }
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home (up) item navigates back to Login; every item still reaches the superclass
        // handler.
        if (item.getItemId() == android.R.id.home) {
            startActivity(new Intent(getBaseContext(), Login.class));
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
