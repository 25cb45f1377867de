/*
 * Lets a signed-in user view and edit payout and address details: Paytm, Google Pay, PhonePe, bank
 * account and postal address. onCreate fills the form from the "teraSession" preferences and,
 * based on the "type" extra, shows one section. The submit button copies the form into fields that
 * submitEdit posts to the KYC endpoint. After a reply, fetchUserDetails reloads the user's profile
 * and writes it back into the same preferences, so the next opening of this screen shows the
 * server's values. Back and Up both go through navigateBack.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import app.network.json.NetworkUtils;
import app.network.json.JsonArrayRequest;
import app.network.json.StaticJsonParser;

import com.tellavik.R;
import com.tellavik.a1step.Login;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kyc extends AppCompatActivity {
    LinearLayout paytmLayout, googlePayLayout, phonePeLayout, bankLayout, addressLayout;
    TextView statusText;
    EditText paytmEdit, googlePayEdit, phonePeEdit, addressEdit, accountHolderEdit, accountNoEdit, ifscEdit;

    Button submitButton;
    /**
     * Filled from the form by the submit handler just before submitEdit runs, then read by
     * getParams when Volley builds the POST body; googlePay starts null, but the click handler
     * sets it before submitEdit is reached.
     */
    String paytm = "", googlePay, phonePe = "", bankDetails = "", address = "";
    /**
     * Session values loaded in onCreate. After normalising, each is "" when the key is absent or
     * holds the literal text "null", as server fields can.
     */
    String userId = "", savedPaytm = "", savedPhonePe = "", savedGooglePe = "", savedBank = "", savedAddress = "";
    /**
     * Taken from the "type" extra. One of address, bank, paytm, gpay or pnpe (compared ignoring
     * case) selects the single section shown; any other value leaves the layout's default
     * visibility.
     */
    String pageType = "";

    /**
     * Returns to the activity whose fully qualified class name is in the "from" extra, or to the
     * Home activity under the app package when there is no such extra, then closes this screen
     * with a slide-right animation.
     */
    private void navigateBack() {
        String defaultActivityPath = getPackageName() + ".a3step.Home";
        String targetActivityPath = defaultActivityPath;

        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("from")) {
                targetActivityPath = getIntent().getStringExtra("from");
            }
        }

        try {
            // The class is looked up by name at run time. If no such class exists, the error is
            // only logged and this screen stays open.
            Class targetClass = Class.forName(targetActivityPath);
            Intent targetIntent = new Intent(this, targetClass);
            startActivity(targetIntent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();
        } catch (ClassNotFoundException e) {
            Log.e("Dtaatatata", ":Problem:");
        }
    }

    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_kyc);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Must be the same preferences file and keys that fetchUserDetails writes, or edits would
        // not show up on the next visit.
        SharedPreferences sessionPref = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = sessionPref.getString("uId", "");
        savedPaytm = sessionPref.getString("uPaytm", "");
        savedPhonePe = sessionPref.getString("uPhonepe", "");
        savedGooglePe = sessionPref.getString("uGooglePe", "");
        savedBank = sessionPref.getString("uBank", "");
        savedAddress = sessionPref.getString("uAddress", "");

        // Server-supplied empty fields arrive as the string "null", so each saved value is mapped
        // back to "" before it is shown or tested for emptiness.
        if (savedPaytm == null || savedPaytm.equalsIgnoreCase("null")) {
            savedPaytm = "";
        }

        if (savedPhonePe == null || savedPhonePe.equalsIgnoreCase("null")) {
            savedPhonePe = "";
        }

        if (savedGooglePe == null || savedGooglePe.equalsIgnoreCase("null")) {
            savedGooglePe = "";
        }

        if (savedBank == null || savedBank.equalsIgnoreCase("null")) {
            savedBank = "";
        }

        if (savedAddress == null || savedAddress.equalsIgnoreCase("null")) {
            savedAddress = "";
        }

        paytmLayout = findViewById(R.id.ll_paytm);
        googlePayLayout = findViewById(R.id.ll_gpay);
        phonePeLayout = findViewById(R.id.ll_ppe);
        bankLayout = findViewById(R.id.ll_bnk);
        addressLayout = findViewById(R.id.ll_addr);

        statusText = findViewById(R.id.tv_status);
        paytmEdit = findViewById(R.id.ed_paytm);
        googlePayEdit = findViewById(R.id.ed_google);
        phonePeEdit = findViewById(R.id.ed_phonepe);
        addressEdit = findViewById(R.id.ed_address);
        submitButton = findViewById(R.id.bttn_submit);
        accountHolderEdit = findViewById(R.id.et_acc_holder);
        accountNoEdit = findViewById(R.id.et_acc_no);
        ifscEdit = findViewById(R.id.et_ifsc);

        paytmEdit.setText(savedPaytm);
        phonePeEdit.setText(savedPhonePe);
        googlePayEdit.setText(savedGooglePe);
        // Parsing relies on the three-line format the submit handler builds, with the labels in
        // that order. The offsets 16 and 11 are the lengths of "Account Holder :"/"Account Number
        // :" and "Ifsc Code :".
        if (!savedBank.isEmpty()) {
            // Bank details are stored as labelled parts: holder, account number, IFSC
            String holder = savedBank.substring(savedBank.indexOf("Account Holder :") + 16, savedBank.indexOf("Account Number :")).trim();
            // Example: "Account Holder : A B\nAccount Number : 123\nIfsc Code : X1" gives the
            // holder "A B", the account number "123" and the IFSC "X1". Each part is the text
            // between one label and the next, trimmed of spaces and the newline.
            String acNo = savedBank.substring(savedBank.indexOf("Account Number :") + 16, savedBank.indexOf("Ifsc Code :")).trim();
            // The IFSC runs to the end of the string, so any text after the last label ends up in
            // this field.
            String ifsc = savedBank.substring(savedBank.indexOf("Ifsc Code :") + 11).trim();

            accountHolderEdit.setText(holder);
            accountNoEdit.setText(acNo);
            ifscEdit.setText(ifsc);
        }

        addressEdit.setText(savedAddress);

        // The status shows "Details Pending" only when all four payment fields are empty; the
        // address is not part of this check.
        if (savedPaytm.equals("") && savedPhonePe.equals("") && savedGooglePe.equals("") && savedBank.equals("")) {
            submitButton.setBackground(getDrawable(R.drawable.button_error));
            statusText.setText("Details Pending");
            statusText.setTextColor(getResources().getColor(R.color.Red));
        } else {
            submitButton.setBackground(getDrawable(R.drawable.button_sussess));
            statusText.setText("Details Added");
            statusText.setTextColor(getResources().getColor(R.color.DarkGreen));
        }

        // The layout visibility is chosen only when extras exist. The action bar title names the
        // chosen section.
        if (getIntent().getExtras() != null) {
            pageType = getIntent().getStringExtra("type");
            if (pageType.equalsIgnoreCase("address")) {
                paytmLayout.setVisibility(View.GONE);
                googlePayLayout.setVisibility(View.GONE);
                phonePeLayout.setVisibility(View.GONE);
                bankLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.VISIBLE);
                getSupportActionBar().setTitle("Address Details");
            } else if (pageType.equalsIgnoreCase("bank")) {
                paytmLayout.setVisibility(View.GONE);
                googlePayLayout.setVisibility(View.GONE);
                phonePeLayout.setVisibility(View.GONE);
                bankLayout.setVisibility(View.VISIBLE);
                addressLayout.setVisibility(View.GONE);
                getSupportActionBar().setTitle("Bank Details");
            } else if (pageType.equalsIgnoreCase("paytm")) {
                paytmLayout.setVisibility(View.VISIBLE);
                googlePayLayout.setVisibility(View.GONE);
                phonePeLayout.setVisibility(View.GONE);
                bankLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                getSupportActionBar().setTitle("Paytm Details");
            } else if (pageType.equalsIgnoreCase("gpay")) {
                paytmLayout.setVisibility(View.GONE);
                googlePayLayout.setVisibility(View.VISIBLE);
                phonePeLayout.setVisibility(View.GONE);
                bankLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                getSupportActionBar().setTitle("Google Pay Details");
            } else if (pageType.equalsIgnoreCase("pnpe")) {
                paytmLayout.setVisibility(View.GONE);
                googlePayLayout.setVisibility(View.GONE);
                phonePeLayout.setVisibility(View.VISIBLE);
                bankLayout.setVisibility(View.GONE);
                addressLayout.setVisibility(View.GONE);
                getSupportActionBar().setTitle("Phonepe Details");
            }
        }

        // Each field's touch listener asks for the soft keyboard and returns false, so the
        // EditText still gets the touch for focus and cursor placement.
        paytmEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(paytmEdit);
                return false;
            }
        });

        googlePayEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(googlePayEdit);
                return false;
            }
        });

        phonePeEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(phonePeEdit);
                return false;
            }
        });

        accountHolderEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(accountHolderEdit);
                return false;
            }
        });

        accountNoEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(accountNoEdit);
                return false;
            }
        });

        ifscEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(ifscEdit);
                return false;
            }
        });

        addressEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                showKeyboard(addressEdit);
                return false;
            }
        });

        // Reads the form even when offline, but sends it only when NetworkUtils reports a
        // connection; otherwise a toast appears and nothing is sent.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean hasConnection = NetworkUtils.isNetworkAvailable(getBaseContext());

                // All values are trimmed, so input made only of spaces is sent as "".
                paytm = paytmEdit.getText().toString().trim();
                googlePay = googlePayEdit.getText().toString().trim();
                phonePe = phonePeEdit.getText().toString().trim();
                address = addressEdit.getText().toString().trim();

                String acHolder = accountHolderEdit.getText().toString().trim();
                String acNo = accountNoEdit.getText().toString().trim();
                String ifsc = ifscEdit.getText().toString().trim();
                // Builds the labelled three-line string that onCreate later splits apart. Empty
                // bank fields still give all three labels, for example "Account Holder : \nAccount
                // Number : \nIfsc Code : ".
                bankDetails = "Account Holder : " + acHolder + "\n" + "Account Number : " + acNo + "\n" + "Ifsc Code : " + ifsc;

                if (!hasConnection) {
                    Toast.makeText(Kyc.this, getString(R.string.internet_unavailable), Toast.LENGTH_SHORT).show();
                } else {
                    submitEdit();
                }
            }
        });
    }

    /**
     * Shows the keyboard only for enabled, focusable fields. The request is posted to the view's
     * queue so that it runs after the current touch has been handled.
     */
    private void showKeyboard(final EditText editText) {
        if (editText.isEnabled()) {
            if (editText.isFocusable()) {
                editText.post(new Runnable() {
                    @Override
                    public void run() {
                        InputMethodManager keyboard = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        keyboard.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
                    }
                });
            }
        }
    }

    /**
     * Posts every field as a type=edit request for userId while a progress dialog blocks the
     * screen. The dialog is dismissed in both the success and the error listener.
     */
    private void submitEdit() {
        final ProgressDialog progressDialog = new ProgressDialog(Kyc.this, R.style.StyledDialog);
        progressDialog.show();

        String url = "http://app-backend.example/api/kyc.php";

        final StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("DTAtatata", "::" + response);
                progressDialog.dismiss();
                // The reply is parsed into a JSONObject expected to hold "error" and "msg". If
                // either is missing, the JSONException is caught and neither the toast nor the
                // profile refresh happens.
                JSONObject mainObj = new StaticJsonParser(response).parse();
                try {
                    String isError = mainObj.getString("error");
                    Toast toast;
                    // Both outcomes show the server's "msg" the same way; the "error" flag does
                    // not change what the user sees.
                    if (isError.equals("false")) {
                        toast = Toast.makeText(Kyc.this, mainObj.getString("msg"), Toast.LENGTH_SHORT);
                    } else {
                        toast = Toast.makeText(Kyc.this, mainObj.getString("msg"), Toast.LENGTH_SHORT);
                    }

                    toast.show();
                    // Reloads the profile after any parsed reply, so the preferences match what
                    // the server now holds.
                    fetchUserDetails(userId);

                } catch (JSONException jE) {
                    jE.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A network or HTTP failure only closes the dialog and shows no message.
                progressDialog.dismiss();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // All keys are always sent. The payment and address values are the trimmed form
                // contents, and bank_details is the labelled string even when its parts are empty.
                Map<String, String> parameter = new HashMap<String, String>();
                parameter.put("type", "edit");
                parameter.put("id", userId);
                parameter.put("googlepay", googlePay);
                parameter.put("phonepe", phonePe);
                parameter.put("paytm", paytm);
                parameter.put("bank_details", bankDetails);
                parameter.put("address", address);
                return parameter;
            }
        };

        // A new queue is made for each request and stopped once that request finishes, so no queue
        // outlives its call.
        RequestQueue queue = Volley.newRequestQueue(Kyc.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Requests type=user_details for the given id and copies the first object of the returned
     * array into the session preferences. It runs in the background and changes nothing on the
     * screen except through the trash check.
     */
    public void fetchUserDetails(final String userId) {
        String url = "http://app-backend.example/api/customer.php";

        final Request<JSONArray> request = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                JSONObject resObject;
                try {
                    // Only element 0 is used. An empty array, or any of the keys below missing,
                    // throws JSONException and goes to the empty catch, leaving the preferences
                    // unchanged.
                    resObject = response.getJSONObject(0);

                    String uId = resObject.getString("id");
                    String fullname = resObject.getString("fullname");
                    String uidai = resObject.getString("uidai");
                    String username = resObject.getString("username");
                    String mobile = resObject.getString("mobile");
                    String email = resObject.getString("email");
                    String refCode = resObject.getString("cref_code");
                    String profile = resObject.getString("photo");
                    String dob = resObject.getString("dob");
                    String facebook = resObject.getString("facebook");
                    String address = resObject.getString("address");
                    String trash = resObject.getString("trash");
                    String paytm = resObject.getString("paytm");
                    String phonepe = resObject.getString("phonepe");
                    String googlepay = resObject.getString("googlepay");
                    String bank_details = resObject.getString("bank_details");
                    String notifyMe = resObject.getString("notify_me");

                    // A set "trash" flag ends the session and returns to the login screen
                    if (!trash.equals("null") || !trash.equalsIgnoreCase("null")) {
                        // The condition is false only when trash is exactly "null"; any other
                        // value, including "NULL", clears the whole session and opens Login.
                        SharedPreferences sessionPref = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sessionPref.edit();
                        editor.clear();
                        editor.apply();
                        finish();
                        Intent intent = new Intent(getBaseContext(), Login.class);
                        startActivity(intent);
                        overridePendingTransition(R.anim.slide_in_right_1, R.anim.slide_out_left_1);
                    }

                    // The profile fields are stored after every successful parse, including after
                    // the session was cleared above. The keys match the ones onCreate reads.
                    SharedPreferences sessionPref = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sessionPref.edit();
                    editor.putString("uFullName", fullname);
                    editor.putString("uUidai", uidai);
                    editor.putString("uUserName", username);
                    editor.putString("uMobile", mobile);
                    editor.putString("uEmail", email);
                    editor.putString("uRCode", refCode);
                    editor.putString("uProfile", profile);
                    editor.putString("uDob", dob);
                    editor.putString("uFacebook", facebook);
                    editor.putString("uPaytm", paytm);
                    editor.putString("uPhonepe", phonepe);
                    editor.putString("uGooglePe", googlepay);
                    // The bank text is stored exactly as the server returns it, so onCreate's
                    // label-based parsing depends on the server keeping the format sent by
                    // submitEdit.
                    editor.putString("uBank", bank_details);
                    editor.putString("uAddress", address);
                    editor.apply();
                } catch (JSONException jse) {

                }
            }
        }, new Response.ErrorListener() {
            // Failures are ignored, so the old preferences stay in place.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> parameters = new HashMap<String, String>();
                parameters.put("type", "user_details");
                parameters.put("id", userId);
                return parameters;
            }
        };
        // Uses a 500000 ms timeout with no retries: retry rethrows the first error, so Volley
        // passes it straight to the error listener.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 500000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 500000;
            }
        });

        RequestQueue queue = Volley.newRequestQueue(Kyc.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up goes to the same place as the system Back. The method returns true for every item, so
        // no menu item reaches the superclass.
        if (id == android.R.id.home) {
            navigateBack();
        }

        return true;
    }
}
