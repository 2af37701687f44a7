/*
 * Shows the signed-in bidder's bids as a paged list in a fragment, filtered by an auction chosen
 * from a spinner and by a bid status. When the fragment starts, it fetches the auction list into a
 * two-way map of auction id and auction code and fills the auction spinner from it. The Search,
 * previous, next and Go controls set the filter and page values in a shared parameter map and then
 * call loadData, which posts those values with the stored credentials. The reply's page numbers
 * and bid rows then update the paging bar and a RecyclerView. The flags loaded and spinnerLoaded
 * keep a request from being started again while an earlier one still applies.
 */
package com.zennetec.myaccount;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyBiddingFragment extends Fragment implements View.OnClickListener{
    View view;

    /**
     * One progress dialog is created per view and shared by the auction and bidding requests; each
     * callback dismisses it in its finally block.
     */
    ProgressDialog pd;
    /**
     * Cleared by every control before it calls loadData and set true in the bidding callback's
     * finally block, so loadData sends no request while it is true.
     */
    boolean loaded = false;
    /**
     * Reset in onCreateView and set true only when the auction reply parses, so onStart fetches
     * the auctions again only if the view is new or the last fetch failed.
     */
    boolean spinnerLoaded = false;

    TextView tvNoData;

    Button btnSearch;
    LinearLayout llPaging, blankfocus;
    ImageButton btnNextPage, btnPrevPage;
    EditText etPageNo;
    Button btnGo;
    TextView tvTotalPage;
    /**
     * One-based page to request; after each reply it is overwritten with the page number the
     * server returns.
     */
    int pageNo = 1;
    /**
     * Filled only from the bidding reply, so it stays 0 before the first load, and any page typed
     * into the Go box before then fails the range check.
     */
    int totalPage;

    Spinner spBidStatus;
    Spinner spAuctionList;
    /**
     * Order matters: the selected index plus one becomes the ddlStatus value sent to the server.
     */
    String[] bidStatus = { "All Bids",  "Highest Bids", "Out Bid"};
    /**
     * Maps auction id to auction code so the selected code can be turned back into its id through
     * inverse().
     */
    BiMap<Integer,String> auctionsMap;
    /**
     * Kept for the life of the view, so the auction and status filters set by Search are sent
     * again on every page change.
     */
    HashMap<String , String> biddingParams;

    private RecyclerView bidRecyclerView;
    private RecyclerView.Adapter adapter;
    ArrayList<BidDetails> bidDetailsList;

    /**
     * JSON keys read from the bidding reply; the first two are at the top level and the rest are
     * in each element of the biddetails array.
     */
    final String PARAMETER_CURRENTPAGE = "pageno";
    final String PARAMETER_TOTALPAGE = "totalpages";
    final String PARAMETER_LOTNO = "lotno";
    final String PARAMETER_SECRETBID = "secretbid";
    final String PARAMETER_BIDDATE = "biddate";
    final String PARAMETER_BIDTIME = "bidtime";
    final String PARAMETER_BIDAMOUNT = "bidamount";
    final String PARAMETER_ISOUTBID = "isoutbid";
    final String PARAMETER_ISACTIVE = "isactive";

    /**
     * Holds the values of one bid row as parsed from the reply; the adapter only reads them.
     */
    class BidDetails{

        boolean isActive;
        boolean isOutBid;
        String bidDate;
        String bidTime;
        int lotNo;
        double secretBid;
        double bidAmount;

        public BidDetails(boolean isActive, boolean isOutBid ,String bidDate, String bidTime, int lotNo, double secretBid, double bidAmount) {
            this.isActive = isActive;
            this.bidDate = bidDate;
            this.bidTime = bidTime;
            this.lotNo = lotNo;
            this.secretBid = secretBid;
            this.bidAmount = bidAmount;
            this.isOutBid = isOutBid;

        }

        public String getBidDate() {
            return bidDate;
        }

        public String getBidTime() {
            return bidTime;
        }

        public int getLotNo() {
            return lotNo;
        }

        public double getSecretBid() {
            return secretBid;
        }

        public double getBidAmount() {
            return bidAmount;
        }

        public boolean getIsOutBid(){ return isOutBid;}

        public boolean getIsActive(){ return isActive;}
    }

    /**
     * Binds BidDetails rows to cardview_mybidding items.
     */
    class BidListAdapter extends  RecyclerView.Adapter<BidListAdapter.ObjectHolder>{
        private ArrayList<BidDetails> bidList;

        class ObjectHolder extends RecyclerView.ViewHolder{

            TextView tvBidStatus;
            TextView tvBidDateTime;
            TextView tvLotNo;
            TextView tvBidAmt;
            TextView tvSecretBid;

            public ObjectHolder(View itemView) {
                super(itemView);

                tvBidStatus = (TextView) itemView.findViewById(R.id.tv_bidding_bidstatus);
                tvBidDateTime = (TextView) itemView.findViewById(R.id.tv_bidding_datetime);
                tvLotNo = (TextView) itemView.findViewById(R.id.tv_bidding_lotno);
                tvBidAmt = (TextView) itemView.findViewById(R.id.tv_bidding_bidamt);
                tvSecretBid = (TextView) itemView.findViewById(R.id.tv_bidding_secretbid);

            }
        }

        public BidListAdapter(ArrayList<BidDetails> bidList) {
            this.bidList = bidList;
        }

        /**
         * The inflated root is cast to CardView, so the layout's root element must be a CardView.
         */
        @Override
        public BidListAdapter.ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_mybidding,parent,false);

            // On versions before Lollipop, the card elevation and maximum elevation are set to
            // zero, which removes the card shadow there.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CardView cardView = (CardView) v;
                cardView.setCardElevation(0);
                cardView.setMaxCardElevation(0);
            }
            return new BidListAdapter.ObjectHolder(v);

        }


        @Override
        public void onBindViewHolder(BidListAdapter.ObjectHolder holder, int position) {
            // Reads from the fragment's bidDetailsList, which is the same list object handed to
            // this adapter at construction in loadData.
            final BidDetails currentBid = bidDetailsList.get(position);

            // A label and colour are shown only for active bids, with isOutBid choosing between
            // red "Out Bid" and green "Highest Bid"; inactive bids get an empty label.
            if(currentBid.getIsActive()){
                if(currentBid.getIsOutBid()){
                    holder.tvBidStatus.setText("Out Bid");
                    holder.tvBidStatus.setTextColor(getResources().getColor(R.color.red));
                }
                else{
                    holder.tvBidStatus.setText("Highest Bid");
                    holder.tvBidStatus.setTextColor(getResources().getColor(R.color.green));
                }
            }
            else{
                holder.tvBidStatus.setText("");
            }

            // Date and time are joined with two spaces, and the amounts are shown through
            // String.valueOf, so 1500 appears as "1500.0".
            holder.tvBidDateTime.setText(currentBid.getBidDate() + "  " + currentBid.getBidTime());
            holder.tvLotNo.setText(String.valueOf(currentBid.getLotNo()));
            holder.tvBidAmt.setText(String.valueOf(currentBid.getBidAmount()));
            holder.tvSecretBid.setText(Html.fromHtml(String.valueOf(currentBid.getSecretBid())));

        }

        /**
         * Counts the list passed in, which loadData empties before each request, so the list shows
         * no rows while a page is loading.
         */
        @Override
        public int getItemCount() {
            return bidList.size();
        }


    }


    /**
     * Only inflates and wires views and creates fresh state; nothing is fetched here, and the list
     * and paging bar stay invisible until a reply has rows.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_mybidding, container, false);

        tvNoData = (TextView)view.findViewById(R.id.tv_no_data_available);

        btnNextPage = (ImageButton) view.findViewById(R.id.btn_nextPage);
        btnPrevPage = (ImageButton) view.findViewById(R.id.btn_previousPage);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvTotalPage = (TextView)view.findViewById(R.id.tv_totalpage);
        spAuctionList = (Spinner) view.findViewById(R.id.sp_auctionlist);
        spBidStatus = (Spinner) view.findViewById(R.id.sp_bidstatus);
        btnSearch = (Button) view.findViewById(R.id.btn_search);
        btnGo = (Button) view.findViewById(R.id.btn_go);
        llPaging = (LinearLayout) view.findViewById(R.id.paging_layout);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);

        tvNoData.setVisibility(View.GONE);

        bidRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        RecyclerView.LayoutManager bidLayoutManager = new LinearLayoutManager(getContext());
        bidRecyclerView.setLayoutManager(bidLayoutManager);

        // The map, bimap and list are recreated with the view, so auctions fetched for an earlier
        // view do not carry over.
        biddingParams = new HashMap<>();
        auctionsMap = HashBiMap.create();
        bidDetailsList = new ArrayList<>();
        spinnerLoaded = false;
        pd = new ProgressDialog(getContext());

        bidRecyclerView.setVisibility(RecyclerView.INVISIBLE);
        llPaging.setVisibility(LinearLayout.INVISIBLE);

        return view;
    }

    /**
     * Listeners and the status spinner adapter are set again on every start, which replaces the
     * earlier ones instead of stacking them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Pressing Enter in the page box works like the Go button.
        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Checking for ENTER key
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    searchBiddingInfo();
                }

                 // Returning false leaves the key event unconsumed, so the EditText still handles
                 // it normally.
                 return false;
            }
        });

        // Focusing the page box clears it for a new number; searchBiddingInfo later moves focus to
        // blankfocus so that the next tap counts as a focus change again.
        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    etPageNo.setText("");
                    showKeyboard(etPageNo);
                }
            }
        });

        ArrayAdapter<String> spinBidStatus = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, bidStatus);
        spBidStatus.setAdapter(spinBidStatus);

        // The auction list is fetched only when it is not already loaded, and the dialog is shown
        // before the call because the callback is what dismisses it.
        if (!spinnerLoaded) {
            if (ConnectionDetector.checkConnection(getContext())) {
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();
                loadSpinner();
            } else {
                new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "NO INTERNET");
            }
        }

        btnSearch.setOnClickListener(this);
        btnNextPage.setOnClickListener(this);
        btnPrevPage.setOnClickListener(this);
        btnGo.setOnClickListener(this);
    }

    /**
     * Asks the auctions endpoint for type "all" and fills auctionsMap and the auction spinner from
     * the reply.
     */
    public void loadSpinner(){
        HashMap<String ,String > auctionParams = new HashMap<>();
        auctionParams.put("type","all");

        DownloadJSONData downloadAuctionList = new DownloadJSONData(getResources().getString(R.string.baseURL)+getResources().getString(R.string.getAuctionsURL), auctionParams, new Callback() {
            @Override
            public void getJSONData(String src) {
                try {
                    // Returning here still runs the finally block, so the dialog is dismissed even
                    // when the fragment has been detached.
                    if (!isAdded())
                        return;
                    JSONObject json = new JSONObject(src);
                    JSONArray jsonarrAuctions = json.getJSONArray("auctiondetails");

                    // An empty auctiondetails array leaves the spinner unset but still marks it
                    // loaded.
                    if(jsonarrAuctions.length()>0){
                        for (int i=0; i<jsonarrAuctions.length();i++) {
                            JSONObject auctionObject = jsonarrAuctions.getJSONObject(i);
                            // A BiMap rejects a code already held under a different id; that
                            // exception falls into the catch block and shows the retry toast.
                            auctionsMap.put(auctionObject.getInt("auctionid") ,auctionObject.getString("auctioncode"));
                        }
                        List<String> list = new ArrayList<String>(auctionsMap.values());
                        ArrayAdapter<String> spinAuctionList = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, list);
                        spAuctionList.setAdapter(spinAuctionList);
                    }
                    // Reached only if parsing succeeds; any exception skips it, so the next
                    // onStart tries again.
                    spinnerLoaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                } finally {
                    // The dialog is dismissed on success, failure and early return alike.
                    if (pd.isShowing())
                        pd.dismiss();
                }

            }
        });
        downloadAuctionList.execute();
    }
    /**
     * Builds the request from stored credentials plus the current pageNo and filters, clears the
     * visible rows, and fetches one page if there is a connection and loaded is false.
     */
    public void loadData(){

        SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        // Missing preference values are sent as empty strings.
        biddingParams.put("txtUserName",sharedPreferences.getString("username",""));
        biddingParams.put("txtPassword",sharedPreferences.getString("password",""));
        biddingParams.put("BidderId",sharedPreferences.getString("bidderid",""));

        //API Params
        biddingParams.put("pageNo", String.valueOf(pageNo));
        // Page size comes from a string resource.
        biddingParams.put("maximumRows", getResources().getString(R.string.maximumRows));
        // Clearing the list and notifying the adapter before the request removes the old page's
        // rows at once, even if the request later fails.
        bidDetailsList.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        if(ConnectionDetector.checkConnection(getContext())) {
            // Each control sets loaded false before calling here, and the callback sets it true,
            // so one call to a control makes at most one request.
            if (!loaded) {
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();

                DownloadJSONData downloadMyBidding = new DownloadJSONData(getResources().getString(R.string.baseURL)+getResources().getString(R.string.getMyBiddingURL), biddingParams, new Callback() {
                    @Override
                    public void getJSONData(String src) {
                        try {
                            if (!isAdded())
                                return;
                            JSONObject json = new JSONObject(src);

                            // Taking the page numbers from the reply keeps the paging box in line
                            // with the server; for example, a reply with pageno 2 and totalpages 7
                            // shows "2" and "/ 7".
                            pageNo = json.getInt(PARAMETER_CURRENTPAGE);
                            totalPage = json.getInt(PARAMETER_TOTALPAGE);
                            etPageNo.setText(String.valueOf(pageNo));
                            tvTotalPage.setText("/ " + totalPage);

                                // Rows present means showing the list and paging bar; an empty
                                // array shows the no-data text and hides both.
                                JSONArray jsonarrBidding = json.getJSONArray("biddetails");
                                if(jsonarrBidding.length()>0) {
                                    bidRecyclerView.setVisibility(RecyclerView.VISIBLE);
                                    llPaging.setVisibility(LinearLayout.VISIBLE);
                                    tvNoData.setVisibility(View.GONE);
                                    for (int i = 0; i < jsonarrBidding.length(); i++) {
                                        JSONObject bidDetailsObj = jsonarrBidding.getJSONObject(i);
                                        bidDetailsList.add(new BidDetails(bidDetailsObj.getBoolean(PARAMETER_ISACTIVE), bidDetailsObj.getBoolean(PARAMETER_ISOUTBID), bidDetailsObj.getString(PARAMETER_BIDDATE), bidDetailsObj.getString(PARAMETER_BIDTIME), bidDetailsObj.getInt(PARAMETER_LOTNO), bidDetailsObj.getDouble(PARAMETER_SECRETBID), bidDetailsObj.getDouble(PARAMETER_BIDAMOUNT)));
                                    }
                                    // Each non-empty page gets a new adapter around the same list
                                    // object.
                                    adapter = new BidListAdapter(bidDetailsList);
                                    bidRecyclerView.setAdapter(adapter);
                                }
                                else{
                                    tvNoData.setVisibility(View.VISIBLE);
                                    bidRecyclerView.setVisibility(RecyclerView.INVISIBLE);
                                    llPaging.setVisibility(LinearLayout.INVISIBLE);
                                }

                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                        } finally {
                            // Runs after success, failure or early return: the dialog is
                            // dismissed, loaded is set, and the keyboard is hidden only while
                            // attached, because hideKeyboard needs getActivity().
                            if (pd.isShowing())
                                pd.dismiss();
                            loaded = true;
                            if (isAdded())
                                hideKeyboard();
                        }

                    }
                });
                downloadMyBidding.execute();
            }
        } else {
            new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
        }

    }

    /**
     * Every branch sets loaded false before loadData so the request is not skipped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_search:
                loaded = false;
                //Reset Page No
                pageNo = 1;
                // Index 0 of the auction spinner is treated as no selection and only shows "Select
                // Auction".
                if(spAuctionList.getSelectedItemPosition() > 0) {
                    // Looks up the id through the inverse map; the spinner's items come from
                    // auctionsMap.values(), so the code is always a key of the inverse map.
                    int auctionId = auctionsMap.inverse().get(spAuctionList.getSelectedItem()); // Look up auction id of the selected code
                    int statusPosition = spBidStatus.getSelectedItemPosition();

                    biddingParams.put("ddlSearchAuctionCode", String.valueOf(auctionId));
                    // For example, picking "Highest Bids" at index 1 sends ddlStatus "2".
                    biddingParams.put("ddlStatus", String.valueOf(statusPosition + 1));
                    loadData();
                } else{
                    Toast.makeText(getActivity(), "Select Auction", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_previousPage:
                loaded =false;
                // On page 1, nothing is loaded.
                if(pageNo >1) {
                    pageNo = pageNo-1;
                    loadData();
                }
                break;
            case R.id.btn_nextPage:
                loaded =false;
                // Stops only when pageNo equals totalPage; for example, page 3 of 5 loads page 4.
                if(pageNo != totalPage) {
                    pageNo =pageNo+1;
                    loadData();
                }
                break;
            case R.id.btn_go:
                searchBiddingInfo();
                break;
        }

    }

    /**
     * Validates the typed page against 1..totalPage and loads it, or restores the current page
     * number with a toast; either way, focus and the keyboard are then released.
     */
    private void searchBiddingInfo(){
        loaded = false;

        if(!etPageNo.getText().toString().equals("")){
            int currentSearchPage = Integer.parseInt(etPageNo.getText().toString());
            // With totalPage 5, typing 3 loads page 3, while typing 7 or 0 shows "Invalid Page
            // Number" and puts back the current pageNo.
            if(currentSearchPage<=totalPage && currentSearchPage>=1) {
                pageNo = currentSearchPage;
                loadData();
            } else{
                Toast.makeText(getContext(),"Invalid Page Number",Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageNo));
            }
        }
        else{
            Toast.makeText(getContext(),"Invalid Page Number",Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageNo));
        }
        // Moving focus to the empty layout lets a later tap on the page box fire the focus
        // listener again, which clears the box and shows the keyboard.
        blankfocus.requestFocus();
        hideKeyboard();
    }

    /**
     * Uses the page box's window token, so it can run whichever view holds focus; getActivity()
     * must be non-null here.
     */
    private void hideKeyboard(){
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    /**
     * SHOW_IMPLICIT asks for the keyboard without forcing it open.
     */
    private void showKeyboard(View view){

        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

}
