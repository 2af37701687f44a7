/*
 * Shows live bidding in a WebView by posting the stored username, password and bidder id, plus the
 * auction id from the launching intent, to a server page as a form. onStart sets up the toolbar
 * and calls setView. setView posts only on the first start, guarded by loaded, and installs a
 * WebViewClient. That client shows small inline pages when offline or on a timeout and hides the
 * page while it loads.
 */
package com.zennetec.auction;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zennetec.R;
import com.zennetec.utility.ConnectionDetector;

import java.net.URLEncoder;

public class LiveBiddingActivity extends AppCompatActivity {

    private WebView wv;
    private ProgressBar progress;
    /**
     * Keeps later onStart calls, such as after returning from another app, from posting the form
     * again.
     */
    boolean loaded = false;
    Context context;

    /**
     * Inline pages shown with loadData in place of the server page when there is no connection or
     * a load times out.
     */
    final String offlineMessageHtml = "<html>" +
            "<body>" +
            "Please check your connection" +
            "</body>" +
            "</html>";

    final String timeoutMessageHtml = "<html>" +
            "<body>" +
            "Please try again after sometime" +
            "</body>" +
            "</html>";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livebidding);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow closes the screen, which runs the finish override and its
            // slide animation.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Live Bidding");
        setView();
    }

    /**
     * The preference file name, base URL and page path all come from string resources.
     */
    void setView() {
        SharedPreferences sharedPreferences = this.getSharedPreferences(getString(R.string.FILE_CONFIG), MODE_PRIVATE);
        String url = this.getString(R.string.baseURL) + getString(R.string.livebiddingURL);
        String username = sharedPreferences.getString("username", null);
        String password = sharedPreferences.getString("password", null);
        String bidderID = sharedPreferences.getString("bidderid", null);
        // Kept in a field so the anonymous WebViewClient below can check the connection.
        context = this;

        progress = (ProgressBar) findViewById(R.id.progressBar);
        wv = (WebView) findViewById(R.id.webview);
        // JavaScript is enabled for the bidding page, and the zoom settings let the user
        // pinch-zoom it.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setSupportZoom(true);
        if (!loaded) {
            if (url != null) {
                if (ConnectionDetector.checkConnection(getBaseContext())) {
                    try {
                        // Each value is URL-encoded as UTF-8, so characters such as & or = in a
                        // password do not split the form fields.
                        String postData = "txtUsername=" + URLEncoder.encode(username, "UTF-8") + "&txtPassword=" + URLEncoder.encode(password, "UTF-8") + "&BidderId=" + URLEncoder.encode(bidderID, "UTF-8") + "&auctionId=" + URLEncoder.encode(getIntent().getStringExtra("auctionid"), "UTF-8");
                        // The credentials go in the form body, so the URL loaded and logged carries none
                        Log.d("URL :", url);
                        wv.postUrl(url, postData.getBytes("UTF-8"));
                    } catch (Exception ex) {
                    }
                } else {
                    // When offline on the first start, the offline page is shown and loaded still
                    // becomes true, so a later onStart does not retry the post.
                    wv.loadData(offlineMessageHtml, "text/html", "utf-8");
                }
            }
            loaded = true;
        }
        wv.setNetworkAvailable(true);
        // Installed on every start, after the first post has been issued.
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // While online, returning false lets the WebView follow the link itself; when
                // offline, the offline page replaces it and returning true cancels the navigation.
                if (ConnectionDetector.checkConnection(context))
                    return false;
                view.loadData(offlineMessageHtml, "text/html", "utf-8");
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only timeouts are handled; other errors keep the WebView's default behaviour.
                switch (errorCode) {
                    case WebViewClient.ERROR_TIMEOUT:
                        view.stopLoading();
                        view.loadData(timeoutMessageHtml, "text/html", "utf-8");
                        break;
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progress.setVisibility(View.VISIBLE);
                // Alpha 0 and no clicks hide the half-loaded page behind the progress bar until
                // onPageFinished restores both.
                wv.setAlpha(0.0f);
                wv.setClickable(false);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progress.setVisibility(View.GONE);
                wv.setAlpha(1.0f);
                wv.setClickable(true);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
