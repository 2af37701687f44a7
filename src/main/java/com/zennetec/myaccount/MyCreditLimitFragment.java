/*
 * Shows a bidder's credit-limit records one page at a time, fetched as JSON from a remote
 * endpoint. onCreateView inflates the layout and creates the request map, the row list and the
 * progress dialog, and onStart then wires the listeners and starts the first load unless a page is
 * already loaded. loadData sends the stored credentials and the current pageNo, and its callback
 * rebuilds the RecyclerView adapter from the parsed records. The arrow buttons, the Go button and
 * Enter in the page field change pageNo and call loadData again, and the loaded flag records
 * whether the current page arrived.
 */
package com.zennetec.myaccount;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyCreditLimitFragment extends Fragment implements View.OnClickListener{
    /**
     * Kept as a field so the download callback can look up the pagination layout after
     * onCreateView has returned.
     */
    View view;
    ProgressDialog dialog;
    private RecyclerView creditRecyclerView;
    /**
     * Reused for every request; each loadData call overwrites the same keys rather than building a
     * new map.
     */
    HashMap<String, String> creditLimitParams;
    private RecyclerView.Adapter adapter;
    /**
     * The same list instance is handed to CreditListAdapter, so clearing it here also empties what
     * the adapter shows.
     */
    ArrayList<CreditDetails> creditDetailsList;
    ImageButton btnNextPage, btnPrevPage;
    EditText etPageNo;
    TextView tvTotalPage, tvNoDataMsg;
    /**
     * pageNo starts at 1 and is replaced by the page number the server reports; totalPage stays 0
     * until the first response is parsed.
     */
    int pageNo = 1, totalPage;
    Button btnGo;
    LinearLayout blankfocus;

    /**
     * Becomes true only after a response is parsed successfully, so onStart skips a refetch when
     * the fragment restarts with data already shown; every navigation action sets it back to
     * false.
     */
    boolean loaded = false;

    /**
     * Keys read from the JSON response, both at the top level and inside each element of the
     * records array.
     */
    final String PARAMETER_AUCTIONCODE = "auctioncode";
    final String PARAMETER_BIDDINGLIMIT = "creditlimit";
    final String PARAMETER_BIDAMOUNT = "Bidamount";
    final String PARAMETER_REMBIDLIMIT = "remainingamount";
    final String PARAMETER_CURRENTPAGE = "pageno";
    final String PARAMETER_TOTALPAGE = "totalpages";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_mycreditlimit, container, false);

        btnNextPage = (ImageButton) view.findViewById(R.id.btn_nextPage);
        btnPrevPage = (ImageButton) view.findViewById(R.id.btn_previousPage);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvTotalPage = (TextView) view.findViewById(R.id.tv_totalpage);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);
        btnGo = (Button) view.findViewById(R.id.btn_go);
        tvNoDataMsg = (TextView) view.findViewById(R.id.tv_no_data_available);
        tvNoDataMsg.setVisibility(View.GONE);

        creditRecyclerView = (RecyclerView)  view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        creditRecyclerView.setLayoutManager(linearLayoutManager);
        creditLimitParams = new HashMap<>();
        creditDetailsList = new ArrayList<>();
        // Reset because a new view starts empty, so the following onStart must fetch again even if
        // this fragment instance loaded data before.
        loaded = false;
        dialog = new ProgressDialog(getContext());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false below lets the EditText still handle the Enter key itself after
                // the search runs.
                if(event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER){
                    searchCreditLimitInfo();
                }
                return false;
            }
        });

        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // Cleared so the user can type a fresh number; searchCreditLimitInfo writes
                    // the current page back if the entry is empty or out of range.
                    etPageNo.setText("");
                    showKeyboard(etPageNo);
                }
            }
        });

        // Skipped when the page is already loaded. With no connection only the dialog appears and
        // loaded stays false, so the next onStart tries again.
        if(!loaded) {
            if (ConnectionDetector.checkConnection(getContext())) {
                loadData();
            } else {
                NoInternetDialog alertDialog = new NoInternetDialog();
                alertDialog.show(getActivity().getSupportFragmentManager(), "NO INTERNET");
            }
        }

        btnNextPage.setOnClickListener(this);
        btnPrevPage.setOnClickListener(this);
        btnGo.setOnClickListener(this);
    }

    public void loadData(){
        // Missing preference keys are sent as empty strings rather than being left out of the
        // request.
        SharedPreferences  userData = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);

        creditLimitParams.put("txtUserName", userData.getString("username", ""));
        creditLimitParams.put("txtPassword", userData.getString("password", ""));
        creditLimitParams.put("BidderId", userData.getString("bidderid", ""));
        // Uses whatever pageNo the caller set just before this call; the callback later replaces
        // it with the server's value.
        creditLimitParams.put("pageNo", String.valueOf(pageNo));
        creditLimitParams.put("maximumRows", getResources().getString(R.string.maximumRows));

        dialog.setMessage("Loading...");
        // Not cancelable, so the user cannot act until the callback dismisses the dialog in its
        // finally block.
        dialog.setCancelable(false);
        dialog.show();

        // Old rows disappear while the request runs; notifying is needed because the adapter
        // shares this list.
        creditDetailsList.clear();
        if(adapter != null)
            adapter.notifyDataSetChanged();
        tvNoDataMsg.setVisibility(View.GONE);

        DownloadJSONData downloadJSONData = new DownloadJSONData((getResources().getString(R.string.baseURL) + getResources().getString(R.string.getMyCreditLimitURL)), creditLimitParams, new Callback() {
            @Override
            public void getJSONData(String json) {
                try{
                    // If the fragment is no longer attached when the response arrives, nothing is
                    // parsed; the return still runs the finally block, so the dialog is dismissed.
                    if(!isAdded())
                        return;
                    JSONObject object = new JSONObject(json);
                    // The server's numbers win: for example, a response with pageno 3 and
                    // totalpages 5 shows "3" in the field and "/ 5" beside it.
                    pageNo = object.getInt(PARAMETER_CURRENTPAGE);
                    totalPage = object.getInt(PARAMETER_TOTALPAGE);

                    etPageNo.setText(String.valueOf(pageNo));
                    tvTotalPage.setText("/ " + totalPage);

                    // Any missing key or wrong type here or in the loop throws a JSON exception,
                    // which the catch below turns into a short toast while loaded stays false.
                    JSONArray dataArray = object.getJSONArray("creditlimitdetails");

                    if(dataArray.length() > 0){
                        for(int i = 0; i < dataArray.length(); i++){
                            JSONObject creditObj = dataArray.getJSONObject(i);

                            creditDetailsList.add(new CreditDetails(creditObj.getString(PARAMETER_AUCTIONCODE), creditObj.getInt(PARAMETER_BIDDINGLIMIT), creditObj.getInt(PARAMETER_BIDAMOUNT), creditObj.getInt(PARAMETER_REMBIDLIMIT)));
                        }

                        // A new adapter is created for each successful page instead of notifying
                        // the old one.
                        adapter = new CreditListAdapter(creditDetailsList);
                        creditRecyclerView.setAdapter(adapter);
                    }
                    else{
                        tvNoDataMsg.setVisibility(View.VISIBLE);
                        // An empty page hides the pagination row and shows the no-data message in
                        // place of the list.
                        RelativeLayout pagination_layout = (RelativeLayout) view.findViewById(R.id.relativeLayout);
                        pagination_layout.setVisibility(View.GONE);
                    }
                    loaded = true;
                }catch(Exception e){
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                }
                finally {
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            }
        });
        downloadJSONData.execute();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_nextPage:
                loaded = false;
                // Next is ignored on the last page: with pageNo 5 and totalPage 5 nothing is
                // loaded, although loaded has already been cleared.
                if(pageNo != totalPage) {
                    pageNo++;
                    loadData();
                }
                break;

            case R.id.btn_previousPage:
                loaded = false;
                // Previous is ignored on page 1, so pageNo never drops below 1 through this
                // button.
                if(pageNo > 1) {
                    pageNo--;
                    loadData();
                }
                break;
            case R.id.btn_go:
                searchCreditLimitInfo();
                break;
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);

    }

    private void showKeyboard(View view){
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    private void searchCreditLimitInfo(){
        loaded = false;
        // Accepts only a number from 1 to totalPage: with totalPage 4, entering 7 shows the toast
        // and puts the current page back in the field without a request.
        if (!etPageNo.getText().toString().equals("")) {
            int temp = Integer.parseInt(etPageNo.getText().toString());
            if (temp <= totalPage && temp >= 1) {
                pageNo = temp;
                loadData();
            } else {
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageNo));
            }
        } else {
            Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageNo));
        }
        // Moving focus to the blank view takes it off the page field, so the next tap on the field
        // triggers its clear-and-show-keyboard handler again.
        blankfocus.requestFocus();
        hideKeyboard();
    }


    /**
     * Binds each CreditDetails entry to one card, showing the auction code and the three amounts.
     */
    class CreditListAdapter extends RecyclerView.Adapter<CreditListAdapter.ObjectHolder>{
        private ArrayList<CreditDetails> creditDetailsList;

        public CreditListAdapter(ArrayList<CreditDetails> creditDetailsList) {
            this.creditDetailsList = creditDetailsList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_creditlimit, parent, false);
            // Below Lollipop the card's elevation and maximum elevation are set to zero; the cast
            // relies on the item layout's root being a CardView.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CardView cardView = (CardView) view;
                cardView.setCardElevation(0);
                cardView.setMaxCardElevation(0);
            }
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {
            CreditDetails creditDetails = creditDetailsList.get(position);

            holder.tvAucCode.setText(creditDetails.getAuctionCode());
            // The integer amounts are shown as plain decimal strings, with no grouping or currency
            // formatting.
            holder.tvBiddingLimit.setText(String.valueOf(creditDetails.getBiddingLimit()));
            holder.tvBidAmt.setText(String.valueOf(creditDetails.getBidAmt()));
            holder.tvRemBidLimit.setText(String.valueOf(creditDetails.getRemBidLimit()));
        }

        @Override
        public int getItemCount() {
            return creditDetailsList.size();
        }

        class ObjectHolder extends RecyclerView.ViewHolder{
            /**
             * Looked up once per holder so binding a recycled card only sets text.
             */
            TextView tvAucCode,
                     tvBiddingLimit,
                     tvBidAmt,
                     tvRemBidLimit;

            public ObjectHolder(View itemView) {
                super(itemView);
                tvAucCode = (TextView) itemView.findViewById(R.id.tv_credit_auctionno);
                tvBiddingLimit = (TextView) itemView.findViewById(R.id.tv_credit_allocatelimit);
                tvBidAmt = (TextView) itemView.findViewById(R.id.tv_credit_bidamt);
                tvRemBidLimit = (TextView) itemView.findViewById(R.id.tv_credit_remainlimit);
            }
        }
    }

    /**
     * One row of the credit-limit list, filled from a JSON object in the callback and read only
     * through the getters when the adapter binds a card.
     */
    class CreditDetails{
        String auctionCode;
        int biddingLimit;
        int bidAmt;
        int remBidLimit;

        public CreditDetails(String auctionCode, int biddingLimit, int bidAmt, int remBidLimit) {
            this.auctionCode = auctionCode;
            this.biddingLimit = biddingLimit;
            this.bidAmt = bidAmt;
            this.remBidLimit = remBidLimit;
        }

        public String getAuctionCode() {
            return auctionCode;
        }

        public int getBiddingLimit() {
            return biddingLimit;
        }

        public int getBidAmt() {
            return bidAmt;
        }

        public int getRemBidLimit() {
            return remBidLimit;
        }
    }



}
