/*
 * Lets the signed-in user request a withdrawal of wallet points to one of the payout accounts
 * saved in the session preferences. onCreate builds the payout spinner from stored values and
 * starts two network loads, one for the balance and one for organisation contacts. The send button
 * then checks the typed amount against the fetched balance and a stored minimum before posting the
 * request. The fields availableAmount, selectedMethod and selectedNumber are the shared state:
 * callbacks fill them, and the click handler and request parameters read them. Back and Up both
 * return to the screen named by the "from" extra.
 */
package com.tellavik.a4step.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import app.network.json.StaticJsonParser;

import com.tellavik.R;
import com.tellavik.a3step.Profile;
import com.tellavik.a4step.helper.CustomSearchableSpinner;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WMoney extends AppCompatActivity {

    /**
     * Searchable spinner that lists only payout methods with a stored account value; its selection
     * sets selectedMethod and selectedNumber.
     */
    CustomSearchableSpinner paymentSpinner;
    /**
     * availableAmount holds the trimmed balance string from the server and stays empty until that
     * response arrives; whatsappNumber and supportEmail are filled by loadOrganisation.
     */
    String userId, availableAmount = "", whatsappNumber, supportEmail;
    ArrayAdapter<String> paymentAdapter;
    /**
     * Parallel to paymentNumbers: the label at index i belongs to the account value at the same
     * index. loadPaymentMethods replaces both lists together.
     */
    List<String> paymentLabels = new ArrayList();
    List<String> paymentNumbers = new ArrayList();
    /**
     * Server-side method key ("paytm", "phonepe", "googlepay" or "bank_details") for the current
     * spinner choice; while it is empty the send button refuses to submit.
     */
    String selectedMethod = "";
    /**
     * Account value for the chosen method, sent as req_number.
     */
    String selectedNumber = "";
    /**
     * Returns to the screen whose fully qualified class name arrived in the "from" extra, or to
     * the Home class under the app's package name if there is none, and finishes this one. If the
     * name does not resolve to a class, a log line is written and the user stays on this screen.
     */
    private void navigateBack() {
        String previousActivity = getPackageName()+".a3step.Home"; // Default if no 'from'
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("from")) {
            previousActivity = getIntent().getStringExtra("from");
        }
        try {
            Class previousClass = Class.forName(previousActivity);
            Intent intent = new Intent(WMoney.this, previousClass);
            startActivity(intent);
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
    /**
     * Treats Up as back navigation; returns true for every item, so menu selections are always
     * reported as handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateBack();
        }
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_withdraw_money);
        getSupportActionBar().setTitle("Withdraw Points");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // Only uId from the session is kept; it identifies the user in both the balance request
        // and the withdrawal request.
        SharedPreferences sessionPref = getSharedPreferences("teraSession", MODE_PRIVATE);
        userId = sessionPref.getString("uId", "");
        String userName = sessionPref.getString("uFullName", "");
        String uUserName = sessionPref.getString("uUserName", "");
        String usMobile = sessionPref.getString("uMobile", "");
        String uEmail = sessionPref.getString("uEmail", "");
        String uRCode = sessionPref.getString("uRCode", "");
        String uProfile = sessionPref.getString("uProfile", "");

        // The spinner is configured before loadPaymentMethods attaches its adapter and listener.
        paymentSpinner = findViewById(R.id.sp_pmethod);
        paymentSpinner.setPositiveButton("OK");
        paymentSpinner.setTitle("Payment Method");
        // Payment methods are built synchronously from preferences, while the balance and
        // organisation loads finish later in Volley callbacks. The fields those callbacks fill may
        // still be empty on the first button press.
        loadPaymentMethods();
        loadAvailableAmount(userId);
        loadOrganisation();
        EditText amountInput = findViewById(R.id.ed_amt);
        Button btnSendMoney = findViewById(R.id.btn_send_money);
        btnSendMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unparsable balance, including the initial empty string, counts as zero. Until
                // the balance response has stored a number, every positive amount is refused as
                // too high.
                double availablePoints = 0;
                try { availablePoints = Double.parseDouble(availableAmount); } catch (NumberFormatException e) { availablePoints = 0; }
                String withdrawAmount = amountInput.getText().toString().trim();
                SharedPreferences orgSession = getSharedPreferences("orgDetails", MODE_PRIVATE);
                // The minimum comes from the orgDetails preferences, with "1000" used when the key
                // is missing; an unparsable stored value counts as zero and so imposes no minimum.
                String minWithdrawal = orgSession.getString("min_withdrawal", "1000");
                double requestedPoints = 0, minWithdrawalPoints=0;
                try{ requestedPoints = Double.parseDouble(withdrawAmount); } catch (NumberFormatException e) { requestedPoints = 0; }
                try { minWithdrawalPoints = Double.parseDouble(minWithdrawal); } catch (NumberFormatException e) { minWithdrawalPoints = 0; }

                // Checks run in a fixed order, and only the first failing one is reported: empty
                // input, no payout method, more than the balance, then less than the minimum.
                // Example: with balance "500", minimum "1000" and input "300", the balance check
                // passes but the minimum check fails, and the toast shows 1000.0.
                if (withdrawAmount.equals("")) {
                    Toast.makeText(WMoney.this, "Enter Point to withdraw", Toast.LENGTH_SHORT).show();
                    amountInput.setCursorVisible(true);
                    amountInput.requestFocus();
                } else if (selectedMethod.isEmpty()) {
                    Toast.makeText(WMoney.this, "Select Payment Method", Toast.LENGTH_LONG).show();
                } else if (requestedPoints > availablePoints) {
                    Toast.makeText(WMoney.this, "Low Point in wallet!", Toast.LENGTH_SHORT).show();
                    amountInput.setCursorVisible(true);
                    amountInput.requestFocus();
                } else if (requestedPoints < minWithdrawalPoints) {
                    Toast.makeText(WMoney.this, "Withdrawal point should be greater than " + minWithdrawalPoints, Toast.LENGTH_SHORT).show();
                    amountInput.setCursorVisible(true);
                    amountInput.requestFocus();
                } else {
                    // The amount is parsed again and sent in double string form, so input "250" is
                    // posted as "250.0".
                    double withdrawPoints = Double.parseDouble(withdrawAmount);
                    requestWithdraw(""+withdrawPoints, "Request From App");
                }
            }
        });
    }
    // --- Load Payment Methods ---
    private void loadPaymentMethods() {
        // Rebuilds the payout choices from the session keys uPaytm, uPhonepe, uGooglePe and uBank
        // and binds them to the spinner. A stored literal "null" in any case is treated as empty.
        // Only non-empty accounts are added, in the fixed order Paytm, Phonepe, Googlepay, Bank,
        // so list positions depend on which ones exist.
        paymentLabels = new ArrayList<>();
        paymentNumbers = new ArrayList<>();

        // Payment details saved in the session
        SharedPreferences prefs = getSharedPreferences("teraSession", MODE_PRIVATE);
        String uPaytm = prefs.getString("uPaytm", "");
        String uPhonepe = prefs.getString("uPhonepe", "");
        String uGooglepay = prefs.getString("uGooglePe", "");
        String uBankDetails = prefs.getString("uBank", "");

        // Handle nulls
        if (uPaytm == null || uPaytm.equalsIgnoreCase("null")) uPaytm = "";
        if (uPhonepe == null || uPhonepe.equalsIgnoreCase("null")) uPhonepe = "";
        if (uGooglepay == null || uGooglepay.equalsIgnoreCase("null")) uGooglepay = "";
        if (uBankDetails == null || uBankDetails.equalsIgnoreCase("null")) uBankDetails = "";

        // Populate lists
        if (!uPaytm.isEmpty()) {
            paymentLabels.add("Paytm");
            paymentNumbers.add(uPaytm);
        }
        if (!uPhonepe.isEmpty()) {
            paymentLabels.add("Phonepe");
            paymentNumbers.add(uPhonepe);
        }
        if (!uGooglepay.isEmpty()) {
            paymentLabels.add("Googlepay");
            paymentNumbers.add(uGooglepay);
        }
        if (!uBankDetails.isEmpty()) {
            paymentLabels.add("Bank");
            paymentNumbers.add(uBankDetails);
        }
        // The adapter shows paymentLabels, so a spinner position indexes both parallel lists.
        paymentAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, paymentLabels);
        paymentAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        paymentSpinner.setAdapter(paymentAdapter);
        paymentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Takes the account value from the same position and maps the display label to the
                // key the server expects in req_mthd.
                selectedMethod = paymentLabels.get(position);
                selectedNumber = paymentNumbers.get(position);
                if (selectedMethod.equalsIgnoreCase("Paytm")) {
                    selectedMethod = "paytm";
                } else if (selectedMethod.equalsIgnoreCase("Phonepe")) {
                    selectedMethod = "phonepe";
                } else if (selectedMethod.equalsIgnoreCase("Googlepay")) {
                    selectedMethod = "googlepay";
                } else if (selectedMethod.equalsIgnoreCase("Bank")) {
                    selectedMethod = "bank_details";
                } else {
                    return;
                }
            }
            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {
            }
        });
        // With no saved account, a toast asks for details and the Profile screen opens on top of
        // this one. This activity is not finished, and the list is built only in onCreate, so
        // coming back from Profile shows the same empty spinner.
        if(paymentLabels.size()==0){
            Toast.makeText(WMoney.this, "Add Your Bank & Other Details", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(WMoney.this, Profile.class);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
    }
    /**
     * Posts a pending debit of the given amount with the selected payout method and account. A
     * progress dialog stays up until either callback dismisses it. If the parsed reply has an
     * "error" value of exactly "false", the withdrawal history opens with type "request" and a
     * "from" that points to the wallet screen. Otherwise the reply's "msg" is shown as a toast,
     * and a missing key only logs the exception.
     */
    private void requestWithdraw(final String amount, final String description) {
        final ProgressDialog pd = new ProgressDialog(this);
        pd.show();
        Request<String> request = new StringRequest(Request.Method.POST, "http://pointsapp.example/api/withdraw_request.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                pd.dismiss();
                Log.e("WalletResponse", "::" + response);
                JSONObject jsonObject = new StaticJsonParser(response).parse();
                try {
                    String errorStatus = jsonObject.getString("error");
                    if (errorStatus.equals("false")) {
                        Intent intent = new Intent(WMoney.this, WHistory.class);
                        intent.putExtra("type", "request");
                        intent.putExtra("from", getPackageName()+".a4step.activity.Wallet");
                        startActivity(intent);
                        overridePendingTransition(R.anim.bottom_up, R.anim.bottom_up);
                    }else {
                        Toast.makeText(WMoney.this, jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                pd.dismiss();
                Log.e("ewrwerter", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Volley builds these parameters when it sends the request, so selectedMethod and
                // selectedNumber are read at that moment. The entry is always a WALLET debit
                // ("dr") with zero tax and pending status.
                Map<String, String> params = new HashMap<>();
                params.put("action", "add");
                params.put("f_uid", userId);
                params.put("title", "Money Withdraw From");
                params.put("subject", "Wallet");
                params.put("description", description);
                params.put("t_type", "dr");
                params.put("type", "WALLET");
                params.put("amount", amount);
                params.put("tax", "0");
                params.put("status", "pending");
                params.put("req_mthd", selectedMethod);
                params.put("req_number", selectedNumber);
                return params;
            }
        };
        // retry rethrows the error, so a failed or timed-out attempt is not repeated; the one
        // attempt waits up to 50000 ms.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }
            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        // Each call creates its own queue and stops it as soon as its single request finishes.
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }
    // --- Load Available Amount ---
    private void loadAvailableAmount(final String userId) {
        // Fetches the balance for userId by POST, stores it in availableAmount for the send-button
        // checks and displays it through formatAmount. The field is set before the display parse,
        // so a non-numeric reply is still stored and later reads as zero in the click handler.
        // Network errors and replies without avail_amount leave the field and label unchanged.
        final TextView tvAvlAmount = findViewById(R.id.wal_avl_price);
        String url = "http://pointsapp.example/api/check_avail_amount.php";
        Log.e("WUrl", url);
        Request<String> request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.e("AvlMResponse", response);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has("avail_amount")) {
                                availableAmount = jsonObject.getString("avail_amount").trim();
                                tvAvlAmount.setText(formatAmount(Double.parseDouble(String.valueOf(availableAmount))) + "");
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
        // Same single-attempt policy, with a 5000000 ms timeout.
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
        // This queue is built on the base context and, like the others, stopped once its request
        // finishes.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }
    /**
     * Fetches the organisation list by GET. Each element overwrites whatsappNumber and then
     * supportEmail in turn, so the last readable values win. An element missing a key logs the
     * exception and the loop moves on to the next element.
     */
    private void loadOrganisation() {
        String url = "http://pointsapp.example/api/organisation.php";
        Log.e("Dattata", ":0:" + url);
        Request<JSONArray> jsonReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("Dattata", ":0:" + response.length());
                        for (int i = 0; i < response.length(); i++) {
                            try {
                                JSONObject jsonObject = response.getJSONObject(i);
                                whatsappNumber = jsonObject.getString("whatsapp");
                                supportEmail = jsonObject.getString("email");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // Single attempt with a 50000 ms timeout; the error is rethrown rather than retried.
        jsonReq.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }
            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }
            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonReq);
    }

    /**
     * Formats with US symbols, so the decimal separator is always a dot, with no grouping and
     * exactly one decimal digit, using DecimalFormat's default half-even rounding. Examples: 5
     * gives "5.0" and 1234.56 gives "1234.6". If formatting throws NumberFormatException, the
     * plain double text is returned.
     */
    public String formatAmount(double amount) {
        String formattedAmount;
        try {
            DecimalFormatSymbols otherSymbols =
                    new DecimalFormatSymbols(Locale.US);
            DecimalFormat formatter =
                    new DecimalFormat("##0.0", otherSymbols);
            formattedAmount = formatter.format(amount);
        } catch (NumberFormatException e) {
            formattedAmount = "" + amount;
        }

        return formattedAmount;
    }

}
