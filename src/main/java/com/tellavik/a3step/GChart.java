/*
 * Displays a web page given by the "url" and "title" intent extras inside a WebView, with a
 * progress bar that hides when a page finishes loading. Back first walks the WebView's history
 * and, when none is left, reopens the activity named by the "from" extra. The toolbar up button
 * also walks history first but then always falls back to Home.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavik.R;

public class GChart extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;
    /**
     * With no history left, the target class name defaults to the app package name plus
     * ".a3step.Home" and is replaced by the "from" extra when present. The class is loaded by name
     * and started with all of this intent's extras, so "from", "title" and "url" travel on to it.
     * If no class has that name, an error is logged and this screen stays open.
     */
    private void navigateBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        }else{
            String fromClassPath = getPackageName() + ".a3step.Home";
            if(getIntent().getExtras()!=null && getIntent().getExtras().containsKey("from")){
                fromClassPath = getIntent().getStringExtra("from");
            }
            try {
                @SuppressWarnings("rawtypes")
                Class classToRedirect = Class.forName(fromClassPath);
                finish();
                startActivity(new Intent(this, classToRedirect).putExtras(getIntent()));
                overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            } catch (ClassNotFoundException e) {
                Log.e("Dtaatatata",":Problem:");
            }
        }
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void loadChartUrl(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        // On API 23 and up, errors arrive at the newer overload, which forwards to the older one.
        // Both end in the older overload's empty body, so errors get no handling here.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
            @TargetApi(Build.VERSION_CODES.M)
            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });
        webView.loadUrl(url);
    }
    @Override
    public void onBackPressed() {
        navigateBack();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_game_chart);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        String toolbarTitle = "";
        String url = "";
        // Without extras, both stay empty strings. With extras, a missing key gives null from
        // getStringExtra.
        if(getIntent().getExtras()!=null){
            toolbarTitle = getIntent().getStringExtra("title");
            url = getIntent().getStringExtra("url");
        }
        getSupportActionBar().setTitle(toolbarTitle);
        progressBar=findViewById(R.id.pbar);
        webView=findViewById(R.id.webview);
        loadChartUrl(url);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if(id==android.R.id.home){
            // Unlike the back key, the up button ignores the "from" extra once history is
            // exhausted.
            if (webView.canGoBack()) {
                webView.goBack();
            }else{
                finish();
                startActivity(new Intent(getBaseContext(), Home.class));
                overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            }

        }
        return super.onOptionsItemSelected(item);
    }
}
