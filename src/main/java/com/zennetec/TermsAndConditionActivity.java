/*
 * Shows the terms and conditions page from the server in a WebView with a progress bar, or a
 * no-network dialog when there is no connection; closing the screen slides it out to the right.
 */
package com.zennetec;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.NoInternetDialog;

/**
 * Shows the server's terms and conditions page to a user who is registering.
 */
public class TermsAndConditionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the live-bidding layout, which holds the toolbar, progress bar and WebView looked
        // up below.
        setContentView(R.layout.activity_livebidding);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Terms & Conditions");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final View progressBar = findViewById(R.id.progressBar);
        WebView webView = (WebView) findViewById(R.id.webview);
        // The page is only requested when a network is connected; otherwise the WebView stays
        // empty.
        if (ConnectionDetector.checkConnection(this)) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
            // Shown just before loadUrl, so the onPageFinished handler set above is what hides it
            // again.
            progressBar.setVisibility(View.VISIBLE);
            webView.loadUrl(getString(R.string.baseURL) + getString(R.string.termsAndConditionURL));
        } else {
            progressBar.setVisibility(View.GONE);
            new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish(), so every close, including the Up arrow's, plays the slide to
        // the right.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
