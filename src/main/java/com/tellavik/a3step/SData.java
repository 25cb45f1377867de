/*
 * Shows a web page inside a WebView with a title taken from the launching intent, and hides the
 * progress bar once the page has finished loading. A page is loaded only when the intent's type
 * extra equals "hplay" ignoring case; any other type leaves the view empty. Back, from the system
 * or the action-bar home arrow, first walks the WebView's history and, once none is left, returns
 * to Home with a slide animation.
 */
package com.tellavik.a3step;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.tellavik.R;

public class SData extends AppCompatActivity {
    WebView webView;
    ProgressBar progressBar;

    /**
     * Enables JavaScript and fits wide pages to the screen before loading; setting a WebViewClient
     * also keeps link navigation inside this WebView.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void loadPage(String url) {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setWebViewClient(new WebViewClient() {
                                     @Override
                                     public void onPageFinished(WebView view, String url) {
                                         // Only hiding happens here; nothing in this class shows
                                         // the bar again for later pages.
                                         progressBar.setVisibility(View.GONE);
                                     }

                                     @TargetApi(android.os.Build.VERSION_CODES.M)
                                     @Override
                                     public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                                         // On API 23 and up the request-based error is forwarded
                                         // to the older signature, whose body is empty, so load
                                         // errors change nothing on screen.
                                         onReceivedError(view, error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                                     }

                                     @Override
                                     public void onReceivedError(final WebView webView,
                                                                 final int errorCode,
                                                                 final String description,
                                                                 final String failingUrl) {

                                     }
                                 }
        );
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
            startActivity(new Intent(getBaseContext(), Home.class));
            overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_support_data);
        Bundle extras = getIntent().getExtras();
        String title = "", type = "";
        // Without extras, title and type stay empty and no page loads.
        if (extras != null) {
            title = getIntent().getStringExtra("title");
            type = extras.getString("type", "");

        }

        getSupportActionBar().setTitle(title);
        progressBar = findViewById(R.id.pbar);
        webView = findViewById(R.id.webview);
        if (type.equalsIgnoreCase("hplay"))
            loadPage("http://wheelgame.example/pages.php?id=1");

    }

    /**
     * Same history-first behavior as onBackPressed, applied to the home arrow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
                startActivity(new Intent(getBaseContext(), Home.class));
                overridePendingTransition(R.anim.slide_in_left_1, R.anim.slide_out_right_1);
            }
        }
        return super.onOptionsItemSelected(item);
    }

}
