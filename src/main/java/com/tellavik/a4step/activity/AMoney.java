/*
 * Lets a signed-in user top up a points wallet: it shows the current balance, checks the entered
 * amount against a configured minimum, and then either starts a UPI payment or falls back to a
 * prefilled chat message. User details come from the "teraSession" preferences, and payment
 * settings (UPI id, minimum deposit, chat number) come from "orgDetails". A deposit runs in a
 * fixed order. addWalletPoints registers the top-up on the server and stores the returned
 * transaction id and amount in fields. startUpiPayment reads those fields to launch the payment,
 * and onTransactionSuccess reports the same transaction id back through updatePaymentStatus. Each
 * network call builds its own Volley queue and stops it once its single request finishes.
 */
package com.tellavik.a4step.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import app.network.json.StaticJsonParser;
import com.shreyaspatil.EasyUpiPayment.EasyUpiPayment;
import com.shreyaspatil.EasyUpiPayment.listener.PaymentStatusListener;
import com.shreyaspatil.EasyUpiPayment.model.TransactionDetails;

import com.tellavik.R;
import com.tellavik.a7step.activity.PSuccess;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the payment library as its PaymentStatusListener in startUpiPayment, so the
 * payment outcome arrives through the onTransaction callbacks below.
 */
public class AMoney extends AppCompatActivity implements PaymentStatusListener {

    /**
     * transactionId and paymentAmount start empty and are filled only by a successful
     * addWalletPoints response. startUpiPayment parses paymentAmount, so it must not run before
     * that, because an empty string makes Double.parseDouble throw. whatsapp and email are filled
     * by fetchOrganisationDetails.
     */
    String availableAmount = "", userId, fullName, mobile, email, whatsapp, transactionId = "", paymentAmount = "";

    /**
     * Returns to the screen named by the "from" extra as a fully qualified class name, or
     * otherwise to the Home class under the a3step package. The class is resolved by reflection,
     * so an unloadable name is only logged and this activity stays open.
     */
    private void goHome() {
        String className = getPackageName() + ".a3step."+"" + "Home";
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("from")) {
            className = getIntent().getStringExtra("from");
        }
        try {
            Class<?> targetClass = Class.forName(className);
            startActivity(new Intent(getBaseContext(), targetClass));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            // Finishing after starting the target removes this screen from the back stack.
            finish();
        } catch (ClassNotFoundException e) {
            Log.e("Dtaatatata", ":Problem:");
        }
    }

    /**
     * POSTs type=wallet and the user id, and expects JSON with "avail_amount". The trimmed value
     * is kept in availableAmount and shown through formatAmount, so "1250" displays as "1250.0".
     * Malformed JSON or a non-numeric amount is caught, and the view keeps its previous text.
     * Network errors are ignored.
     */
    private void loadWalletBalance(final String userId) {
        final TextView balanceView = findViewById(R.id.wal_avl_price);
        Log.e("WUrl", "http://backend.example/api/check_avail_amount.php");
        StringRequest stringRequest = new StringRequest(Request.Method.POST, "http://backend.example/api/check_avail_amount.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("AvlMResponse", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("avail_amount")) {
                        availableAmount = object.getString("avail_amount").trim();
                        balanceView .setText("" + formatAmount(Double.valueOf(availableAmount)));
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", "wallet");
                params.put("user_id", userId);
                return params;
            }

        };

        // retry rethrows the error, so Volley makes one attempt and sends any failure straight to
        // the error listener.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 5 * 1000000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 5 * 1000000;
            }
        });

        // A new queue is created per call, and the finished listener stops it after this one
        // request so its worker threads do not linger.
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Looks the number up through the contacts PhoneLookup filter URI and reports true when at
     * least one contact row matches. The cursor is closed in finally even when moveToFirst returns
     * early, and the query needs READ_CONTACTS.
     */
    private boolean isContactSaved(Context context, String number) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        String[] mPhoneNumberProjection = {ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(lookupUri, mPhoneNumberProjection, null, null, null);
            if (cursor.moveToFirst()) return true;
        } finally {
            if (cursor != null) cursor.close();
        }
        return false;
    }

    /**
     * POSTs a wallet credit ("cr", type WALLET) for the given points with status "failure" while a
     * progress dialog is shown. On success the server's trans_id and amount are stored, and the
     * UPI payment starts at once. Only onTransactionSuccess later sends "success" for that same
     * trans_id.
     */
    private void addWalletPoints(final String points) {
        Uri.Builder builder = Uri.parse("http://backend.example/api/add_wallet.php").buildUpon();
        builder.appendQueryParameter("f_uid", userId);
        builder.appendQueryParameter("title", "Added to");
        builder.appendQueryParameter("subject", "Wallet");
        builder.appendQueryParameter("description", "From Online");
        builder.appendQueryParameter("t_type", "cr");
        builder.appendQueryParameter("type", "WALLET");
        builder.appendQueryParameter("amount", points);
        builder.appendQueryParameter("tax", "0");
        builder.appendQueryParameter("status", "failure");

        final ProgressDialog progressDialog = new ProgressDialog(AMoney.this);
        progressDialog.show();
        // Method 1 is Request.Method.POST in Volley, so the values go in the form body built by
        // getParams.
        StringRequest stringRequest = new StringRequest(1, "http://backend.example/api/add_wallet.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progressDialog.dismiss();
                Log.e("WalletResponse", "::" + response);
                StaticJsonParser parser = new StaticJsonParser(response);
                JSONObject object = parser.parse();
                try {
                    // The server signals success with the string "false" under "error". A missing
                    // key throws JSONException, which is only printed, so no payment starts and no
                    // message is shown.
                    if (object.getString("error").equals("false")) {
                        transactionId = object.getString("trans_id");
                        paymentAmount = object.getString("amount");
                        startUpiPayment();
                    } else {
                        // Any other "error" value shows the server's "msg" text, and no payment is
                        // started.
                        Toast.makeText(AMoney.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Both listeners dismiss the dialog; otherwise it would stay over the screen after
                // the request ends.
                progressDialog.dismiss();
                Log.e("ewrwerter", "" + error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("f_uid", userId);
                params.put("title", "Added to");
                params.put("subject", "Wallet");
                params.put("description", "From Online");
                params.put("t_type", "cr");
                params.put("type", "WALLET");
                params.put("amount", points);
                params.put("tax", "0");
                params.put("status", "failure");
                return params;
            }

        };

        // The timeout is 50 × 1000 ms = 50 seconds, and retry rethrows, so there is a single
        // attempt.
        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50 * 1000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50 * 1000;
            }
        });

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * GETs a JSON array of organisation records. Each element overwrites whatsapp and then email,
     * so the last element wins. If an element has "whatsapp" but no "email", whatsapp is already
     * assigned before the JSONException skips the rest of it. Errors are ignored.
     * sendWhatsAppRequest and startUpiPayment read "orgDetails" preferences rather than these
     * fields.
     */
    private void fetchOrganisationDetails() {
        final String myUrl = "http://backend.example/api/organisation.php";
        Log.e("Dattata", ":0:" + myUrl);
        JsonArrayRequest request = new JsonArrayRequest(myUrl, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray list) {
                Log.e("Dattata", ":0:" + list.length());
                for (int pos = 0; pos < list.length(); pos++) {
                    try {
                        JSONObject data = list.getJSONObject(pos);
                        whatsapp = data.getString("whatsapp");
                        email = data.getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50 * 1000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50 * 1000;
            }
        });

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * POSTs the transaction id and its new status while a dialog blocks the screen. When the
     * server answers with "error" "false" and the status is "success", it confirms with a toast
     * and opens PSuccess on top of this activity. A non-success status with no error shows
     * nothing.
     */
    private void updatePaymentStatus(final String id_trans, final String status) {
        final ProgressDialog progressDialog1 = new ProgressDialog(AMoney.this);
        progressDialog1.show();
        Uri.Builder builder = Uri.parse("http://backend.example/api/wallet_status.php").buildUpon();
        builder.appendQueryParameter("trans_id", id_trans);
        builder.appendQueryParameter("status", status);
        final String myUrl = builder.build().toString();
        StringRequest stringRequest = new StringRequest(1, "http://backend.example/api/wallet_status.php", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e("ewrwerter", response);
                progressDialog1.dismiss();
                StaticJsonParser parser = new StaticJsonParser(response);
                JSONObject object = parser.parse();
                try {
                    if (object.getString("error").equals("false")) {
                        if (status.equalsIgnoreCase("success")) {
                            Toast.makeText(AMoney.this, "Payment Success", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(getBaseContext(), PSuccess.class));
                        }
                    } else {
                        Toast.makeText(AMoney.this, object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            // A network failure here means the payment may have gone through without the server
            // knowing, so the user is told to get in touch.
            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog1.dismiss();
                Toast.makeText(AMoney.this, "Payment not recorded, please contact us", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("trans_id", id_trans);
                params.put("status", status);
                return params;
            }
        };

        stringRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50 * 1000;
            }

            @Override
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            @Override
            public int getCurrentRetryCount() {
                return 50 * 1000;
            }
        });

        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(stringRequest);
    }

    /**
     * Applies one batch. Operation 0 inserts a raw contact with null account type and name. The
     * name and phone rows use a back reference to index 0 as RAW_CONTACT_ID, so they attach to the
     * contact created in the same batch. A null name or phone simply leaves that row out, and the
     * phone is stored as a mobile number. Any failure is printed and ignored.
     */
    private void saveContact(String phone_value, String title_name) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null).build());
        if (title_name != null)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, title_name).build());
        if (phone_value != null)
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phone_value)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE).build());
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Formats with pattern "##0.0" and US symbols, so there is always at least one integer digit,
     * exactly one fraction digit, a '.' separator in every locale and no grouping. For example,
     * 1250 gives "1250.0" and 99.96 rounds to "100.0".
     */
    public String formatAmount(double amount) {
        try {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat df = new DecimalFormat("##0.0", otherSymbols);
            return df.format(amount);
        } catch (NumberFormatException ex) {
            return "" + amount;
        }
    }

    /**
     * Saves the contact only when READ_CONTACTS and WRITE_CONTACTS are both already granted and no
     * contact matches the number. Otherwise it asks for both with request code 5, and both
     * branches issue the same request, so nothing is saved during this call.
     */
    public void requestContactPermissionAndSave(String pnumber, String pname) {
        String READ_CONTACTS = Manifest.permission.READ_CONTACTS, WRITE_CONTACTS = Manifest.permission.WRITE_CONTACTS;
        int hasReadCPermission = ContextCompat.checkSelfPermission(this, READ_CONTACTS);
        int hasWriteCPermission = ContextCompat.checkSelfPermission(this, WRITE_CONTACTS);
        if (hasReadCPermission == PackageManager.PERMISSION_GRANTED && hasWriteCPermission == PackageManager.PERMISSION_GRANTED) {
            if (!isContactSaved(this, pnumber)) saveContact(pnumber, pname);
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, 5);
            }
        }
    }

    /**
     * Must run after addWalletPoints has set transactionId and paymentAmount. The payee VPA comes
     * from the "upi" entry in "orgDetails". The description carries the user's mobile and the
     * server transaction id.
     */
    public void startUpiPayment() {
        SharedPreferences kpref = getSharedPreferences("orgDetails", MODE_PRIVATE);
        String upiId = kpref.getString("upi","");

        Date todaysDate = Calendar.getInstance().getTime();
        String oTitle = getString(R.string.app_name)+" : Wallet";
        String oDescription = oTitle + "\nUser Details. #" + mobile + "\nReference No. #" + transactionId;
        // The reference id is the current date's toString with every space removed, so it changes
        // from one second to the next.
        String reqId = todaysDate.toString().replace(" ", "");
        double amount_val = Double.parseDouble(paymentAmount);
        final EasyUpiPayment.Builder upiPaymentDataOperationBuilder = new EasyUpiPayment.Builder();
        upiPaymentDataOperationBuilder.with(AMoney.this);
        upiPaymentDataOperationBuilder.setPayeeVpa(upiId);
        upiPaymentDataOperationBuilder.setPayeeName(getString(R.string.app_name));
        upiPaymentDataOperationBuilder.setTransactionId(transactionId);
        upiPaymentDataOperationBuilder.setTransactionRefId(reqId);
        upiPaymentDataOperationBuilder.setDescription(oDescription);
        // The amount is parsed and turned back into a string, so "500" is sent as "500.0".
        upiPaymentDataOperationBuilder.setAmount("" + amount_val);
        final EasyUpiPayment upiPaymentDataOperation = upiPaymentDataOperationBuilder.build();
        upiPaymentDataOperation.setPaymentStatusListener(this);
        upiPaymentDataOperation.startPayment();
    }

    /**
     * Needs a stored chat number that is non-empty and not the literal text "null". If there is
     * one, it first tries to save that number as a contact and then, for type "deposit" or
     * "withdraw", sends a prefilled message after 500 ms. Any other type returns without sending,
     * and a missing number only shows a toast.
     */
    public void sendWhatsAppRequest(final String montaEnv, final String type) {
        SharedPreferences kpref = getSharedPreferences("orgDetails", MODE_PRIVATE);
        final String whatsappNumber = kpref.getString("whatsapp","");
        if(whatsappNumber != null && !whatsappNumber.equalsIgnoreCase("null") && !whatsappNumber.isEmpty()) {
            requestContactPermissionAndSave(whatsappNumber, getString(R.string.app_name));
            if (type.equalsIgnoreCase("deposit")) {
                // The no-argument Handler binds to the calling thread's looper, which is the main
                // thread here, so the send runs there 500 ms later.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Drops - + . ^ : , characters and then spaces, so "+1 23-45" becomes
                            // "12345", the form used before "@s.whatsapp.net" in the jid extra.
                            String url = whatsappNumber.replaceAll("[-+.^:,]", "");
                            url = url.replaceAll(" ", "");
                            String message = "I want to deposit " + montaEnv;
                            message += "\n" + "My Name : " + fullName;
                            message += "\n" + "My Mobile No. : " + mobile;
                            Intent i = new Intent("android.intent.action.SEND");
                            i.putExtra("jid", url+"@s.whatsapp.net"); //phone number without "+" prefix
                            i.putExtra(Intent.EXTRA_TEXT, ""+message);
                            // The intent is restricted to the com.whatsapp package, and if it is
                            // not installed, the ActivityNotFoundException is swallowed without
                            // feedback.
                            i.setPackage("com.whatsapp");
                            i.setType("text/plain");
                            startActivity(i);

                        } catch (ActivityNotFoundException e) {

                        }
                    }
                }, 500);
            } else if (type.equalsIgnoreCase("withdraw")) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String url = whatsappNumber.replaceAll("[-+.^:,]", "");
                            url = url.replaceAll(" ", "");
                            String message = "I want to withdraw " + montaEnv;
                            message += "\n" + "My Name : " + fullName;
                            message += "\n" + "My Mobile No. : " + mobile;
                            Intent i = new Intent("android.intent.action.SEND");
                            i.putExtra("jid", url+"@s.whatsapp.net"); //phone number without "+" prefix
                            i.putExtra(Intent.EXTRA_TEXT, ""+message);
                            i.setPackage("com.whatsapp");
                            i.setType("text/plain");
                            startActivity(i);
                        } catch (ActivityNotFoundException e) {

                        }
                    }
                }, 500);
            } else {
                return;
            }
        }else{
            Toast.makeText(this, "WhatsApp number is not available now, try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Left empty; outcomes are handled in the success, failed, submitted and cancelled callbacks
     * below.
     */
    @Override
    public void onTransactionCompleted(TransactionDetails bp) {

    }

    @Override
    public void onBackPressed() {
        goHome();
    }

    /**
     * Loads the session values, then starts the balance and organisation requests, which run
     * independently. The button handler validates the amount and picks the payment route.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_add_money);
        getSupportActionBar().setTitle("Add Points");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        SharedPreferences sharedpreferences = getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        userId = sharedpreferences.getString("uId", "");
        fullName = sharedpreferences.getString("uFullName", "");
        String name = sharedpreferences.getString("uUserName", "");
        mobile = sharedpreferences.getString("uMobile", "");
        sharedpreferences.getString("uEmail", "");
        String code = sharedpreferences.getString("uRCode", "");
        String profile_pic = sharedpreferences.getString("uProfile", "");
        loadWalletBalance(userId);

        fetchOrganisationDetails();

        final EditText amtVal = findViewById(R.id.ed_amt);
        Button button = findViewById(R.id.btn_add_money);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String Eam = amtVal.getText().toString().trim();
                SharedPreferences sharedPreferences = getSharedPreferences("orgDetails", Context.MODE_PRIVATE);
                // The minimum deposit defaults to "500" when no value is stored.
                String depositMoney = sharedPreferences.getString("min_deposit", "500");
                String upiId = sharedPreferences.getString("upi","");

                // Text that cannot be parsed becomes 0, so it always fails the minimum check
                // below.
                double drop = 0.00;
                try {
                    drop = Double.parseDouble(Eam);
                } catch (NumberFormatException e) {
                    drop = 0.00;
                }
                double minimumDepositValue = Double.parseDouble(depositMoney);
                // The empty check runs before the minimum check, so blank input gets its own
                // prompt instead of the minimum message.
                if (Eam.equals("")) {
                    Toast.makeText(AMoney.this, "Enter Point to add", Toast.LENGTH_SHORT).show();
                    amtVal.setCursorVisible(true);
                    amtVal.requestFocus();
                } else if (drop < minimumDepositValue) {
                    Toast.makeText(AMoney.this, "Deposit point should be greater than " + minimumDepositValue, Toast.LENGTH_SHORT).show();
                    amtVal.setCursorVisible(true);
                    amtVal.requestFocus();
                } else {
                    // With a usable UPI id the top-up goes through the server and UPI, so "500" is
                    // sent as "500.0". Without one, the user is told and a deposit chat message is
                    // prepared instead.
                    if(upiId != null && !upiId.equalsIgnoreCase("null") && !upiId.isEmpty()) {
                        double amount = Double.parseDouble(Eam);
                        addWalletPoints("" + amount);
                    }else{
                        Toast.makeText(AMoney.this, "Currently, we are not accepting payment through app, please contact on our number.", Toast.LENGTH_SHORT).show();

                        double amount = Double.parseDouble(Eam);
                        sendWhatsAppRequest("" + amount, "deposit");
                    }
                }
            }
        });
    }

    /**
     * The up button goes through goHome, and true is returned for every item, so no menu item
     * reaches the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            goHome();
        }
        return true;
    }

    /**
     * Submitted, failed and cancelled all show the same toast; only success reports to the server.
     */
    @Override
    public void onTransactionSubmitted() {
        Toast.makeText(this, "Payment Cancel", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onTransactionFailed() {
        Toast.makeText(this, "Payment Cancel", Toast.LENGTH_SHORT).show();
    }

    /**
     * Marks the transaction stored by addWalletPoints as successful on the server.
     */
    @Override
    public void onTransactionSuccess() {
        updatePaymentStatus(transactionId, "success");
    }

    @Override
    public void onTransactionCancelled() {
        Toast.makeText(this, "Payment Cancel", Toast.LENGTH_SHORT).show();
    }
}
