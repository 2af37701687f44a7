/*
 * Shows one auction lot at a time out of a server-side list and lets the user move between lots by
 * row number, add a lot to the watch list, place a bid and download the lot's large image. Lots
 * are cached in itemList by their row index. setView draws a cached row; when the row is missing
 * it works out the page that holds it and calls loadAuctionItems, whose reply comes back in
 * getJSONData, fills the cache and calls setView again. The server time from each reply
 * (currentDate) decides which bidding-closed messages appear. Every two minutes a timer clears the
 * cache so the current page is fetched again, except for archive searches. A bid reply replaces
 * the cached lot and redraws it without resetting the message.
 */
package com.zennetec.auction;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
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

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the search dialog's listener through searchAuctionItem and as the Callback for item page
 * loads through getJSONData; watch-list and bid requests use their own anonymous callbacks
 * instead.
 */
public class AuctionItemDetailActivity extends AppCompatActivity implements SearchAuctionItemDialog.SearchResponseListener, Callback {

    Toolbar toolbar;

    /**
     * Lot fields filled by setView from the cached AuctionItem; several are hidden or shown again
     * on each redraw depending on the lot's state.
     */
    TextView tvCateMat,tvLotno,tvCondition,tvCurrentBid,tvNextBid,tvOpeningPrice,tvInfo,tvSoldStatus,tvHammerPrice,tvItemDetail,tvFootNote;
    TextView tvTotalRecords,tvAuctionCode,tvReadMore
            ,tvLotBidClose,tvDownloadItemImg,tvViewSubLot,tvEstimatedPrice;

    EditText etBid,etRowIndex;
    Button btnBid,btnGo;

    /**
     * Price rows: the opening price row is shown alone until the lot has a current bid, and then
     * the current and next bid rows replace it.
     */
    TableRow trEstimatedPrice,trOpeningPrice,trNextBid,trCurrentBid;


    /**
     * blankfocus takes focus away from etRowIndex after navigation, because etRowIndex clears
     * itself and opens the keyboard whenever it gains focus.
     */
    LinearLayout llHammerPrice,blankfocus,llNoDataFound,llLotBidClose;

    TableLayout tableLayoutPrice;

    ImageButton ibNextRecord,ibPreviousRecord;
    RelativeLayout rlAuctionItem;
    ImageView ivItemImage,ivWatchList;

    /**
     * Values from the launching intent; type picks the request type sent to the server, whether
     * the timed refresh runs, how dates are parsed and the isEAuction flag sent with a bid.
     */
    String auctionId, categoryId, type;
    /**
     * Request parameters for item page loads, reused for every load; keys are only added or
     * overwritten and never removed, so a key set by an earlier load stays in later requests.
     */
    HashMap<String, String> parametersMap;
    /**
     * Search filters merged into each page request; they start with the auction and category from
     * the intent and are replaced as a whole by searchAuctionItem.
     */
    HashMap<String, String> optionalParameters;

    /**
     * One dialog shared by page loads, watch-list and bid requests; each reply dismisses whichever
     * dialog this field holds when it arrives.
     */
    ProgressDialog progressDialog;

    /**
     * Cache of lots keyed by the server's 1-based row index; clearing it makes the next setView
     * fetch the row's page again.
     */
    TreeMap<Integer,AuctionItem> itemList;
    /**
     * Row count reported by the server; it is the upper bound for the next button and for
     * changeRecord.
     */
    int totalNoOfRecords;
    /**
     * Reads the server's date and time strings after they are joined with a space, for example a
     * date part and a time part in the "dd-MM-yyyy HH:mm:ss" layout.
     */
    SimpleDateFormat sdf;
    /**
     * Server time taken from the last reply (or from the intent), not the device clock; it only
     * moves forward when a reload parses a new currentdatetime.
     */
    Date currentDate;

    ProgressBar progressBar;
    /**
     * Kept in a field because Picasso holds only a weak reference to a Target, so a local one
     * could be collected before the image arrives.
     */
    Target target;

    /**
     * Refresh timer set up in onResume and cancelled in onStop.
     */
    Handler handler;
    Runnable timedTask;
    /**
     * Written on every loop pass in getJSONData, so after a page load these hold the values of the
     * page's last lot.
     */
    String currentdatetime,lotbiddingdate,lotbidingend;
    String onlineBiddingStopDate,onlinebiddingstoptime;
    /**
     * Set by setView and the download link, then read by askPermission and
     * onRequestPermissionsResult when they start the download service.
     */
    String largeImageUrl,filename,builtUrl;

    //ARCHIVE AUCTION ITEM PARAMETER
    String txtLotNo;

    //PERMISSION CODE FOR WRITE EXTERNAL STORAGE
    final int REQUEST_WRITE_EXTERNAL_STORAGE=1;

    //SET ONCE ITEMS ARE LOADED SO THEY ARE NOT LOADED TWICE
    boolean loaded=false;
    /**
     * currentRowIndex is the lot shown now and changes only when setView finds the row in the
     * cache; displayRowIndex is the row getJSONData draws after a page arrives. Previous and next
     * move both in step.
     */
    int displayRowIndex=1,currentRowIndex=1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Views are not bound here unless the lot comes in the intent; otherwise onStart binds
        // them and starts the first load.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_auction_item_detail);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Auction Lot Details");

        parametersMap=new HashMap<>();
        // Page size sent to the server; setView uses the same resource to work out which page
        // holds a row.
        parametersMap.put("maximumRows",getString(R.string.maximumRows));

        auctionId=getIntent().getStringExtra("auctionId");
        categoryId=getIntent().getStringExtra("categoryId");
        type=getIntent().getStringExtra("type");
        txtLotNo=getIntent().getStringExtra("txtLotNo");

        optionalParameters=new HashMap<>();
        optionalParameters.put("ddlAuctionNo",auctionId);
        optionalParameters.put("ddlCategory",categoryId);

        // A lot number from the intent narrows the request to that lot, with txtEndLotNo fixed at
        // "0".
        if(txtLotNo!=null)
        {
            optionalParameters.put("txtLotNo",txtLotNo);
            optionalParameters.put("txtEndLotNo","0");
        }

        itemList=new TreeMap<>();
        sdf=new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        // When the caller passes the lot itself, no request is made here; the lot, total count and
        // server time all come from the intent.
        if(getIntent().hasExtra("lotDetails"))
        {
            //THE ITEM TO DISPLAY IS SUPPLIED BY THE CALLING ACTIVITY
            AuctionItem item= (AuctionItem) getIntent().getSerializableExtra("lotDetails");
            lotbiddingdate= item.getLotBiddingDate();
            lotbidingend= item.getLotBidingEnd();

            // Same normalisation as getJSONData: "0.0" becomes empty so setView reports the lot as
            // unsold.
            if(item.getHammerPrice().equals("0.0"))
            {
                item.setHammerPrice("");
            }

            // The lot is cached under its own row index so next and previous step from that
            // position.
            displayRowIndex=item.getRowindex();
            itemList.put(displayRowIndex,item);


            // initializeComponents must run before setView because setView uses the bound views;
            // it also hides the item panel, which is why the panel is shown again below.
            initializeComponents();

            rlAuctionItem.setVisibility(View.VISIBLE);
            totalNoOfRecords=getIntent().getIntExtra("totalCount",0);
            tvTotalRecords.setText("/"+totalNoOfRecords);

            // If the extra is missing or does not parse, currentDate stays null and the failure is
            // only logged.
            String currentDateString=getIntent().getStringExtra("currentdate");

            try
            {
                currentDate=sdf.parse(currentDateString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            setView(displayRowIndex,true);
            // Marks the data as present so onStart does not bind the views and load page 1 again.
            loaded=true;
        }
    }

    @Override
    protected void onStart()
    {
        //SKIP LOADING WHEN THE ITEM WAS ALREADY SUPPLIED IN ONCREATE
        super.onStart();

        // Only runs until data has loaded; getJSONData sets loaded only after a reply parses, so a
        // failed or offline start binds and loads again on the next start.
        if(!loaded)
        {
            initializeComponents();
            loadAuctionItems(1);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // A fresh handler and task on each resume; onStop removes the task so only one refresh
        // chain is active at a time.
        handler=new Handler();
        timedTask=new Runnable() {
            @Override
            public void run() {
                // Clearing the cache makes setView miss the row and load its page, which also
                // refreshes currentDate; the task then schedules itself again 120000 ms (two
                // minutes) later.
                itemList.clear();
                setView(currentRowIndex,true);
                handler.postDelayed(timedTask,120000);
            }
        };

        // type comes from the intent and must be non-null here; archive searches get no timed
        // refresh.
        if (type.equals("archivesearch"))
        {
            //ARCHIVE ITEMS ARE NOT REFRESHED

        }
        else
        {
            handler.postDelayed(timedTask,120000);
        }
    }

    /**
     * Binds every view, hides the item panel until a lot is drawn and installs all listeners; the
     * listeners read the lot at currentRowIndex from itemList, so they expect that row to be
     * cached.
     */
    void initializeComponents()
    {
        tvCateMat=(TextView)findViewById(R.id.tv_auccode_category_material);
        tvLotno=(TextView)findViewById(R.id.tv_lotno);
        ivWatchList=(ImageView)findViewById(R.id.iv_watchlist);
        ivItemImage=(ImageView)findViewById(R.id.iv_item_image);
        tvCondition=(TextView)findViewById(R.id.tv_condition);
        tableLayoutPrice=(TableLayout) findViewById(R.id.table_price);
        trCurrentBid=(TableRow) findViewById(R.id.tr_current_bid);
        trEstimatedPrice=(TableRow)findViewById(R.id.tr_estimated_price);
        trNextBid=(TableRow) findViewById(R.id.tr_next_bid);
        trOpeningPrice=(TableRow) findViewById(R.id.tr_opening_price);
        tvCurrentBid=(TextView)findViewById(R.id.tv_current_bid);
        tvEstimatedPrice=(TextView)findViewById(R.id.tv_estimated_price);
        tvNextBid=(TextView)findViewById(R.id.tv_next_bid);
        tvOpeningPrice=(TextView)findViewById(R.id.tv_opening_price);
        llHammerPrice=(LinearLayout)findViewById(R.id.ll_hammer_price);
        btnBid=(Button)findViewById(R.id.btn_bid_now);
        etBid=(EditText)findViewById(R.id.et_bid_amt);
        tvInfo=(TextView)findViewById(R.id.tv_info);
        tvSoldStatus=(TextView)findViewById(R.id.tv_sold_status);
        tvHammerPrice=(TextView)findViewById(R.id.tv_hammer_price);
        tvItemDetail=(TextView)findViewById(R.id.tv_item_detail);
        tvFootNote=(TextView)findViewById(R.id.tv_footnote);
        tvTotalRecords=(TextView)findViewById(R.id.tv_total_records);
        etRowIndex=(EditText)findViewById(R.id.et_rowindex);
        ibNextRecord=(ImageButton) findViewById(R.id.ib_nextRecord);
        ibPreviousRecord=(ImageButton) findViewById(R.id.ib_previousRecord);
        btnGo=(Button) findViewById(R.id.btn_go);
        progressBar=(ProgressBar) findViewById(R.id.progressBar);
        llNoDataFound=(LinearLayout) findViewById(R.id.ll_no_item_found);
        rlAuctionItem=(RelativeLayout) findViewById(R.id.rl_auction_item);
        tvAuctionCode=(TextView) findViewById(R.id.tv_auction_code);
        tvReadMore=(TextView) findViewById(R.id.tv_read_more);
        blankfocus=(LinearLayout) findViewById(R.id.blankfocus);
        llLotBidClose=(LinearLayout)findViewById(R.id.ll_lot_closing);
        tvLotBidClose=(TextView)findViewById(R.id.tv_lot_closing);
        tvDownloadItemImg=(TextView)findViewById(R.id.tv_download_itemimage);
        tvViewSubLot=(TextView)findViewById(R.id.tv_view_sublot);

        etBid.setVisibility(View.VISIBLE);
        btnBid.setVisibility(View.VISIBLE);
        rlAuctionItem.setVisibility(View.GONE);

        // Opens the sub-lot screen with the identifying fields of the lot shown, packed in a
        // Bundle under the extra "bundle".
        tvViewSubLot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AuctionItem item=itemList.get(currentRowIndex);
                Intent i=new Intent(AuctionItemDetailActivity.this, SubLotActivity.class);

                Bundle bundle=new Bundle();
                bundle.putString("category" ,item.getCategoryName());
                bundle.putString("material" ,item.getItemMaterial());
                bundle.putString("auctioncode" ,item.getAuctionCode());
                bundle.putString("auctionwiseitemid" ,item.getAuctionWiseItemId());
                bundle.putString("lotno" ,item.getLotno());
                i.putExtra("bundle",bundle);
                startActivity(i);

            }
        });

        ivItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The zoom screen gets the full large-image URL, built as baseURL plus "/" plus
                // the lot's relative path.
                Intent i=new Intent(AuctionItemDetailActivity.this, ZoomImageActivity.class);
                AuctionItem item=itemList.get(currentRowIndex);
                i.putExtra("imageurl",getString(R.string.baseURL)+"/"+item.getLargeImage());
                i.putExtra("lotno",item.getLotno());
                startActivity(i);
            }
        });

        // Shows the progress bar while an image loads, the bitmap on success, and the no_image
        // placeholder with the download link hidden on failure.
        target=new Target()
        {

            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {

                progressBar.setVisibility(View.GONE);
                ivItemImage.setVisibility(View.VISIBLE);
                ivItemImage.setImageBitmap(bitmap);

            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {

                progressBar.setVisibility(View.GONE);
                tvDownloadItemImg.setVisibility(View.GONE);
                ivItemImage.setVisibility(View.VISIBLE);
                ivItemImage.setImageResource(R.drawable.no_image);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {

                progressBar.setVisibility(View.VISIBLE);
                ivItemImage.setVisibility(View.GONE);
            }
        };

        // Adds the lot shown to the watch list; the star is filled at once, before the server
        // answers, and on success the lot's flag is set to 1 so later full redraws keep it filled.
        ivWatchList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                final AuctionItem currentItem=itemList.get(currentRowIndex);
                ivWatchList.setImageResource(R.drawable.ic_filled_star);
                String auctionwiseitemid=currentItem.getAuctionWiseItemId();

                HashMap<String,String> parameterHash=new HashMap<String, String>();

                // Credentials and bidder id are read from the app's private preferences file; a
                // missing key becomes an empty string.
                SharedPreferences sharedPreferences=getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
                String username=sharedPreferences.getString("username","");
                String password=sharedPreferences.getString("password","");
                String bidderId=sharedPreferences.getString("bidderid","");

                parameterHash.put("txtUsername",username);
                parameterHash.put("txtPassword",password);
                parameterHash.put("bidderId",bidderId);
                parameterHash.put("auctionwiseItemId",auctionwiseitemid);

                if(ConnectionDetector.checkConnection(getBaseContext()))
                {
                    progressDialog=new ProgressDialog(AuctionItemDetailActivity.this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();

                    new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.addToWatchListURL),
                            parameterHash, new Callback() {
                        @Override
                        public void getJSONData(String responseJSON) {
                            try
                            {
                                JSONObject jsonObject=new JSONObject(responseJSON);
                                String msg = "";
                                // A reply with success false gets a fixed message; with success
                                // true the server's own "msg" is shown.
                                boolean success=jsonObject.getBoolean("success");
                                    if(success)
                                    {
                                        msg = jsonObject.getString("msg");
                                        currentItem.setIsAddedinWatchList(1);
                                        itemList.put(currentRowIndex,currentItem);
                                    }
                                    else
                                    {
                                        msg="Item can not be added to your watch list";
                                    }
                                    Toast.makeText(getBaseContext(),msg, Toast.LENGTH_SHORT).show();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                // Dismissed in finally so the dialog also closes when the reply
                                // cannot be parsed.
                                progressDialog.dismiss();

                            }
                        }
                    }).execute();
                }
                else
                {
                    new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
                }
            }
        });

        ibPreviousRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Stops at row 1; setView loads the previous page when the row is not cached.
                if (currentRowIndex != 1)
                {
                    --displayRowIndex;
                    setView(--currentRowIndex,true);
                }
                // Moving focus away stops etRowIndex from holding focus, which would clear it and
                // raise the keyboard.
                blankfocus.requestFocus();
            }
        });

        ibNextRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Stops at the server's total count; setView loads the next page when the row is
                // not cached.
                if (currentRowIndex != totalNoOfRecords)
                {
                    ++displayRowIndex;
                    setView(++currentRowIndex,true);
                }
                blankfocus.requestFocus();
            }
        });

        etRowIndex.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Only the key-down of Enter triggers the jump, so one press runs changeRecord
                // once; returning false leaves the event to the field's default handling.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER))
                {
                   changeRecord();
                }
                return false;
            }
        });

        etRowIndex.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // The field is emptied for typing; changeRecord puts the row number back when the
                // input is empty or out of range.
                if(hasFocus)
                {
                    etRowIndex.setText("");
                    showKeyboard(etRowIndex);
                }
            }
        });

        btnBid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                try {

                    // The lot's closing time is its lot bidding date plus end time, parsed with
                    // sdf and compared with server time: earlier server time sends the bid,
                    // otherwise a closed message is shown.
                    String askdate = itemList.get(currentRowIndex).getLotBiddingDate() + " " + itemList.get(currentRowIndex).getLotBidingEnd();
                    Log.v("ONLINEDate", "" + askdate);
                    Log.v("ONLINEDateTiMe", "" + sdf.parse(askdate));
                    Log.v("DATETIME::::", String.valueOf(currentDate));

                    if(currentDate.before(sdf.parse(askdate)))
                    {
                        sendBidAmountToServer();

                    }else
                        {
                            Toast.makeText(getBaseContext(),"Online bidding  is closed",Toast.LENGTH_SHORT).show();
                        }
                }

                catch(ParseException e)
                {
                    e.printStackTrace();
                }

            }
        });

        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                changeRecord();
            }
        });

        tvItemDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // A set ellipsize marks the collapsed state: tapping expands it and hides "read
                // more", and tapping again collapses it back to 3 lines.
                if(tvItemDetail.getEllipsize()!=null)
                {
                    expandTextView(tvItemDetail);
                    tvReadMore.setVisibility(View.INVISIBLE);
                }
                else
                {
                    collapseTextView(tvItemDetail,3);
                    tvReadMore.setVisibility(View.VISIBLE);
                }
            }
        });

        tvReadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // "Read more" only expands; collapsing is done by tapping the text itself.
                if(tvItemDetail.getEllipsize()!=null)
                {
                    expandTextView(tvItemDetail);
                    tvReadMore.setVisibility(View.INVISIBLE);
                }
            }
        });

        tvDownloadItemImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL uses the large image path stored by the last setView; askPermission
                // either starts the download or asks for storage permission first.
                if (ConnectionDetector.checkConnection(AuctionItemDetailActivity.this))
                {
                    builtUrl=getString(R.string.baseURL)+"/"+largeImageUrl;
                    Log.d("IMAGE URL->",builtUrl);
                    askPermission();
                }
                else
                {
                    new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
                }
            }
        });
    }

    /**
     * Builds the request for one page and sends it; the reply goes to this activity's getJSONData,
     * which fills the cache and draws displayRowIndex.
     */
    void loadAuctionItems(int pageNo)
    {
        // Page number, search type and bidder id are rewritten on every call; the filters are
        // merged on top, so a filter key overrides a key of the same name.
        parametersMap.put("pageNo",String.valueOf(pageNo));
        parametersMap.put("type",type);

        SharedPreferences prefs=getSharedPreferences(getString(R.string.FILE_CONFIG), MODE_PRIVATE);
        String bidderId=prefs.getString("bidderid","");
        parametersMap.put("bidderId",bidderId);

        if(!optionalParameters.isEmpty())
        {
            parametersMap.putAll(optionalParameters);
        }

        if(ConnectionDetector.checkConnection(this))
        {
            // A load started again before the last reply first closes that load's dialog
            if(progressDialog!=null)
                progressDialog.dismiss();
            progressDialog=new ProgressDialog(this);
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            // The reply goes to getJSONData because this activity is passed as the Callback.
            new DownloadJSONData(getString(R.string.baseURL)+getString(R.string.getAuctionItemDetailURL),parametersMap,this).execute();
        }
        else
        {
            new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_auction_item_detail, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)

    {
        // Search returns true at once; home finishes with the reverse slide, and refresh clears
        // the cache so the current row's page is fetched again. Both of those fall through to
        // super.
        int id = item.getItemId();
        if(id== R.id.action_search)
        {
            openSearchFragment();
            return true;
        }
        else if (id==android.R.id.home)
        {
            finish();
        }
        else if (id==R.id.action_refresh)
        {

            itemList.clear();
            setView(currentRowIndex,true);
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Passes the filters in use to the dialog; its result comes back through searchAuctionItem.
     */
    void openSearchFragment()
    {
        SearchAuctionItemDialog searchAuctionItemDialog=SearchAuctionItemDialog.setAuctionSearchType(type);

        Bundle bundle=new Bundle();
        bundle.putSerializable("parameters",optionalParameters);
        searchAuctionItemDialog.setArguments(bundle);

        searchAuctionItemDialog.show(getSupportFragmentManager(),"SEARCH");
    }
    @Override
    public void searchAuctionItem(HashMap<String, String> optionalParameters)
    {
        // A new search drops all cached lots and goes back to row 1; currentRowIndex follows once
        // getJSONData draws row 1 through setView.
        this.optionalParameters=optionalParameters;
        itemList.clear();
        displayRowIndex=1;
        loadAuctionItems(1);
    }

    /**
     * Handles the reply of loadAuctionItems: it reads the total count and server time, caches each
     * lot under its server row index and draws displayRowIndex, or shows the no-data panel when
     * the page is empty.
     */
    @Override
    public void getJSONData(String responseJSON)
    {
        try
        {
            JSONObject jsonObject=new JSONObject(responseJSON);

            JSONArray jsonArray=jsonObject.getJSONArray("itemdetails");
            currentdatetime =jsonObject.getString("currentdatetime");
            // The count sets both the "/total" label and the bound used by next and changeRecord.
            totalNoOfRecords=jsonObject.getInt("count");
            tvTotalRecords.setText("/"+totalNoOfRecords);
            // Server time for every closing-time check in setView and the bid button.
            currentDate=sdf.parse(currentdatetime);

            if(jsonArray.length()==0)
            {
                rlAuctionItem.setVisibility(View.GONE);
                llNoDataFound.setVisibility(View.VISIBLE);
            }
            else
            {
                llNoDataFound.setVisibility(View.GONE);
                rlAuctionItem.setVisibility(View.VISIBLE);

                for(int i=0;i<jsonArray.length();i++)
                {
                    JSONObject itemObject=jsonArray.getJSONObject(i);

                    // Lots are cached by the server's rowindex, not by their place in this array,
                    // so a page fills exactly the rows the server numbered.
                    int index=itemObject.getInt("rowindex" );
                    String auctionWiseItemId=itemObject.getString("auctionwiseitemid" );
                    String itemName=itemObject.getString("itemname" );
                    String auctionId=itemObject.getString("auctionid" );
                    String auctionCode=itemObject.getString("auctioncode" );
                    String categoryName=itemObject.getString("catname" );
                    boolean isWithDraw=itemObject.getBoolean("iswithdraw" );
                    String situation=itemObject.getString("situation" );
                    String lotNo=itemObject.getString("lotno" );
                    String normalImage=itemObject.getString("normalimage" );
                    String itemMaterial=itemObject.getString("itemmaterial" );
                    // The JSON key "openingprice" feeds estimatedPrice and "minprice" feeds
                    // openingPrice; setView and the bid check depend on this mapping.
                    String estimatedPrice=itemObject.getString("openingprice" );
                    String nextBidAmount=itemObject.getString("nextbidamount" );
                    String currentBidAmount=itemObject.getString("currentbidamount" );
                    String openingPrice=itemObject.getString("minprice" );
                    String hammerPrice=itemObject.getString("hammerprice" );
                    onlineBiddingStopDate=itemObject.getString("onlinebiddingstopdate" );
                    onlinebiddingstoptime=itemObject.getString("onlinebiddingstoptime" );
                    String onFloorBiddingDate=itemObject.getString("onfloorbiddingdate" );
                    String onFloorBiddingTime=itemObject.getString("onfloorbiddingtime" );
                    int status=itemObject.getInt("status" );
                    lotbiddingdate=itemObject.getString("lotbiddingdate" );
                    lotbidingend=itemObject.getString("lotbidingend" );
                    String footNote=itemObject.getString("footnote" );
                    int isWatchlist=itemObject.getInt("iswatchlist" );
                    boolean issublotavailable=itemObject.getBoolean("issublotavailable");

                    String largeImage=itemObject.getString("largeimage");

                    // An unsold lot comes back as "0.0"; the empty string is what setView and the
                    // status 5 branch test for.
                    if(hammerPrice.equals("0.0"))
                    {
                        hammerPrice="";
                    }

                    AuctionItem item=new AuctionItem(index,auctionWiseItemId,auctionId,itemName,auctionCode,categoryName,isWithDraw,situation,lotNo,
                            normalImage,itemMaterial,estimatedPrice,nextBidAmount,currentBidAmount,openingPrice,hammerPrice,onlineBiddingStopDate,onlinebiddingstoptime
                            ,onFloorBiddingDate,onFloorBiddingTime,status,lotbiddingdate,lotbidingend,footNote,isWatchlist,largeImage,issublotavailable);

                    itemList.put(index,item);
                }

                // setView finds the row only if this page holds it; otherwise it asks for the page
                // that does.
                setView(displayRowIndex,true);
            }

            // Set only after a reply parses, so onStart does not load again once data exists.
            loaded=true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            // The dialog is always the one loadAuctionItems opened for this request, and the
            // keyboard is hidden because a jump may have been typed into etRowIndex.
            progressDialog.dismiss();
            hideKeyboard();
        }
    }

    /**
     * Draws the lot at rowIndex if it is cached, otherwise loads its page. With fullRefresh false,
     * as after a bid, the message text and colour, watch star and lot image are left as they were.
     */
    void setView(int rowIndex,boolean fullRefresh)
    {
        // Every control is made visible first because the branches below only hide things; without
        // this a hidden control would stay hidden on the next lot.
        tableLayoutPrice.setVisibility(View.VISIBLE);
        llHammerPrice.setVisibility(View.VISIBLE);
        btnBid.setVisibility(View.VISIBLE);
        etBid.setVisibility(View.VISIBLE);
        tvInfo.setVisibility(View.VISIBLE);
        etBid.setText("");

        if(fullRefresh)
        {
            tvInfo.setText("For bidding the following lot enter the same amount or more than next bid.");
            tvInfo.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
        }

        if (itemList.containsKey(rowIndex))
        {
            // Updating the current row only here keeps it pointing at a lot that is really in the
            // cache.
            currentRowIndex = rowIndex;
            Log.d("CURRENT INDEX ","" + currentRowIndex);
            Log.d("ITEMDETAIL", "item found");
            AuctionItem item = itemList.get(rowIndex);
            largeImageUrl = item.getLargeImage();

            // Download file name is the auction code and lot number, for example code A12 and lot
            // 7 give "A12_7.jpg".
            filename=item.getAuctionCode()+"_"+item.getLotno()+".jpg";

            Date onFloorBiddingDate=null,onlineBiddingStopDate=null,lotBiddingClosingDate=null;

            // The three date-times are parsed in order, so a failure leaves that date and all
            // later ones null; e-auction searches have no floor bidding time, so that date is
            // always null for them.
            try {
                if (!type.equals("eauctionsearch")) {
                    onFloorBiddingDate = sdf.parse(item.getOnFloorBiddingDate() + " " + item.getOnFloorBiddingTime());

                } else {
                    onFloorBiddingDate = null;
                }
                onlineBiddingStopDate = sdf.parse(item.getOnlineBiddingStopDate() + " " + item.getOnlineBiddingStopTime());

                lotBiddingClosingDate = sdf.parse(item.getLotBiddingDate() + " " + item.getLotBidingEnd());
            }
             catch (Exception e) {
                e.printStackTrace();
            }

            // The closing time row is shown only when the lot's closing time parsed.
            if (lotBiddingClosingDate != null) {
                llLotBidClose.setVisibility(View.VISIBLE);
                tvLotBidClose.setText(item.getLotBiddingDate() + " " + item.getLotBidingEnd());
            } else {
                llLotBidClose.setVisibility(View.GONE);
            }

            tvItemDetail.setText(item
                    .getItemName());
            tvCondition.setText(item.getSituation());
            tvFootNote.setText(item.getFootNote());

            tvLotno.setText("Lot No. "+item.getLotno());
            tvCateMat.setText(item.getCategoryName() +
                    " - " + item.getItemMaterial());

            tvAuctionCode.setText(item.getAuctionCode());

            if(item.isSublotAvailable)
            {
                tvViewSubLot.setVisibility(View.VISIBLE);
            }
            else
            {
                tvViewSubLot.setVisibility(View.GONE);
            }

            // Only a full redraw resets the star, so a redraw after a bid does not override it.
            if(fullRefresh)
            {
                if(item.getIsAddedinWatchList()==0)
                {
                    ivWatchList.setImageResource(R.drawable.ic_star);
                }
                else
                {
                    ivWatchList.setImageResource(R.drawable.ic_filled_star);
                }
            }

            if (item.getFootNote().equals(""))
            {
                tvFootNote.setVisibility(View.GONE);
            }
            else
            {
                tvFootNote.setVisibility(View.VISIBLE);
            }

            if(fullRefresh)
            {
                // A lot with an image path loads it into the shared target; a lot without one
                // cancels any pending load for the target and shows the placeholder through
                // onBitmapFailed. Withdrawn lots are handled below.
                if(!item.getNormalImage().equals("") && !item.isWithDraw())
                {
                    Picasso.with(getBaseContext()).load(getString(R.string.baseURL)+"/"+item.getNormalImage()).error(R.drawable.no_image).into(target);
                }
                else if(!item.isWithDraw())
                {
                    Picasso.with(getBaseContext()).cancelRequest(target);
                    target.onBitmapFailed(null);
                }
            }

            // A withdrawn lot always loads the withdrawn image, even on a partial redraw, and
            // hides prices, bidding, the hammer row and the closing time.
            if (item.isWithDraw()) {
                tvDownloadItemImg.setVisibility(View.GONE);
                Picasso.with(getBaseContext()).load(getString(R.string.baseURL) + getString(R.string.withdrawnImageURL)).error(R.drawable.no_image).into(target);
                tableLayoutPrice.setVisibility(View.GONE);
                etBid.setVisibility(View.GONE);
                btnBid.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);
                llHammerPrice.setVisibility(View.GONE);
                llLotBidClose.setVisibility(View.GONE);
            } else {

                tvDownloadItemImg.setVisibility(View.VISIBLE);

                System.out.print("Hammer price " + item.getHammerPrice());

                // Empty hammer price means unsold; -1 shows "Inquire"; any other value is
                // formatted, for example 1250000 becomes "Rs. 1,250,000".
                if (item.getHammerPrice().equals("")) {
                    llHammerPrice.setVisibility(View.VISIBLE);
                    tvSoldStatus.setText("Item Unsold");
                } else {
                    llHammerPrice.setVisibility(View.VISIBLE);
                    tvSoldStatus.setText("Item Sold ");

                    double hammerPrice = Double.parseDouble(item.getHammerPrice());
                    if (hammerPrice == -1) {
                        tvHammerPrice.setText(" : Inquire");
                    } else {
                        tvHammerPrice.setText("Rs. " + convertPriceFormat(hammerPrice));
                    }
                }

                if(!item.getEstimatedPrice().equals(""))
                {
                    // The estimate is "low-high" split on '-', for example "5000-8000" shows "Rs.
                    // 5,000 - 8,000"; both parts must be present and numeric.
                    String priceArr[]=item.getEstimatedPrice().split("-");
                    trEstimatedPrice.setVisibility(View.VISIBLE);
                    tvEstimatedPrice.setText("Rs. "+convertPriceFormat(Double.parseDouble(priceArr[0]))+" - "+convertPriceFormat(Double.parseDouble(priceArr[1])));
                }

                // Opening price shows alone at first; the current-bid check that follows runs
                // afterwards, so a lot with a current bid ends with the current and next bid rows
                // instead.
                if (!item.getOpeningPrice().equals("")) {
                    double openingPrice = Double.parseDouble(item.getOpeningPrice());
                    trOpeningPrice.setVisibility(View.VISIBLE);
                    tvOpeningPrice.setText("Rs. " + convertPriceFormat(openingPrice));
                    trNextBid.setVisibility(View.GONE);
                    trCurrentBid.setVisibility(View.GONE);
                }

                if (!item.getCurrentBidAmount().equals("")) {
                    trOpeningPrice.setVisibility(View.GONE);
                    trCurrentBid.setVisibility(View.VISIBLE);
                    trNextBid.setVisibility(View.VISIBLE);

                    double currentBidAmount = Double.parseDouble(item.getCurrentBidAmount());
                    double nextBidAmount = Double.parseDouble(item.getNextBidAmount());
                    tvCurrentBid.setText("Rs. " + convertPriceFormat(currentBidAmount));
                    tvNextBid.setText("Rs. " + convertPriceFormat(nextBidAmount));
                }
            }

            // Status 5 hides the star, bidding, the price rows and the message; it then shows sold
            // or unsold, or for a withdrawn lot loads the withdrawn image and hides the hammer and
            // price sections.
            if (item.getStatus() == 5)
            {
                ivWatchList.setVisibility(View.GONE);
                etBid.setVisibility(View.GONE);
                btnBid.setVisibility(View.GONE);
                tableLayoutPrice.setVisibility(View.VISIBLE);

                trOpeningPrice.setVisibility(View.GONE);
                trCurrentBid.setVisibility(View.GONE);
                trNextBid.setVisibility(View.GONE);
                tvInfo.setVisibility(View.GONE);

                if(!item.isWithDraw())
                {
                    if (!item.getHammerPrice().equals("")) {
                        llHammerPrice.setVisibility(View.VISIBLE);
                        tvSoldStatus.setText("Item Sold");
                    }
                    else {
                        llHammerPrice.setVisibility(View.VISIBLE);
                        tvSoldStatus.setText("Item Unsold");
                        tvHammerPrice.setText("");
                    }
                }
                else
                {
                    Picasso.with(getBaseContext()).load(getString(R.string.baseURL) + getString(R.string.withdrawnImageURL)).into(target);
                    llHammerPrice.setVisibility(View.GONE);
                    tableLayoutPrice.setVisibility(View.GONE);
                }
            }

            // Status 4 hides the star and, when there is no floor date or it has passed by server
            // time, shows the floor-started message and hides bidding and the hammer row.
            if (item.getStatus() == 4)
            {
                ivWatchList.setVisibility(View.GONE);

                if (onFloorBiddingDate == null || onFloorBiddingDate.before(currentDate))
                {
                    tvInfo.setText("Online bidding is closed, floor bidding has started");
                    etBid.setVisibility(View.GONE);
                    btnBid.setVisibility(View.GONE);
                    llHammerPrice.setVisibility(View.GONE);
                }
            }

            // Status 7 does the same with the completed message.
            if (item.getStatus() == 7)
            {
                ivWatchList.setVisibility(View.GONE);

                if (onFloorBiddingDate == null || onFloorBiddingDate.before(currentDate))
                {
                    tvInfo.setText("This auction has been completed");
                    etBid.setVisibility(View.GONE);
                    btnBid.setVisibility(View.GONE);
                    llHammerPrice.setVisibility(View.GONE);
                }
            }

            // Status 3 hides the star; once the online stop time has passed, the message names the
            // floor start time and bidding is hidden.
            if (item.getStatus() == 3)
            {
                ivWatchList.setVisibility(View.GONE);

                if (onlineBiddingStopDate.before(currentDate))
                {
                    String bidDate=onlineBiddingStopDate.toString();

                    // The floor start time is shown as "dd MMMM yyyy hh:mm:ss a"; if formatting
                    // throws, the message keeps the stop time's default toString text.
                    try {
                        SimpleDateFormat sdfServer = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss a");
                        bidDate=sdfServer.format(onFloorBiddingDate);
                    }
                    catch (Exception e) {

                    }

                    tvInfo.setText("Online bidding is closed, on floor / live bidding will start from "+bidDate);
                    etBid.setVisibility(View.GONE);
                    btnBid.setVisibility(View.GONE);
                    llHammerPrice.setVisibility(View.GONE);
                }
            }

            // Status 2 hides the hammer row and shows the star unless the lot is withdrawn.
            if (item.getStatus() == 2)
            {
                llHammerPrice.setVisibility(View.GONE);

                if(item.isWithDraw())
                {
                    ivWatchList.setVisibility(View.GONE);
                }
                else
                {
                    ivWatchList.setVisibility(View.VISIBLE);
                }

                if (type.equals("eauctionsearch"))
                {
                    // -1 means still open; 1 means the lot's own closing time has passed; 2 means
                    // the auction's online stop time has passed. The stop check runs second, so
                    // when both have passed the value is 2 and the auction-closed message wins.
                    int bidClosedStatus=-1;

                    if(currentDate.after(lotBiddingClosingDate))
                    {
                        bidClosedStatus=1;
                    }

                    if(currentDate.after(onlineBiddingStopDate)){
                        bidClosedStatus=2;
                    }

                    if(bidClosedStatus==1)
                    {
                        tvInfo.setText("Online Bidding is close for this lot.");
                        etBid.setVisibility(View.GONE);
                        btnBid.setVisibility(View.GONE);
                    }
                    else if(bidClosedStatus==2)
                    {
                        tvInfo.setText("Online Bidding for Auction is closed.");
                        etBid.setVisibility(View.GONE);
                        btnBid.setVisibility(View.GONE);
                    }

                }
                else
                {
                    // Other types check the window between online stop and floor start first;
                    // after the floor start only the floor-started message is shown.
                    if (onlineBiddingStopDate.before(currentDate) && onFloorBiddingDate.after(currentDate))
                    {
                        String bidDate=onFloorBiddingDate.toString();

                        try {
                            SimpleDateFormat sdfServer = new SimpleDateFormat("dd MMMM yyyy hh:mm:ss a");
                            bidDate=sdfServer.format(onFloorBiddingDate);
                        }
                        catch (Exception e) {

                        }
                        tvInfo.setText("Online bidding is closed, on floor / live bidding will start from "+bidDate);
                        etBid.setVisibility(View.GONE);
                        btnBid.setVisibility(View.GONE);
                    }

                    else if (onFloorBiddingDate.before(currentDate))
                    {
                        tvInfo.setText("Online bidding is closed, floor bidding has started");
                        etBid.setVisibility(View.GONE);
                        btnBid.setVisibility(View.GONE);
                    }
                }
            }
            // Puts the row number back into the jump field; the bid reply reads it to know which
            // row to replace.
            etRowIndex.setText(""+rowIndex);
        }
        else {
            // Row not cached: load the page that contains it
            int maxRows=Integer.parseInt(getString(R.string.maximumRows));
            // Page number is the row divided by the page size, rounded up: with 10 rows per page,
            // row 20 gives 20/10 = 2 with no remainder, so page 2, and row 21 gives 2 with
            // remainder 1, so page 3.
            int pageNo=rowIndex/maxRows;

            if(rowIndex%maxRows==0)
                    System.out.println(""+pageNo);
            else
                pageNo++;

            loadAuctionItems(pageNo);
        }
    }

    /**
     * Groups thousands with no decimals; DecimalFormat rounds half-even by default, so 1234567.6
     * becomes "1,234,568".
     */
    public String convertPriceFormat(double price)
    {
        DecimalFormat format = new DecimalFormat("###,###,###");
        return format.format(price);
    }

    /**
     * Checks the typed amount against the lot's minimum and posts the bid; the reply sets the
     * message and its colour, may open the terms screen, and replaces the cached lot with the
     * server's copy.
     */
    void sendBidAmountToServer() {
        String currentBid = etBid.getText().toString();

        final AuctionItem item = itemList.get(currentRowIndex);
        // An empty field turns the border red; a later non-empty attempt sets the normal border
        // back.
        if (currentBid.equals("")) {
            etBid.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getBaseContext(), "Enter Bid Amount", Toast.LENGTH_SHORT).show();
        } else {
            etBid.setBackgroundResource(R.drawable.rectangleboxwithborder);
            double minimumBidAmount=0;
            // The minimum is the next bid amount, or the opening price when no bid exists yet; for
            // example, with a next bid of 5500, an entry of 5000 is refused.
            if(!item.getNextBidAmount().equals(""))
            {
                minimumBidAmount= Double.parseDouble(item.getNextBidAmount());
            }
            else
            {
                minimumBidAmount= Double.parseDouble(item.getOpeningPrice());
            }
            if (Double.parseDouble(currentBid) < minimumBidAmount)
            {
                Toast.makeText(getBaseContext(), "Enter bid amount that is greater than or equal to next bid", Toast.LENGTH_SHORT).show();

            }
            else
                {

                SharedPreferences sharedPreferences=getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);

                String userName=sharedPreferences.getString("username","");
                String password=sharedPreferences.getString("password","");
                String bidderId=sharedPreferences.getString("bidderid","");

                HashMap<String,String> parametersHash=new HashMap<String,String>();

                parametersHash.put("txtUserName",userName);
                parametersHash.put("txtPassword",password);
                parametersHash.put("bidderId",bidderId);
                parametersHash.put("auctionwiseItemId",item.getAuctionWiseItemId());
                parametersHash.put("currentAmount",etBid.getText().toString());
                parametersHash.put("nextBid",item.getNextBidAmount());
                parametersHash.put("minimumBid",item.getOpeningPrice());
                parametersHash.put("auctionId",item.getAuctionId());
                parametersHash.put("lotNo",item.getLotno());

                // isEAuction is sent only for these two types; any other type leaves it out of the
                // request.
                if(type.equals("currentitemsearch"))
                {
                    parametersHash.put("isEAuction","0");
                }
                else if (type.equals("eauctionsearch"))
                {
                    parametersHash.put("isEAuction","1");
                }

                if(ConnectionDetector.checkConnection(getBaseContext()))
                {
                    progressDialog=new ProgressDialog(this);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage("Please wait...");
                    progressDialog.show();

                    new DownloadJSONData(getString(R.string.baseURL)+getString(R.string.biddingURL), parametersHash, new Callback()
                    {
                        @Override
                        public void getJSONData(String responseJSON) {
                            try
                            {
                                JSONObject jsonObject=new JSONObject(responseJSON);
                                String msg=jsonObject.getString("msg");
                                // The message wording decides the colour: text starting with
                                // "Congrats" is green and anything else is red.
                                if(msg.startsWith("Congrats"))
                                {
                                    tvInfo.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
                                }
                                else
                                {
                                    tvInfo.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
                                }
                                
                                // A pending registration opens the terms screen with request code
                                // 200; onActivityResult then asks the user to tap Bid again.
                                if(msg.startsWith("Bidding registration pending"))
                                {
                                    Intent i=new Intent(AuctionItemDetailActivity.this,AcceptBidTermsAndConditionActivity.class);
                                    i.putExtra("auctionId",item.getAuctionId());
                                    startActivityForResult(i,200);
                                    overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
                                }
                                tvInfo.setText(msg);

                                // When the reply carries the lot, it replaces the cached one under
                                // the row shown in etRowIndex, with the watch flag set to 0, and
                                // is redrawn with fullRefresh false so the message just set stays.
                                JSONArray jsonArray=jsonObject.getJSONArray("itemdata");
                                if(jsonArray.length()>0)
                                {
                                    JSONObject itemObject=jsonArray.getJSONObject(0);

                                    String auctionWiseItemId=itemObject.getString("auctionwiseitemid" );
                                    String itemName=itemObject.getString("itemname" );
                                    String auctionId=itemObject.getString("auctionid" );
                                    String auctionCode=itemObject.getString("auctioncode" );
                                    String categoryName=itemObject.getString("catname" );
                                    boolean isWithDraw=itemObject.getBoolean("iswithdraw" );
                                    String footNote=itemObject.getString("footnote" );
                                    String situation=itemObject.getString("situation" );
                                    String lotNo=itemObject.getString("lotno" );
                                    String normalImage=itemObject.getString("normalimage" );
                                    String itemMaterial=itemObject.getString("itemmaterial" );
                                    String estimatedPrice=itemObject.getString("openingprice" );
                                    String nextBidAmount=itemObject.getString("nextbidamount" );
                                    String currentBidAmount=itemObject.getString("currentbidamount" );
                                    String openingPrice=itemObject.getString("minprice" );
                                    String hammerPrice=itemObject.getString("hammerprice" );
                                    String onlineBiddingStopDate=itemObject.getString("onlinebiddingstopdate" );
                                    String onlinebiddingstoptime=itemObject.getString("onlinebiddingstoptime" );
                                    String onFloorBiddingDate=itemObject.getString("onfloorbiddingdate" );
                                    String onFloorBiddingTime=itemObject.getString("onfloorbiddingtime" );
                                    int status=itemObject.getInt("status" );
                                    String askdate=itemObject.getString("lotbiddingdate" );
                                    String askend=itemObject.getString("lotbidingend" );
                                    int index=Integer.parseInt(etRowIndex.getText().toString());
                                    String largeImage=itemObject.getString("largeimage");
                                    boolean issublotavailable=itemObject.getBoolean("issublotavailable");
                                    AuctionItem auctionItem=new AuctionItem(index,auctionWiseItemId,auctionId,itemName,auctionCode,categoryName,isWithDraw,situation,lotNo,
                                            normalImage,itemMaterial,estimatedPrice,nextBidAmount,currentBidAmount,openingPrice,hammerPrice,onlineBiddingStopDate,onlinebiddingstoptime
                                            ,onFloorBiddingDate,onFloorBiddingTime,status,askdate,askend,footNote,0,largeImage,issublotavailable);
                                    itemList.put(index,auctionItem);

                                    setView(index,false);
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            finally
                            {
                                // Dismissed in finally so a bad reply still closes the dialog.
                                progressDialog.dismiss();
                            }
                        }
                    }).execute();
                }
                else
                {
                    new NoInternetDialog().show(getSupportFragmentManager(),"No Internet");
                }
            }
        }
    }

    /**
     * Jumps to the row typed in etRowIndex when it lies from 1 to the total; otherwise it restores
     * the last displayed row and shows a toast. In both cases focus moves off the field and the
     * keyboard closes.
     */
    void changeRecord()
    {
        if(!etRowIndex.getText().toString().equals(""))
        {
            int rowIndex=Integer.parseInt(etRowIndex.getText().toString());

            if (1 <= rowIndex && rowIndex <= totalNoOfRecords)
            {
                // displayRowIndex is updated too, so a page load started by this jump draws the
                // requested row.
                displayRowIndex=rowIndex;
                setView(rowIndex, true);
            } else {
                etRowIndex.setText(String.valueOf(displayRowIndex));
                Toast.makeText(getBaseContext(), "Enter valid record no", Toast.LENGTH_SHORT).show();
            }
        }
        else
        {
            etRowIndex.setText(String.valueOf(displayRowIndex));
            Toast.makeText(getBaseContext(), "Enter valid record no", Toast.LENGTH_SHORT).show();
        }

        blankfocus.requestFocus();
        hideKeyboard();

    }

    /**
     * Clearing ellipsize marks the text as expanded; the animation is posted so that getLineCount
     * reflects the layout after the change.
     */
    private void expandTextView(final TextView tv)
    {
        tv.setEllipsize(null);
        tv.post(new Runnable()
        {
            @Override
            public void run() {
                Log.d("LINES",""+tv.getLineCount());
                ObjectAnimator.ofInt(tv,"maxLines",tv.getLineCount()).setDuration(200).start();
            }
        });
    }

    /**
     * Setting ellipsize marks the text as collapsed for the click listeners, then maxLines is
     * animated down to numLines.
     */
    private void collapseTextView(TextView tv,int numLines){
        tv.setEllipsize(TextUtils.TruncateAt.END);
        ObjectAnimator.ofInt(tv,"maxLines",numLines).setDuration(200).start();
    }

    /**
     * Runs for any request code and result, reminding the user to tap Bid again after the terms
     * screen.
     */
    @Override
    protected void  onActivityResult(int requestCode,int result,Intent data)
    {
        super.onActivityResult(requestCode,result,data);
        Toast.makeText(getBaseContext(),"Click Bid Now Button Again!",Toast.LENGTH_SHORT).show();
    }

    @Override
    public void finish()
    {
        super.finish();
        // Reverse of the forward slide used when the terms screen opens.
        overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field's window token serves the whole window, so any open keyboard closes.
        imm.hideSoftInputFromWindow(etRowIndex.getWindowToken(), 0);
    }

    private void showKeyboard(View view)
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view,InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Stops the timed refresh while the screen is not visible; onResume schedules a new one.
        handler.removeCallbacks(timedTask);
    }

    /**
     * Starts the download service with the built URL, file name and an empty parameter map when
     * storage permission is held; otherwise it asks for permission and onRequestPermissionsResult
     * starts the same download.
     */
    public void askPermission()
    {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {

            HashMap<String,String> parametersHash=new HashMap<>();

            Intent i=new Intent(this, DownloadDocumentManager.class);
            i.putExtra("url",builtUrl);
            i.putExtra("filename",filename);
            i.putExtra("parameters",parametersHash);
            Toast.makeText(this,"Downloading File...",Toast.LENGTH_SHORT).show();
            startService(i);
        }
        else
        {
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the storage request code is handled; on grant the download starts as in
            // askPermission, and a denial is only logged.
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("AFTER PERMISSION", "" + "PERMISSION GRANTED");

                    HashMap<String,String> parametersHash=new HashMap<>();

                    Intent i=new Intent(this, DownloadDocumentManager.class);
                    i.putExtra("url",builtUrl);
                    i.putExtra("filename",filename);
                    i.putExtra("parameters",parametersHash);
                    Toast.makeText(this,"Downloading File...",Toast.LENGTH_SHORT).show();
                    startService(i);

                } else {
                    Log.d("AFTER PERMISSION", "" + "Permission Denied");

                }
                return;
            }
        }
    }
}
