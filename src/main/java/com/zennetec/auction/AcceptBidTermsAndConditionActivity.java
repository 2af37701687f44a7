/*
 * Shows the terms and conditions page in a WebView and, once the user ticks the checkbox and
 * presses accept, registers the stored bidder for the auction named in the launching intent. One
 * progress dialog field is shared by both steps. onCreate shows it while the page loads, and the
 * WebView client hides it when a page finishes. The accept handler replaces it with a new dialog,
 * which getJSONData dismisses when the registration reply arrives through the Callback interface
 * from DownloadJSONData. A 'success' message closes the screen, and any other outcome shows a
 * retry toast.
 */
package com.zennetec.auction;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class AcceptBidTermsAndConditionActivity extends AppCompatActivity implements Callback {

    Toolbar toolbar;
    ProgressDialog progressDialog;
    /**
     * Auction id from the intent's 'auctionId' extra, sent as the auctionId parameter of the
     * registration request.
     */
    String auctionId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_accept_bid_terms_and_condition);

        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Terms & Conditions");

        WebView webView = (WebView)findViewById(R.id.webview);

        // Shown before the connection check so that it covers page loading. The offline branch
        // dismisses it at once, and MyWebViewClient.onPageFinished dismisses it after a load.
        progressDialog =new ProgressDialog(this);
        progressDialog.show();
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);

        boolean connectionStatus = ConnectionDetector.checkConnection(getBaseContext());
        if(connectionStatus == true) {
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setSupportZoom(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.setWebViewClient(new MyWebViewClient());
            // The page URL is the base URL resource joined directly to the terms path resource,
            // with no separator added here.
            webView.loadUrl(getString(R.string.baseURL) + getString(R.string.termsAndConditionURL));
        }
        else
        {
            progressDialog.dismiss();
            new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
        }

        Intent intent = getIntent();
        auctionId=intent.getStringExtra("auctionId");

    }

    /**
     * Click handler for the accept button; the View parameter lets the layout wire it. Nothing is
     * sent unless the checkbox is ticked. Then the stored username, password and bidder id are
     * posted along with this auction id, and getJSONData handles the reply.
     */
    public void onClickAcceptButton(View view){
        CheckBox cb =(CheckBox)findViewById(R.id.checkbox);
        if(cb.isChecked()){

            // A new dialog replaces the field, so getJSONData dismisses this one rather than the
            // page-loading dialog.
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            boolean connectionStatus=ConnectionDetector.checkConnection(getBaseContext());
            if(connectionStatus==true){
                SharedPreferences sp=getSharedPreferences(getString(R.string.FILE_CONFIG),MODE_PRIVATE);
                // Missing preferences fall back to empty strings, and these are sent as they are.
                String userName=sp.getString("username","");
                String password=sp.getString("password","");
                String bidderId=sp.getString("bidderid","");
                HashMap<String,String> hashMap=new HashMap<>();
                hashMap.put("txtUserName",userName);
                hashMap.put("txtPassword",password);
                hashMap.put("bidderId",bidderId);
                hashMap.put("auctionId",auctionId);

                new DownloadJSONData(getString(R.string.baseURL)+getString(R.string.auctionWiseBidderRegistrationURL),hashMap,this).execute();

            }
            else{
                progressDialog.dismiss();
                new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
            }

        }
        else
            Toast.makeText(getBaseContext(),"Please accept terms and conditions first!!",Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the raw reply body from DownloadJSONData. Only a 'msg' equal to 'success' closes
     * the activity. A different msg, unparsable JSON or a missing msg key all lead to the same
     * retry toast. The finally block dismisses the dialog in every case.
     */
    @Override
    public void getJSONData(String JSONData) {
        try{
            JSONObject jsonObject=new JSONObject(JSONData);
            String response=jsonObject.getString("msg");
            if(response.equals("success")){

                this.finish();
            }
            else{
                Toast.makeText(getBaseContext(),"Please try again!!",Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(),"Please try again!!",Toast.LENGTH_SHORT).show();
        } finally {
            progressDialog.dismiss();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish(), so every close, including the one after a successful
        // registration, slides out left to right.
        this.overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    private class MyWebViewClient extends WebViewClient
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loads each link inside this WebView and returns true, so the URL is not handed to
            // another app. The dialog is shown again until onPageFinished hides it.
            view.loadUrl(url);
            if(!progressDialog.isShowing()){
                progressDialog.show();
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if(progressDialog.isShowing()){

                progressDialog.dismiss();
            }
        }
    }
}
