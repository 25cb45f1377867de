/*
 * Shows the user's wallet balance and a paged list of wallet history entries. The type extra picks
 * the filter: transactions, bids, withdraw requests or winnings. onCreate reads the type and the
 * stored user id and calls fetchBalance. Only when the balance reply holds avail_amount does it
 * show the balance and call loadHistory for page 1, which replaces the list and registers
 * load-more. Load-more shows a placeholder row, waits three seconds, then loadNextPage fetches the
 * next page and appendHistory adds its rows. loadStatus stops page loads from overlapping. Back
 * and up open the activity named by the from extra, or Home.
 */
package com.tellavik.a4step.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.wallet.history.WalletHistoryAdapter;
import app.wallet.history.WalletTransaction;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.tellavik.R;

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

public class WHistory extends AppCompatActivity {

    TextView headerText;
    TextView balanceText;
    ProgressDialog progressDialog;
    /**
     * Raw avail_amount text from the last balance reply, kept so it can be parsed and formatted.
     */
    String balance = "";
    RelativeLayout mainLayout;
    /**
     * Empty while no next-page load is running. It is set to "Already Call" when one starts and
     * cleared only by a successful next-page reply, so after a failed page no further loads begin.
     */
    String loadStatus = "";
    /**
     * Last page requested. It starts at 1 and is pre-incremented before each next-page request.
     */
    int page = 1;

    List<WalletTransaction> items;
    private WalletHistoryAdapter adapter;
    private RecyclerView recyclerView;
    RecyclerView.LayoutManager layoutManager;
    /**
     * Read from the teraSession preferences under uId; it is empty when nothing is stored, and it
     * is sent as is.
     */
    String userId = "";

    String historyType ="";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_wallet_history);
        getSupportActionBar().setTitle("Transaction History");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // Without a type extra the screen falls back to the plain transaction list.
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")){
            historyType = getIntent().getStringExtra("type");
        }else {
            historyType = "transaction";
        }


        // Any other type keeps the Transaction History title set above.
        if(historyType.equalsIgnoreCase("transaction")){
            getSupportActionBar().setTitle("Transaction History");
        }else    if(historyType.equalsIgnoreCase("bid")){
            getSupportActionBar().setTitle("Bid History");
        }else    if(historyType.equalsIgnoreCase("request")){
            getSupportActionBar().setTitle("Withdraw History");
        }else    if(historyType.equalsIgnoreCase("win")){
            getSupportActionBar().setTitle("Winning History");
        }
        userId = getSharedPreferences("teraSession", MODE_PRIVATE).getString("uId", "");

        mainLayout = (RelativeLayout) findViewById(R.id.r_main_page);
        headerText = (TextView) findViewById(R.id.wal_header);
        balanceText = (TextView) findViewById(R.id.wal_avl_price);
        TextView transactionsText = (TextView) findViewById(R.id.t_trans);
        recyclerView = (RecyclerView) findViewById(R.id.t_rec_view);
        layoutManager = new LinearLayoutManager(getBaseContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        items = new ArrayList<>();
        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("type")){
            historyType = getIntent().getStringExtra("type");
        }
        // Only the balance is requested here; the history request is started from its success
        // reply.
        fetchBalance(userId);
    }

    /**
     * The from extra must be a fully qualified activity class name. If it cannot be loaded, the
     * failure is logged and this screen stays open.
     */
    private void navigateBack() {


        // Default target is the Home activity under a3step in this app's package.
        String defaultClass = getPackageName() + ".a3step.Home";

        String className = null;

        if(getIntent().getExtras() != null && getIntent().getExtras().containsKey("from")){
            className = getIntent().getStringExtra("from");
        }else {
            className = defaultClass;
        }


        try {
            Class<?> clazz = Class.forName(className);
            Intent intent = new Intent(this, clazz);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            finish();


        } catch (ClassNotFoundException e) {
            Log.e("Dtaatatata", ":Problem:");
        }



    }

    /**
     * Posts type=wallet and user_id as form parameters and shows a non-cancelable progress dialog.
     * If the reply lacks avail_amount, is not JSON, or the amount is not a number, the dialog is
     * dismissed and the history is never requested.
     */
    private void fetchBalance(final String userId) {
        this.progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.p_wait), false, false);
        Request<String> request = new StringRequest(Request.Method.POST, "http://game-server.example/api/check_avail_amount.php", new Response.Listener<String>() {
            public void onResponse(String response) {
                Log.e("AvlMResponse", response);
                try {
                    JSONObject object = new JSONObject(response);
                    if (object.has("avail_amount")) {

                        balance = object.getString("avail_amount").trim();
                        headerText.setText("Balance");
                        // For example, an amount of 1234.56 is shown as 1234.6 and 0 as 0.0.
                        balanceText.setText("" + formatAmount(Double.valueOf(balance)));

                        mainLayout.setVisibility(View.VISIBLE);
                        progressDialog.dismiss();
                        // The field userId holds the same value as this method's parameter.
                        loadHistory(WHistory.this.userId,page);

                    } else {
                        progressDialog.dismiss();
                    }
                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
            }
        }) {
            // Volley sends these as the form-encoded body of the POST.
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap();
                params.put("type", "wallet");
                params.put("user_id", userId);
                return params;
            }
        };
        // retry rethrows, so there is no second attempt; the timeout is 5000000 ms.
        request.setRetryPolicy(new RetryPolicy() {
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            public int getCurrentRetryCount() {
                return 5000000;
            }

            public int getCurrentTimeout() {
                return 5000000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(getBaseContext());
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);
    }

    /**
     * Loads the first page: it shows a dialog, requests the page for the current filter, replaces
     * the list with the parsed rows, installs a new adapter and registers the load-more listener
     * on it.
     */
    private void loadHistory(String userId, final int page) {

        this.progressDialog = ProgressDialog.show(this, getString(R.string.loading), getString(R.string.p_wait), false, false);
        String link = "";

        // transaction sends no filter; bid asks for customer debits with lottery=yes, request for
        // customer debits with lottery=no, and win for credits with lottery=yes.
        if(historyType.equalsIgnoreCase("transaction")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+""+"&page="+page;
        }else    if(historyType.equalsIgnoreCase("bid")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+"&log_by=customer&lottery=yes&t_type=dr"+"&page="+page;
        }else    if(historyType.equalsIgnoreCase("request")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+"&log_by=customer&lottery=no&t_type=dr"+"&page="+page;
        }else    if(historyType.equalsIgnoreCase("win")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+"&lottery=yes&t_type=cr"+"&page="+page;
        }

        Log.e("sdfsdfsdf",link);

        JsonArrayRequest request = new JsonArrayRequest(link, new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray jsonArray) {

                // Cleared so a reload never keeps rows from an earlier response.
                items.clear();

                for (int i = 0; i < jsonArray.length(); i++) {

                    WalletTransaction item = new WalletTransaction();
                    try {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        item.setId(jsonObject.getString("id"));
                        item.setTransId(jsonObject.getString("trans_id"));
                        item.setAccountType(jsonObject.getString("type"));
                        item.setTitle(jsonObject.getString("title"));
                        item.setSubject(jsonObject.getString("subject"));
                        item.setDescription(jsonObject.getString("description"));
                        item.setType(jsonObject.getString("t_type"));
                        item.setAmount(jsonObject.getString("amount"));
                        item.setDate(jsonObject.getString("date"));
                        item.setStatus(jsonObject.getString("status"));

                        // req_receipt is optional; every other field is required, and a row
                        // missing one throws and is skipped.
                        if(jsonObject.has("req_receipt")){
                            item.setImage(jsonObject.getString("req_receipt"));
                        }

                        items.add(item);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter = new WalletHistoryAdapter(WHistory.this, recyclerView, items);
                recyclerView.setAdapter(adapter);

                progressDialog.dismiss();

                adapter.setOnLoadMoreListener(new WalletHistoryAdapter.WalletLoadMoreListener() {
                    @Override
                    public void onLoadMore() {

                        // More pages are requested only once the list holds at least 20 rows, so a
                        // shorter first page never triggers load-more.
                        if(items.size() > 19){
                            // Ignores further scroll events while one page load is in progress.
                            if(loadStatus.equals("")){
                                loadStatus = "Already Call";
                                // placeholder row while the next page loads
                                items.add(null);
                                adapter.notifyItemInserted(items.size() - 1);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // With 20 rows the placeholder sits at index 20 and the
                                        // size is 21; after removal the size is 20, which is the
                                        // removed index passed to notifyItemRemoved.
                                        items.remove(items.size() - 1);
                                        adapter.notifyItemRemoved(items.size());
                                        //Load More

                                        int nextPage = ++WHistory.this.page;
                                        loadNextPage(WHistory.this.userId,nextPage);

                                    }
                                }, 3000);
                            }
                        }

                    }
                });

            }

        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
            }
        });
        request.setRetryPolicy(new RetryPolicy() {
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            public int getCurrentRetryCount() {
                return 5000000;
            }

            public int getCurrentTimeout() {
                return 5000000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);

    }

    /**
     * Fetches a later page with the same filter and no dialog. Success clears loadStatus and
     * appends the rows. Failure shows the l_data_compltd toast and leaves loadStatus set, which
     * keeps load-more blocked.
     */
    private void loadNextPage(String userId, int page) {

        String link = "";

        if(historyType.equalsIgnoreCase("transaction")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+""+"&page="+page;
        }else    if(historyType.equalsIgnoreCase("bid")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+"&log_by=customer&lottery=yes&t_type=dr"+"&page="+page;
        }else    if(historyType.equalsIgnoreCase("request")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+"&log_by=customer&lottery=no&t_type=dr"+"&page="+page;
        }else    if(historyType.equalsIgnoreCase("win")){
            link = "http://game-server.example/api/wallet_history.php?f_uid="+userId+"&lottery=yes&t_type=cr"+"&page="+page;
        }
        Log.e("WUrl",link);
        JsonArrayRequest request = new JsonArrayRequest(link, new Response.Listener<JSONArray>() {
            public void onResponse(JSONArray jsonArray) {
                loadStatus = "";
                appendHistory(jsonArray);
            }
        }, new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getApplicationContext(), getString(R.string.l_data_compltd), Toast.LENGTH_SHORT).show();
            }
        });
        request.setRetryPolicy(new RetryPolicy() {
            public void retry(VolleyError volleyError) throws VolleyError {
                throw volleyError;
            }

            public int getCurrentRetryCount() {
                return 5000000;
            }

            public int getCurrentTimeout() {
                return 5000000;
            }
        });
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.addRequestFinishedListener(finished -> queue.stop());
        queue.add(request);

    }

    /**
     * The pattern gives at least one integer digit, exactly one decimal and no grouping, and US
     * symbols make the separator a dot in every locale; for example, 5 becomes 5.0.
     */
    public String formatAmount(double value) {
        try {
            DecimalFormatSymbols formatSymbols = new DecimalFormatSymbols(Locale.US);
            DecimalFormat decimalFormat = new DecimalFormat("##0.0", formatSymbols);
            return decimalFormat.format(value);
        } catch (NumberFormatException e) {
            return "" + value;
        }
    }

    /**
     * Parses rows the same way loadHistory does but adds them after the existing items, then
     * refreshes the whole adapter before resetLoading is called.
     */
    public void appendHistory(JSONArray jsonArray) {

        for (int i = 0; i < jsonArray.length(); i++) {

            WalletTransaction item = new WalletTransaction();
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                item.setId(jsonObject.getString("id"));
                item.setTransId(jsonObject.getString("trans_id"));
                item.setAccountType(jsonObject.getString("type"));
                item.setTitle(jsonObject.getString("title"));
                item.setSubject(jsonObject.getString("subject"));
                item.setDescription(jsonObject.getString("description"));
                item.setType(jsonObject.getString("t_type"));
                item.setAmount(jsonObject.getString("amount"));
                item.setDate(jsonObject.getString("date"));
                item.setStatus(jsonObject.getString("status"));

                if(jsonObject.has("req_receipt")){
                    item.setImage(jsonObject.getString("req_receipt"));
                }

                items.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        adapter.notifyDataSetChanged();
        adapter.resetLoading();
    }





    @Override
    public void onBackPressed() {
        navigateBack();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigateBack();
        }
        // Returns true for every item, so menu selections are never passed on to the superclass.
        return true;
    }
}
