package com.zennetec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.NoInternetDialog;

/**
 * Shows a server page in a WebView, fetched once per fragment view while a blocking progress
 * dialog is up.
 */
public class AboutUsFragment extends Fragment {

    WebView webView;
    ProgressDialog pd;
    View view;
    ProgressBar progressBar;
    /**
     * Set only when a page finishes, so onStart retries the load until one page has completed.
     */
    boolean loaded = false;
    /**
     * The page shown, appended to baseURL.
     */
    int pageUrlResId = R.string.aboutUsURL;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_aboutus, container, false);
        webView = (WebView) view.findViewById(R.id.webview);
        pd = new ProgressDialog(getContext());
        // A new view has a new, empty WebView, which must load the page again.
        loaded = false;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if(!loaded) {
            // The URL is baseURL with the page appended; concatenation never yields null, so the
            // later null check always passes.
            String url = (getResources().getString(R.string.baseURL) + getResources().getString(pageUrlResId));
            if (ConnectionDetector.checkConnection(getContext())) {
                if (url != null) {
                    pd.show();
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setSupportZoom(true);
                    webView.getSettings().setLoadsImagesAutomatically(true);
                    webView.setWebViewClient(new MyWebViewClient());
                    webView.loadUrl(url);
                }
            } else {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "No Internet");
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            if (!pd.isShowing())
                pd.show();
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (pd.isShowing())
                pd.dismiss();
            // Also set after a failed load, since onPageFinished is still called then.
            loaded = true;
        }
    }
}
