/*
 * Shows a paged, scrolling list of auction lots for the auction, category and listing type passed
 * in the launching Intent. onStart triggers the first load. loadAuctionItems then builds the
 * request parameters and starts DownloadJSONData, which hands the response back through
 * getJSONData. getJSONData appends the parsed page to auctionList, and the adapter draws that
 * list. Scrolling to the bottom asks for the next page, with currentPageNo, totalPages and the
 * loading flag shared between the scroll listener, the loader and the parser. Tapping a row opens
 * the detail screen with that lot.
 */
package com.zennetec.auction;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Callback so that DownloadJSONData can return the raw response text through
 * getJSONData.
 */
public class AuctionItemListActivity extends AppCompatActivity implements Callback {
    LinearLayoutManager linearLayoutManager;
    /**
     * currentDate is only set from a server response and is then forwarded to the detail screen.
     */
    String auctionId, categoryId, type, currentDate;
    RecyclerView recyclerView;
    Toolbar toolbar;
    ProgressBar progressBar;
    private RecyclerView.Adapter adapter;
    ArrayList<AuctionItem> auctionList;
    /**
     * parametersMap is reused for every request: each load overwrites its type, pageNo and
     * bidderId keys, and optionalParameters is merged in on top.
     */
    HashMap<String, String> parametersMap, optionalParameters;
    /**
     * totalPages stays 0 until the first response arrives; currentPageNo starts at page 1.
     */
    int currentPageNo = 1, totalPages, totalCount = 0;
    /**
     * loaded stops onStart from fetching again after the first good response. loading blocks a
     * second page request while one is in flight.
     */
    boolean loaded = false,loading = false;
    /**
     * Each row bind replaces this with that row's image target.
     */
    Target target;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auction_item_list);
        auctionId = getIntent().getStringExtra("auctionId");
        categoryId = getIntent().getStringExtra("categoryId");
        type = getIntent().getStringExtra("type");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Auction Lot List");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        parametersMap = new HashMap<>();
        parametersMap.put("maximumRows", getString(R.string.maximumRows));
        optionalParameters = new HashMap<>();
        optionalParameters.put("ddlAuctionNo", auctionId);
        optionalParameters.put("ddlCategory", categoryId);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        auctionList = new ArrayList<>();
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
        // The list stays hidden until the first non-empty page has been added.
        recyclerView.setVisibility(View.GONE);
        linearLayoutManager = new LinearLayoutManager(getBaseContext());
        recyclerView.setLayoutManager(linearLayoutManager);
         adapter = new AuctionItemListAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                Log.d("method","on scrolled");
                // Only downward scrolls are checked, so scrolling back up never triggers a
                // request.
                if(dy>0) {
                    int visibleItem = linearLayoutManager.getChildCount();
                    int totItem = linearLayoutManager.getItemCount();
                    int pastItem = linearLayoutManager.findFirstVisibleItemPosition();
                    Log.d("visible", "" + visibleItem);
                    Log.d("past", "" + pastItem);
                    Log.d("total", "" + totItem);
                    // reached the end of the list: fetch the next page
                    if ((visibleItem + pastItem) >= totItem) {
                        // Example: 4 visible rows with the first visible at position 6 gives 10,
                        // which is at least 10 items in total, so this point is reached. The
                        // loading flag stops repeated scroll events from firing duplicate
                        // requests. The page counter is raised before the call because
                        // loadAuctionItems sends the current value as pageNo.
                        if (!loading && currentPageNo!=totalPages) {
                            currentPageNo++;
                            Log.d("current", "" + currentPageNo);
                            loading = true;
                            loadAuctionItems();
                        }
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                Log.d("state",""+newState);
                super.onScrollStateChanged(recyclerView, newState);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow closes the screen, which also runs the slide-out animation set in
        // finish.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Reads the activity's auctionList directly, so the item count is always the number of rows
     * parsed so far.
     */
    class AuctionItemListAdapter extends RecyclerView.Adapter<AuctionItemListAdapter.ObjectHolder> {

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_auction_item, parent, false);
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(final ObjectHolder holder, final int position) {
           final AuctionItem auctionItemDetail = auctionList.get(position);
            String hammerPrice = auctionItemDetail.getHammerPrice();
            // The image address is the base URL, a slash, and the item's normalImage path.
            String imagePath = getString(R.string.baseURL) + "/" + auctionItemDetail.getNormalImage();
            Log.d("ImagePath" + position, "" + imagePath);
            // A recycled row first cancels the request for the lot it showed before, so that
            // image cannot replace this lot's.
            if (holder.ivAuctionImg.getTag() != null)
                Picasso.with(getBaseContext()).cancelRequest((Target) holder.ivAuctionImg.getTag());
            // Shows the downloaded bitmap in this row's image view, or the no_image drawable if
            // loading fails; onPrepareLoad does nothing.
            target = new Target() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                    holder.ivAuctionImg.setVisibility(View.VISIBLE);
                    holder.ivAuctionImg.setImageBitmap(bitmap);
                    Log.d("BITMAP" + position, "LOADED");
                }

                @Override
                public void onBitmapFailed(Drawable errorDrawable) {
                    holder.ivAuctionImg.setVisibility(View.VISIBLE);
                    holder.ivAuctionImg.setImageResource(R.drawable.no_image);
                    Log.d("BITMAP" + position, "FAILED");
                }

                @Override
                public void onPrepareLoad(Drawable placeHolderDrawable) {

                }
            };
            // The same no_image drawable is used both as the placeholder and as the error image.
            Picasso.with(getBaseContext()).load(imagePath)
                    .placeholder(R.drawable.no_image).error(R.drawable.no_image)
                    .into(target);

            // keep a strong reference so the target is not garbage collected
            holder.ivAuctionImg.setTag(target);

            String lotno = auctionItemDetail.getLotno();

            holder.tvLotNo.setText("Lot No. " + lotno);
            holder.tvDesc.setText(auctionItemDetail.getItemName());
            holder.tvDesc.setMaxLines(2);
            // Archive listings show the sale result: "0.0" shows Item Unsold, and "1500.0" shows
            // "Item Sold Rs.1500.0". Every other type shows the fixed red text instead.
            if (type.equals("archivesearch")) {
                if (hammerPrice.equals("0.0")) {
                    holder.tvRemark.setText("Item Unsold");
                } else {
                    holder.tvRemark.setText("Item Sold Rs." + hammerPrice);
                }
            } else {
                holder.tvRemark.setText("You are not leading");
                holder.tvRemark.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            }
            // Passes the current filters, the total count, the server time and the whole
            // Serializable AuctionItem to AuctionItemDetailActivity.
            holder.llAuctionItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(AuctionItemListActivity.this, AuctionItemDetailActivity.class);
                    intent.putExtra("categoryId",categoryId);
                    intent.putExtra("auctionId",auctionId);
                    intent.putExtra("type",type);
                    intent.putExtra("totalCount",totalCount);
                    intent.putExtra("currentdate",currentDate);
                    intent.putExtra("lotDetails",auctionItemDetail);
                    startActivity(intent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return auctionList.size();
        }

        /**
         * Looks up the row's views once, when the holder is created, so binding a row only sets
         * their contents.
         */
        class ObjectHolder extends RecyclerView.ViewHolder {
            TextView tvLotNo, tvDesc, tvRemark;
            ImageView ivAuctionImg;
            LinearLayout llAuctionItem;

            public ObjectHolder(View itemView) {
                super(itemView);
                tvLotNo = (TextView) itemView.findViewById(R.id.tv_auction_lotno);
                tvDesc = (TextView) itemView.findViewById(R.id.tv_auction_desc);
                tvRemark = (TextView) itemView.findViewById(R.id.tv_auction_remark);
                ivAuctionImg = (ImageView) itemView.findViewById(R.id.iv_auction_item);
                llAuctionItem = (LinearLayout) itemView.findViewById(R.id.ll_auctionitem);

            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs every time the screen becomes visible again. Because getJSONData appends
        // rows, a reload without this check would add the same page again.
        if (!loaded)
            loadAuctionItems();
    }

    public void loadAuctionItems() {
        // Type and page number are rewritten on every call, so the scroll listener's increment of
        // currentPageNo is what selects the next page.
        parametersMap.put("type", type);
        parametersMap.put("pageNo", String.valueOf(currentPageNo));
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG), MODE_PRIVATE);
        // The bidder id is read from the shared preferences file on every request, so a change to
        // it applies from the next page onward.
        String bidder_id = sharedPreferences.getString("bidderid", "");
        parametersMap.put("bidderId", bidder_id);
        if (!optionalParameters.isEmpty()) {
            parametersMap.putAll(optionalParameters);
        }

        // With no connection a NoInternetDialog is shown and no request is started, so getJSONData
        // is not called; a page the scroll listener asked for is counted back, so a later scroll
        // asks for it again.
        if (ConnectionDetector.checkConnection(getBaseContext())) {
            progressBar.setVisibility(View.VISIBLE);
            // The endpoint is the base URL joined directly with the item-detail path resource,
            // with this activity passed as the callback.
            DownloadJSONData downloadJSONData = new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.getAuctionItemDetailURL), parametersMap, this);
            downloadJSONData.execute();
        } else {
            if (loading) {
                currentPageNo--;
                loading = false;
            }
            NoInternetDialog noInternetDialog = new NoInternetDialog();
            noInternetDialog.show(getSupportFragmentManager(), "No Internet");
        }
    }

    /**
     * Parses one page of results and adds its items to the list already shown.
     */
    @Override
    public void getJSONData(String response) {
        Log.d("DATA ", response);
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray auctionItemAry = jsonObject.getJSONArray("itemdetails");
            // The server's page number replaces the local counter, so the next scroll continues
            // from the page the server says it sent.
            totalPages = jsonObject.getInt("totalpages");
            currentPageNo = jsonObject.getInt("pageno");
            totalCount = jsonObject.getInt("count");
            currentDate = jsonObject.getString("currentdatetime");
            // An empty item array changes nothing: the list, its visibility and the adapter stay
            // as they were.
            if (auctionItemAry.length() != 0) {
                for (int i = 0; i < auctionItemAry.length(); i++) {
                    JSONObject obj = auctionItemAry.getJSONObject(i);
                    // Every key is read with a strict getter, so a missing or mistyped key throws
                    // and jumps to the catch. Items added before that point stay in auctionList.
                    int row = obj.getInt("rowindex");
                    String id = obj.getString("auctionwiseitemid");
                    String itemName = obj.getString("itemname");
                    String auctionId = obj.getString("auctionid");
                    String auctionCode = obj.getString("auctioncode");
                    String catname = obj.getString("catname");
                    boolean iswithdraw = obj.getBoolean("iswithdraw");
                    String situation = obj.getString("situation");
                    String lotno = obj.getString("lotno");
                    String normalimage = obj.getString("normalimage");
                    String itemMaterial = obj.getString("itemmaterial");
                    String openingPrice = obj.getString("minprice");
                    String nextBidAmount = obj.getString("nextbidamount");
                    String currentBidAmount = obj.getString("currentbidamount");
                    // The server's "openingprice" value is the estimate range "low-high".
                    String estimatedPrice = obj.getString("openingprice");
                    String hammerPrice = obj.getString("hammerprice");
                    String onlineBiddingStopDate = obj.getString("onlinebiddingstopdate");
                    String onlineBiddingStopTime = obj.getString("onlinebiddingstoptime");
                    String onFloorBiddingDate = obj.getString("onfloorbiddingdate");
                    String onFloorBiddingTime = obj.getString("onfloorbiddingtime");
                    int status = obj.getInt("status");
                    String lotBiddingDate = obj.getString("lotbiddingdate");
                    String lotBidingEnd = obj.getString("lotbidingend");
                    String footNote = obj.getString("footnote");
                    int isAddedinWatchList = obj.getInt("iswatchlist");
                    boolean isSublotAvailable = obj.getBoolean("issublotavailable");
                    String largeImage = obj.getString("largeimage");
                    // Constructor arguments are positional and follow its parameter order, not the
                    // order in which the keys are read above.
                    AuctionItem auctionItemDetail = new AuctionItem(row, id, auctionId, itemName, auctionCode, catname, iswithdraw, situation, lotno, normalimage, itemMaterial, estimatedPrice, nextBidAmount, currentBidAmount, openingPrice, hammerPrice, onlineBiddingStopDate, onlineBiddingStopTime, onFloorBiddingDate, onFloorBiddingTime, status,lotBiddingDate,lotBidingEnd,footNote,isAddedinWatchList,largeImage,isSublotAvailable);
                    auctionList.add(auctionItemDetail);
                }
                // A whole-list refresh is used even though only the new page was appended.
                adapter.notifyDataSetChanged();
                recyclerView.setVisibility(View.VISIBLE);
                Log.d("auctionlist", "" + auctionList.size());
            }
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The page is counted back, so that the next scroll asks for it again.
            if (loading)
                currentPageNo--;
            Toast.makeText(getBaseContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
        } finally {
            progressBar.setVisibility(View.GONE);
            loading = false;
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }

}
