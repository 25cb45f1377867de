/*
 * Shows the organisation's support contacts and lets the user reach them or send feedback.
 * onCreate reads the signed-in user's full name, username and mobile from the "teraSession"
 * preferences, binds the views and click handlers, then calls fetchContactInfo, whose network
 * response fills the phone, email and whatsapp fields and shows or hides their views. The click
 * handlers read those fields when tapped, so they do nothing until a response with usable values
 * has arrived. The whatsapp handler first saves the number as a device contact through
 * addContactWithPermission, isContactSaved and saveContact, then opens the messaging app. Back and
 * the up button both finish this screen and open Home.
 */
package com.tellavik.a3step;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CUs extends AppCompatActivity

{
    LinearLayout contactLayout;
    TextView phoneText,emailText,whatsappText;
    /**
     * email, phone and whatsapp start empty and are overwritten by each fetch. The three user
     * fields come from preferences in onCreate and are used only to build outgoing message text.
     */
    String email = "",phone = "",whatsapp = "",userFullName,userName,userMobile;
    /**
     * Queries the contacts provider's phone lookup for rows matching phoneNumber. It returns true
     * when at least one row exists, and the finally block closes the cursor on both return paths.
     */
    private boolean isContactSaved(Context context, String phoneNumber) {
        Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[]{ContactsContract.PhoneLookup._ID,
                ContactsContract.PhoneLookup.NUMBER,
                ContactsContract.PhoneLookup.DISPLAY_NAME};
        Cursor cursor = context.getContentResolver().query(lookupUri, projection, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    /**
     * Inserts a new raw contact with no account, plus optional name and mobile-number rows, as one
     * batch. Any failure from applyBatch is printed and swallowed, so the caller cannot tell
     * whether the contact was written.
     */
    private void saveContact(String phoneNumber, String displayName) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        ops.add(ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build());
        if (displayName != null) {
            // withValueBackReference(..., 0) fills RAW_CONTACT_ID with the id produced by
            // operation 0, the raw contact insert above, so that insert must stay first in ops.
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME, displayName)
                    .build());
        }
        // The phone row is stored with type TYPE_MOBILE. If both arguments are null, only the bare
        // raw contact is inserted.
        if (phoneNumber != null) {
            ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                    .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                    .withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    .withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, phoneNumber)
                    .withValue(ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)
                    .build());
        }
        try {
            getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Fetches a JSON array and applies its phone, email and whatsapp values to the views. A
     * progress dialog stays up until either listener dismisses it.
     */
    private void fetchContactInfo() {
        // Clearing first means a failed request leaves the click handlers with empty values rather
        // than those of an earlier fetch.
        email = ""; phone = ""; whatsapp = "";
        final ProgressDialog progressDialog=new ProgressDialog(CUs.this);
        progressDialog.setMessage("please wait..");
        progressDialog.show();
        final String url="http://backend.example/api/organisation.php";
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                progressDialog.dismiss();
                Log.e("Dattata",":0:"+response.toString());
                Log.e("Dattata",":0:"+response.length());
                // Each element overwrites the three fields and the view states, so with several
                // elements the last one that parses decides what is shown. An empty array leaves
                // the views as laid out and the fields empty.
                for(int i=0;i<response.length();i++){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = response.getJSONObject(i);
                        // getString throws JSONException when a key is absent. The catch below
                        // then skips the rest of that element but keeps any field already assigned
                        // from it.
                        phone = jsonObject.getString("phone").trim();
                        email = jsonObject.getString("email").trim();
                        whatsapp = jsonObject.getString("whatsapp").trim();
                        // A value is shown only if it is non-empty and not the text "null". For
                        // example, phone "  12345 " trims to "12345" and is shown, while "null"
                        // hides the view and clears its text.
                        if(phone!=null && !phone.equalsIgnoreCase("null") && !phone.isEmpty()){
                            phoneText.setVisibility(View.VISIBLE);
                            phoneText.setText(phone);
                        }else{
                            phoneText.setVisibility(View.GONE);
                            phoneText.setText("");
                        }
                        if(email!=null && !email.equalsIgnoreCase("null") && !email.isEmpty()){
                            emailText.setVisibility(View.VISIBLE);
                            emailText.setText(email);
                        }else{
                            emailText.setVisibility(View.GONE);
                            emailText.setText("");
                        }
                        if(whatsapp!=null && !whatsapp.equalsIgnoreCase("null") && !whatsapp.isEmpty()){
                            whatsappText.setVisibility(View.VISIBLE);
                            whatsappText.setText(whatsapp);
                        }else{
                            whatsappText.setVisibility(View.GONE);
                            whatsappText.setText("");
                        }
                        // The whole contact section is hidden when all three trimmed values are
                        // empty strings.
                        if(phone.isEmpty() && email.isEmpty() && whatsapp.isEmpty()){
                            contactLayout.setVisibility(View.GONE);
                        }else{
                            contactLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    catch (JSONException ex){
                        ex.printStackTrace();
                    }
                }
            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        progressDialog.dismiss();
                    }
                });
        // Each attempt waits up to 50000 ms. retry rethrows the error, so Volley makes no second
        // attempt and the error listener runs after the first failure or timeout.
        jsonArrayRequest.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 50000;
            }
            @Override
            public int getCurrentRetryCount() {
                return 50000;
            }
            @Override
            public void retry(VolleyError error) throws VolleyError {
                throw error;
            }
        });
        // A new queue is created per call and stopped once this request finishes, on success or
        // failure.
        RequestQueue queue = Volley.newRequestQueue(CUs.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }
    /**
     * Saves phoneNumber under name only when both contact permissions are already granted and no
     * contact with that number exists. Otherwise it requests both permissions with request code 5
     * and returns without saving; both branches of the rationale check make the same request.
     */
    public void addContactWithPermission(String phoneNumber, String name){
        String[] REQUIRED_PERMISSIONS = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
        if (ContextCompat.checkSelfPermission(CUs.this, REQUIRED_PERMISSIONS[0]) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(CUs.this, REQUIRED_PERMISSIONS[1]) == PackageManager.PERMISSION_GRANTED) {
            if(!isContactSaved(CUs.this, phoneNumber)){
                saveContact(phoneNumber, name);
            }
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(CUs.this, REQUIRED_PERMISSIONS[0])) {
            ActivityCompat.requestPermissions(CUs.this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, 5);
        } else {
            ActivityCompat.requestPermissions(CUs.this, new String[]{Manifest.permission.READ_CONTACTS,Manifest.permission.WRITE_CONTACTS}, 5);
        }
    }
    /**
     * Leaving this screen always replaces it with Home, using a slide animation, rather than
     * returning to whatever was below it.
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
        setContentView(R.layout.view_support);
        SharedPreferences settings=getSharedPreferences("teraSession", Context.MODE_PRIVATE);
        // Only the full name, username and mobile are kept; the other getString calls discard
        // their results. Missing keys give empty strings.
        settings.getString("uId",""); userFullName=settings.getString("uFullName",""); userName=settings.getString("uUserName","");
        userMobile=settings.getString("uMobile",""); settings.getString("uEmail",""); settings.getString("uRCode","");
        settings.getString("uProfile","");
        PackageInfo pInfo = null;
        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // The version label joins versionName and versionCode with a dot, e.g. versionName "1.2"
        // and versionCode 5 give "1.2.5".
        String appVersion=pInfo.versionName+"."+pInfo.versionCode;
        phoneText = findViewById(R.id.tv_contactnum);
        emailText = findViewById(R.id.tv_email);
        whatsappText = findViewById(R.id.tv_whatsapp);
        contactLayout = findViewById(R.id.lin_5);
        Drawable call = AppCompatResources.getDrawable(this,R.drawable.ic_call);
        phoneText.setCompoundDrawablesWithIntrinsicBounds(call,null,null,null);
        Drawable emailIcon = AppCompatResources.getDrawable(this,R.drawable.ic_email);
        emailText.setCompoundDrawablesWithIntrinsicBounds(emailIcon,null,null,null);
        // The whatsapp drawable is cast to BitmapDrawable, so it must be a bitmap resource. It is
        // scaled to 40 by 40 pixels before use as the left icon, while the call and email icons
        // keep their intrinsic size.
        BitmapDrawable bdrawable = (BitmapDrawable) AppCompatResources.getDrawable(this, R.drawable.whatsapp);
        Bitmap bitmap = bdrawable.getBitmap();
        Bitmap bitmapResize = Bitmap.createScaledBitmap(bitmap, 40, 40, true);
        BitmapDrawable whatsappIcon = new BitmapDrawable(getResources(), bitmapResize);
        whatsappText.setCompoundDrawablesWithIntrinsicBounds(whatsappIcon,null,null,null);
        TextView version = findViewById(R.id.tv_version);
        version.setText(appVersion);
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the phone field at tap time, so a tap before the fetch fills it, or when
                // it is empty or "null", does nothing. Otherwise a tel: URI is handed to
                // ACTION_VIEW.
                if(phone!=null && !phone.equalsIgnoreCase("null") && !phone.isEmpty()){
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("tel:"+phone));
                    startActivity(intent);
                }
            }
        });
        whatsappText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(whatsapp!=null && !whatsapp.equalsIgnoreCase("null") && !whatsapp.isEmpty()){
                    // The contact save runs first, and the send is posted 500 ms later on a
                    // Handler for the current thread. If permissions are being requested instead,
                    // the send still goes ahead without a saved contact.
                    addContactWithPermission(whatsapp,getString(R.string.app_name));
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String num=whatsapp.replaceAll("[-+.^:,]","");
                                num=num.replaceAll(" ","");
                                String message = "";
                                message = message + "My Details :" + "\n";
                                message = message +  "Fullname : "+ userFullName;
                                message = message + "\n";
                                message = message +  "Mobile No. : "+ userMobile;
                                message = message + "\n";
                                message = message +  "Username : "+ userName;
                                Intent intent=new Intent(Intent.ACTION_SEND);
                                intent.putExtra("jid",num+"@s.whatsapp.net");
                                intent.putExtra(Intent.EXTRA_TEXT, ""+message);
                                // The intent is bound to a single app package. If that app is not
                                // installed, ActivityNotFoundException is caught and the tap has
                                // no visible effect.
                                intent.setPackage("com.whatsapp");
                                intent.setType("text/plain");
                                startActivity(intent);
                            }catch (ActivityNotFoundException e){

                            }
                        }
                    }, 500);
                }
            }
        });
        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(email!=null && !email.equalsIgnoreCase("null") && !email.isEmpty()){
                    // Uri.fromParts puts the address in the mailto scheme-specific part, and the
                    // chooser lets the user pick the mail app each time.
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
                    startActivity(Intent.createChooser(intent, "Choose an Email client :"));
                }
            }
        });
        final EditText feedbackInput = findViewById(R.id.et_feedback);
        final Button submit = findViewById(R.id.submit);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The body is the trimmed feedback text followed by a details block with the
                // user's full name, mobile and username, one per line. The recipient is the
                // fetched email, which is still an empty string if no fetch has set it.
                String subject = getString(R.string.qury_sug) +" - "+getString(R.string.app_name);
                String feedbackMsg = feedbackInput.getText().toString().trim();
                String message = feedbackMsg + "\n";
                message = message + "My Details :" + "\n";
                message = message +  "Fullname : "+ userFullName;
                message = message + "\n";
                message = message +  "Mobile No. : "+ userMobile;
                message = message + "\n";
                message = message +  "Username : "+ userName;
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto:")); // only email apps should handle this
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT,message);
                startActivity(Intent.createChooser(emailIntent,"Email via..."));
            }
        });
        // Runs after the views are found and the handlers set. Each onCreate, including one after
        // a configuration change, starts a fresh fetch.
        fetchContactInfo();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // The toolbar up button behaves like back by finishing and opening Home. Every item,
        // handled or not, is still passed to the superclass.
        if(id==android.R.id.home)
        {
            finish();
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
