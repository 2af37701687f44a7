/*
 * Shows one auction's details: venue, viewing text, coin-fair info, buyer's premium, bidding
 * dates, catalogue image and a table of categories with their lot ranges. onStart reads the
 * auctionId and type extras. Unless the details are already loaded or a request is in flight,
 * getAuctionDetails then posts the auction id through DownloadJSONData, which passes the reply to
 * getJSONData. getJSONData fills the views and wires the category rows and catalogue image to
 * AuctionItemListActivity. It also wires the download button, which stores the document URL and
 * filename in fields for askPermission and, after a permission prompt, for
 * onRequestPermissionsResult. A help overlay is added while a shared preference flag says it has
 * not been seen.
 */
package com.zennetec.auction;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadDocumentManager;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuctionCategoryDetailActivity extends AppCompatActivity implements Callback {

    Toolbar toolbar;
    /**
     * Set from the intent in onStart. It is sent with the details request and passed on to the
     * item list and live bidding screens.
     */
    String auctionId;
    /**
     * Search source from the intent. The value 'eauctionsearch' skips the reformatting of the
     * on-floor date and time.
     */
    String type;
    TableLayout tableLayout;
    Button btnLiveBidding;
    ProgressDialog progressDialog;

    /**
     * filename and built_url are set by the download button just before askPermission. They are
     * read again after the permission reply, so they carry the chosen document across the
     * permission dialog.
     */
    String filename;
    String built_url;
    /**
     * Request code matched in onRequestPermissionsResult to pick out the storage permission reply.
     */
    final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Sent as the 'parameters' extra with each download request.
     */
    HashMap<String, String> downloadParams = new HashMap<>();

    /**
     * Becomes true only after getJSONData has filled the screen. When onStart runs again on return
     * to this activity, it then neither fetches again nor appends duplicate category rows.
     */
    boolean loaded = false;

    SharedPreferences sp;
    // Picasso holds its target only weakly, so the activity keeps it until the image arrives
    Target target;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("AUCTION DETAIL","ON CREATE");

        setContentView(R.layout.activity_auction_detail);
        sp=getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),MODE_PRIVATE);
        // The help overlay is added only while 'helpauctioncheck' is false.
        // AuctionDetailHelpFragment sets the flag to true when it is closed or destroyed.
        if(sp.getBoolean("helpauctioncheck",false)==false) {

            AuctionDetailHelpFragment helpFragment = new AuctionDetailHelpFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.instruction_frame, helpFragment).commit();
        }
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
       if(item.getItemId()==android.R.id.home){
           // The up arrow closes the screen through the overridden finish, so it gets the
           // slide-out animation.
           this.finish();
       }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Log.d("AUCTION CATEGORY","ON START");

        // Extras are read in onStart rather than onCreate, so they are read again each time the
        // activity starts.
        Intent intent = getIntent();
        auctionId = intent.getStringExtra("auctionId");
        type = intent.getStringExtra("type");

        // Views are looked up here, before any reply arrives, so getJSONData can use tableLayout
        // and btnLiveBidding.
        tableLayout = (TableLayout) findViewById(R.id.table_category);
        btnLiveBidding = (Button) findViewById(R.id.btn_live_bidding);

        // No second request while the first still waits for its reply
        if(!loaded && (progressDialog == null || !progressDialog.isShowing())){
            getAuctionDetails();
        }

    }


    /**
     * Shows a blocking dialog and posts the auction id; getJSONData dismisses the dialog. When
     * offline, no dialog is shown and loaded stays false, so the next onStart tries again.
     */
    void getAuctionDetails() {

        boolean connectionStatus = ConnectionDetector.checkConnection(getBaseContext());
        if (connectionStatus == true) {

            progressDialog = new ProgressDialog(AuctionCategoryDetailActivity.this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put("auctionId", auctionId);

            new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.getAuctionCategoryDetailURL), hashMap, this).execute();

        } else {
            new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
        }


    }

    /**
     * The first element of 'auctioncateloguedetails' holds the auction fields, and
     * 'auctioncateloguecategory' holds the category rows. A missing key or a badly formed date
     * throws into the catch, which shows a toast and leaves loaded false. The finally block still
     * dismisses the dialog.
     */
    @Override
    public void getJSONData(String JSONData) {

        try {
            JSONObject jsonObject = new JSONObject(JSONData);
            JSONObject jsonObject1 = jsonObject.getJSONArray("auctioncateloguedetails").getJSONObject(0);
            String auctionVenue = jsonObject1.getString("venue");
            String lotViewing = jsonObject1.getString("viewtext");
            String lotAtCoinFair = jsonObject1.getString("coinfair");
            String buyersPremium = jsonObject1.getString("buyerspremimum");
            String onlineBiddingDate = jsonObject1.getString("onlinebiddingstopdate");
            String onlineBiddingTime = jsonObject1.getString("onlinebiddingstoptime");
            String onFloorBidingDate = jsonObject1.getString("onfloorbiddingdate");
            String onFloorBidingTime = jsonObject1.getString("onfloorbiddingtime");
            String auctionCity = jsonObject1.getString("city");
            String auctionState = jsonObject1.getString("state");
            String catalogueImage = jsonObject1.getString("catalougeimage");
            String catalogueImagePath = jsonObject1.getString("catalougeimagepath");
            jsonObject1.getString("pricerealizationdoc");
            jsonObject1.getString("pricerealizationdocpath");
            String catalogDocPath = jsonObject1.getString("catalougepdfpath");
            String catalogDocName = jsonObject1.getString("catalougepdf");
            String auctionCode = jsonObject1.getString("auctioncode");
            int status = jsonObject1.getInt("status");

            // The live bidding button is visible only when status equals 4; any other status hides
            // it.
            if (status == 4) {
                btnLiveBidding.setVisibility(View.VISIBLE);
            } else {
                btnLiveBidding.setVisibility(View.GONE);
            }


            JSONArray categoryArray = jsonObject.getJSONArray("auctioncateloguecategory");
            if (categoryArray.length() > 0) {
                tableLayout.setVisibility(View.VISIBLE);
                for (int i = 0; i < categoryArray.length(); i++) {
                    // Each category becomes an inflated row appended to the table. When the array
                    // is empty, the table keeps whatever visibility the layout gave it.
                    final TableRow tableRow = (TableRow) getLayoutInflater().inflate(R.layout.row_auction_catergory, null);

                    JSONObject temp = categoryArray.getJSONObject(i);
                    String minLot = temp.getString("startlot");
                    String maxLot = temp.getString("endlot");
                    String categoryName = temp.getString("catname");

                    // Declared final so that the click listener below can capture it for the next
                    // screen.
                    final String categoryId = temp.getString("categoryid");

                    TextView tvCategoryName = (TextView) tableRow.findViewById(R.id.tv_category_name);
                    tvCategoryName.setText(categoryName);

                    TextView tvMinLot = (TextView) tableRow.findViewById(R.id.tv_minlot);
                    tvMinLot.setText(minLot);

                    TextView tvMaxLot = (TextView) tableRow.findViewById(R.id.tv_maxlot);
                    tvMaxLot.setText(maxLot);

                    tableRow.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Opens the item list filtered by this category and passes the auction
                            // id and type along.
                            Intent nextActivity = new Intent(AuctionCategoryDetailActivity.this, AuctionItemListActivity.class);
                            nextActivity.putExtra("categoryId", categoryId);
                            nextActivity.putExtra("auctionId",auctionId);
                            nextActivity.putExtra("type",type);
                            startActivity(nextActivity);

                        }
                    });

                    tableLayout.addView(tableRow);
                }

            }

            //Online Bidding

            Date onlineDate = new SimpleDateFormat("dd-MM-yyyy").parse(onlineBiddingDate);
            // The stop date arrives as dd-MM-yyyy and is rewritten in the form 'weekday, dd
            // month-name yyyy', with names in the device locale. The stop time is then appended
            // unchanged after a comma.
            SimpleDateFormat onlineDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
            onlineBiddingDate = onlineDateFormat.format(onlineDate);
            onlineBiddingDate += ", " + onlineBiddingTime;

            //OnFloor Bidding
            if (!type.equals("eauctionsearch")) {
                // For other types, the on-floor date gets the same long form, and the 24-hour
                // HH:mm:ss time becomes a 12-hour time with a marker. For example, 14:30:00
                // becomes 02:30:00 PM in an English locale. For 'eauctionsearch', both strings are
                // shown as received.
                Date onFloorDate = new SimpleDateFormat("dd-MM-yyyy").parse(onFloorBidingDate);
                SimpleDateFormat onFloorDateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy");
                onFloorBidingDate = onFloorDateFormat.format(onFloorDate);

                Date onFloorTime = new SimpleDateFormat("HH:mm:ss").parse(onFloorBidingTime);
                SimpleDateFormat onFloorTimeFormat = new SimpleDateFormat("hh:mm:ss a");
                onFloorBidingTime = onFloorTimeFormat.format(onFloorTime);
            }
            // The auction code from the reply becomes the toolbar title.
            getSupportActionBar().setTitle(auctionCode);
            TextView tvAuctionVenue = (TextView) findViewById(R.id.tv_auction_venue);
            tvAuctionVenue.setText(auctionVenue);

            TextView tvLotViewing = (TextView) findViewById(R.id.tv_lot_viewing);
            tvLotViewing.setText(lotViewing);

            TextView tvLotAtCoinFair = (TextView) findViewById(R.id.tv_lot_at_coin_fair);
            tvLotAtCoinFair.setText(lotAtCoinFair);

            TextView tvBuyersPremium = (TextView) findViewById(R.id.tv_buyers_premium);
            tvBuyersPremium.setText(buyersPremium);

            TextView tvOnlineBiddingDate = (TextView) findViewById(R.id.tv_online_bidding_ends);
            tvOnlineBiddingDate.setText(onlineBiddingDate);

            TextView tvAuctionDatePlace = (TextView) findViewById(R.id.tv_date_place_heading);
            // The heading joins date, time, city and state in the shape 'date, time - city,
            // state'.
            tvAuctionDatePlace.setText(onFloorBidingDate + ", " + onFloorBidingTime + " - " + auctionCity + ", " + auctionState);

            final ImageView ivCatalogueImage = (ImageView) findViewById(R.id.iv_catalogue_image);
            final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_image_loading);

            // Tapping the catalogue image opens the item list with categoryId '0', whereas the
            // rows pass their own category id.
            ivCatalogueImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent next = new Intent(AuctionCategoryDetailActivity.this, AuctionItemListActivity.class);
                    next.putExtra("categoryId", "0");
                    next.putExtra("auctionId", auctionId);
                    next.putExtra("type", type);
                    startActivity(next);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });

            // The progress bar is shown while the image loads and hidden on both success and
            // failure. A failed load shows the no_image drawable instead.
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    progressBar.setVisibility(View.GONE);
                    ivCatalogueImage.setImageBitmap(bitmap);
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    progressBar.setVisibility(View.GONE);
                    ivCatalogueImage.setImageResource(R.drawable.no_image);
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {
                    progressBar.setVisibility(View.VISIBLE);
                }


            };

            // Pieces are concatenated with a single slash after the base. For example, base 'B',
            // path 'img/cat/' and name 'a.jpg' give 'B/img/cat/a.jpg'.
            String imgUrl = getString(R.string.baseURL) + "/" + catalogueImagePath + catalogueImage;

            Picasso.with(getBaseContext()).load(imgUrl).into(target);

            FloatingActionButton fabDownload = (FloatingActionButton) findViewById(R.id.fab_download);
            // In either branch, the button downloads the catalogue document only when both its
            // name and its path are non-empty. Otherwise it reports the file as unavailable.
            if (type.equals("archivesearch")) {

                fabDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!catalogDocName.equals("") && !catalogDocPath.equals("")) {

                            // The URL is built the same way as the image URL, and the file is
                            // saved under the document's own name.
                            built_url = getString(R.string.baseURL) + "/" + catalogDocPath + catalogDocName;
                            filename = catalogDocName;

                            boolean connectionStatus = ConnectionDetector.checkConnection(getBaseContext());
                            if(connectionStatus==true){
                                askPermission();
                            }
                            else{
                                new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
                            }

                        } else {

                            Toast.makeText(getBaseContext(), "File is not available!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });


            } else {

                fabDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        if (!catalogDocName.equals("") && !catalogDocPath.equals("")) {

                            built_url = getString(R.string.baseURL) + "/" + catalogDocPath + catalogDocName;
                            filename = catalogDocName;
                            boolean connectionStatus = ConnectionDetector.checkConnection(getBaseContext());
                            if(connectionStatus==true){
                                askPermission();
                            }
                            else{
                                new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
                            }
                        } else {

                            Toast.makeText(getBaseContext(), "File is not available!", Toast.LENGTH_SHORT).show();
                        }

                    }
                });


            }

            // Reached only when every step above has succeeded; from then on, later onStart calls
            // skip loading.
            loaded = true;

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
        } finally {

            // Dismissed in every outcome. The request is sent only after getAuctionDetails has
            // created this dialog.
            progressDialog.dismiss();
        }

    }


    /**
     * Starts DownloadDocumentManager at once if write-storage permission is held. Otherwise, on
     * API level M and above, it asks for permission, and the download continues in
     * onRequestPermissionsResult. Below M without the grant, nothing further happens.
     */
    public void askPermission() {
        if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION", "DOWNLOADING DOC");
            Intent downloadService = new Intent(this, DownloadDocumentManager.class);
            downloadService.putExtra("url", built_url);
            downloadService.putExtra("filename", filename);
            downloadService.putExtra("parameters", downloadParams);
            Toast.makeText(getBaseContext(), "Downloading file...", Toast.LENGTH_SHORT).show();
            Log.d("DOWNLOAD URL", built_url);
            // The service receives the URL, the filename to save as and the parameters map as
            // extras.
            startService(downloadService);
        } else {
            Log.d("PERMISSION", "REQUEST PERMISSION");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_WRITE_EXTERNAL_STORAGE);
            }
        }
    }


    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

    /**
     * Launched from the live bidding button, which is visible only for status 4. The extra key
     * here is the lowercase 'auctionid'.
     */
    public void liveBiddingButtonClicked(View view) {

        Intent liveBidding = new Intent(this, LiveBiddingActivity.class);
        liveBidding.putExtra("auctionid", auctionId);
        startActivity(liveBidding);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String permissions[],
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");

                    // Starts the same download as askPermission, using the URL and filename kept
                    // from the button press.
                    Intent downloadService = new Intent(this, DownloadDocumentManager.class);
                    downloadService.putExtra("url", built_url);
                    downloadService.putExtra("filename", filename);
                    downloadService.putExtra("parameters", downloadParams);
                    Toast.makeText(getBaseContext(), "Downloading file...", Toast.LENGTH_SHORT).show();
                    Log.d("DOWNLOAD URL", built_url);
                    startService(downloadService);


                } else {
                    // A denial only logs. The user must tap download again to be asked once more.
                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
                return;

        }
    }
}
