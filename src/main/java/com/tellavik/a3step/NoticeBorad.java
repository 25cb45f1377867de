/*
 * Shows a notice, rendered from HTML, fetched from the same endpoint used for contact details.
 * onCreate hides the text view and starts fetchNotice. The response makes the view visible only
 * when a usable notice arrives, so on error or an empty array it stays hidden. Back and the up
 * button both finish this screen and open Home.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeBorad extends AppCompatActivity

{
    TextView noticeText;
    /**
     * Sends one JSON array request on a new queue that is stopped once the request finishes.
     */
    private void fetchNotice() {
        final String url="http://backend.example/api/organisation.php";
        Log.e("Dattata",":0:"+url);
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onResponse(JSONArray response) {
                Log.e("Dattata",":0:"+response.length());
                // Each element overwrites the text and visibility, so with several elements the
                // last one parsed decides. An element without a "notice" key throws JSONException
                // and is skipped.
                for(int i=0;i<response.length();i++){
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = response.getJSONObject(i);
                        String notice = jsonObject.getString("notice");
                        // Empty text or the literal "null" hides the view; otherwise the notice is
                        // parsed as HTML.
                        if(notice!=null && !notice.equalsIgnoreCase("null") && !notice.isEmpty()){
                            noticeText.setVisibility(View.VISIBLE);
                            // Html.fromHtml with a mode flag exists only from API 24 (N); older
                            // devices use the one-argument form.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                                noticeText.setText(Html.fromHtml(notice, Html.FROM_HTML_MODE_COMPACT));
                            }else{
                                noticeText.setText(Html.fromHtml(notice));
                            }
                            noticeText.setVisibility(View.VISIBLE);
                        }else{
                            noticeText.setVisibility(View.GONE);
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

                    }
                });
        // Each attempt waits up to 50000 ms. retry rethrows, so there is no second attempt, and
        // the empty error listener leaves the notice hidden.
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
        RequestQueue queue = Volley.newRequestQueue(NoticeBorad.this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(jsonArrayRequest);
    }
    @Override
    public void onBackPressed() {
        finish();
        startActivity(new Intent(getBaseContext(), Home.class));
        overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_notice_borad);
        noticeText = findViewById(R.id.tv_notice);
        // The view starts hidden so nothing shows until a response with a usable notice arrives.
        noticeText.setVisibility(View.GONE);
        fetchNotice();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id=item.getItemId();
        // The up button mirrors back by finishing and opening Home; the item still goes to the
        // superclass.
        if(id==android.R.id.home)
        {
            finish();
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
        return super.onOptionsItemSelected(item);
    }
}
