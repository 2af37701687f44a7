/*
 * Lets the user pick an auction from a spinner and page through its errata fetched from the
 * server. onStart wires the listeners, fetches the auction list once into the BiMap auctionList
 * (id to code) and copies stored credentials into errataDetailsParams. The search button, next,
 * previous and the page field each clear loadedErrata, set pageNo and call loadErrataList. That
 * method adds the page, row count and selected auction id to the shared params and posts them.
 * getErrataList takes the page number and page count from the reply, rebuilds the list and sets
 * loadedErrata again, and loaded plays the same role for the spinner fetch.
 */
package com.zennetec;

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
import android.util.Log;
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

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrataFragment extends Fragment implements View.OnClickListener{

    /**
     * JSON keys: auctionid and auctioncode are read from the auction list reply, and the rest from
     * the errata reply.
     */
    final String PARAMETER_LOTNO = "lotno";
    final String PARAMETER_AUCTIONCODE = "auctioncode";
    final String PARAMETER_ROWINDEX = "rowindex";
    final String PARAMETER_ERRATATEXT = "erratatext";
    final String PARAMETER_AUCTIONID = "auctionid";
    final String PARAMETER_TOTALPAGES = "totalpages";
    final String PARAMETER_PAGENO = "pageno";


    Spinner spAuctions;
    ArrayAdapter<String> auctionListAdapter;
    LinearLayout llPagingLayout;
    EditText etPageNo;
    TextView tvTotalPage,tvNoData;
    ImageButton btnNext,btnPrev;
    Button btnSearch,btnGo;
    View view;
    LinearLayout blankfocus;
    /**
     * loaded is set after the first auction reply is handled, even a failed one, so later starts
     * skip the fetch. loadedErrata is set after each errata reply, and every user action clears it
     * before asking for a page.
     */
    boolean loaded = false;
    boolean loadedErrata = false;
    /**
     * Current page, starting at 1 and replaced by the server's "pageno". totalPage is 0 until the
     * first errata reply, so until then searchErrata rejects every typed page.
     */
    int pageNo = 1;
    int totalPage;
    /**
     * auctionParam only carries type=all. errataDetailsParams holds the credentials plus the
     * paging keys, which are overwritten for each request.
     */
    HashMap<String,String> auctionParam,errataDetailsParams;
    /**
     * A BiMap so the selected code can be turned back into its auction id; it needs every code to
     * be unique.
     */
    BiMap<Integer,String> auctionList;
    ProgressDialog progressDialog;
    ArrayList<ErrataDetails> errataList;
    private RecyclerView errataRecyclerView;
    private RecyclerView.Adapter errataListAdapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_errata,container,false);
        spAuctions = (Spinner) view.findViewById(R.id.sp_errata_search);
        btnSearch = (Button) view.findViewById(R.id.btn_errata_search);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvTotalPage = (TextView) view.findViewById(R.id.tv_totalpage);
        llPagingLayout = (LinearLayout) view.findViewById(R.id.paging_layout);
        btnNext = (ImageButton) view.findViewById(R.id.btn_nextPage);
        btnPrev = (ImageButton) view.findViewById(R.id.btn_previousPage);
        tvNoData = (TextView) view.findViewById(R.id.tv_no_data_available);
        btnGo = (Button) view.findViewById(R.id.btn_search);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);
        progressDialog = new ProgressDialog(getContext());
        auctionParam = new HashMap<>();
        errataDetailsParams = new HashMap<>();
        tvNoData.setVisibility(View.GONE);
        auctionList = HashBiMap.create();
        errataList = new ArrayList<>();
        errataRecyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        errataRecyclerView.setLayoutManager(linearLayoutManager);
        // Hidden until a page with rows arrives; INVISIBLE keeps the space in the layout.
        llPagingLayout.setVisibility(View.INVISIBLE);
        errataRecyclerView.setVisibility(View.INVISIBLE);


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d("ERRATA","ON START");
        // Listeners are set again on every start; each setter replaces the previous listener, so
        // they do not stack up.
        btnPrev.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnGo.setOnClickListener(this);
        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Acting only on the key-down of Enter makes one press search once, not twice.
                // Returning false still lets the EditText handle the key.
                if((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)){
                    searchErrata();
                }
                return false;
            }
        });
        // Called on every start, but loadSpinner returns at once after the first reply has set
        // loaded.
        loadSpinner();

        SharedPreferences pref = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),Context.MODE_PRIVATE);
        // Read again on each start; a missing preference is sent as an empty string.
        errataDetailsParams.put("txtUserName",pref.getString("username",""));
        errataDetailsParams.put("txtPassword",pref.getString("password",""));
        errataDetailsParams.put("BidderId",pref.getString("bidderid",""));

        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Gaining focus clears the field for a new number. showKeyboard runs on both gain
                // and loss of focus.
                if(b)
                    etPageNo.setText("");
                showKeyboard(etPageNo);
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadedErrata = false;
                // Position 0 is treated as no auction chosen, whichever code happens to be first
                // in the spinner.
                int position =spAuctions.getSelectedItemPosition();
                Log.d("Position",String.valueOf(position));
                errataList.clear();
                if(position != 0){
                    // A new search always starts from page 1.
                    pageNo = 1;
                    loadErrataList();
                } else {
                    llPagingLayout.setVisibility(View.INVISIBLE);
                    errataRecyclerView.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(),"Select Auction",Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Shows the dialog and posts auctionParam once. With no connection only NoInternetDialog
     * appears, and loaded stays false so the next start retries.
     */
    public void loadSpinner(){
        if(!loaded){
            if(ConnectionDetector.checkConnection(getContext())){
                auctionParam.put("type","all");
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getAuctionsURL), auctionParam, new Callback() {
                    @Override
                    public void getJSONData(String jsonData) {
                        getAucSpinnerData(jsonData);
                    }
                }).execute();
            } else{
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "No Internet");
            }
        }
    }
    public void loadErrataList(){
        errataList.clear();
        // pageNo, maximumRows and auctionId are overwritten on every call, so no value from an
        // earlier search is carried over.
        errataDetailsParams.put("pageNo", String.valueOf(pageNo));
        errataDetailsParams.put("maximumRows", getResources().getString(R.string.maximumRows));
        // The inverse map turns the selected code back into its id. The selected item must be a
        // code held in auctionList, since the result is unboxed to int.
        int key = auctionList.inverse().get(spAuctions.getSelectedItem());
        errataDetailsParams.put("auctionId", String.valueOf(key));
        // The guard comes after the list is cleared and the params are set, so a call while
        // loadedErrata is true empties the list but sends nothing.
        if(!loadedErrata){
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getErrataDetailsURL), errataDetailsParams, new Callback() {
                @Override
                public void getJSONData(String jsonData) {
                    getErrataList(jsonData);
                }
            }).execute();
        }

    }

    public void getAucSpinnerData(String json){
        try{
            JSONObject jsonObject = new JSONObject(json);
            JSONArray auctionDetails = jsonObject.getJSONArray("auctiondetails");
            if(auctionDetails.length() > 0){
                for(int i=0;i<auctionDetails.length();i++){
                    JSONObject obj = auctionDetails.getJSONObject(i);
                    // put on the BiMap throws if two auctions share a code; the catch below then
                    // stops the loop, the spinner is never given an adapter, and a toast tells so.
                    auctionList.put(obj.getInt(PARAMETER_AUCTIONID),obj.getString(PARAMETER_AUCTIONCODE));
                }
                ArrayList<String> auctionCodes = new ArrayList<>(auctionList.values());
                auctionListAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item,auctionCodes);
                spAuctions.setAdapter(auctionListAdapter);
            }

        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getContext(),"Could not load, please try again",Toast.LENGTH_SHORT).show();
        }
        finally {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            // In finally, so even a failed parse marks the spinner as loaded and later starts do
            // not fetch it again.
            loaded = true;
        }
    }

    public void getErrataList(String json){
        Log.d("JSON",json);
        try{
            JSONObject jsonData = new JSONObject(json);
            // The reply's numbers replace the local ones. Asking for page 3 with a reply of pageno
            // 3 and totalpages 5 shows "3" in the field and "/ 5" beside it.
            pageNo = jsonData.getInt(PARAMETER_PAGENO);
            totalPage = jsonData.getInt(PARAMETER_TOTALPAGES);
            etPageNo.setText(String.valueOf(pageNo));
            tvTotalPage.setText("/ "+totalPage);
            JSONArray errataArray = jsonData.getJSONArray("erratadetails");
            // A page with no rows shows the no-data text and hides the paging bar, so only a new
            // search can load another page.
            if(errataArray.length() > 0){
                llPagingLayout.setVisibility(View.VISIBLE);
                errataRecyclerView.setVisibility(View.VISIBLE);
                tvNoData.setVisibility(View.GONE);
                for(int i=0;i<errataArray.length();i++){
                    JSONObject errata = errataArray.getJSONObject(i);
                    ErrataDetails errataDetails = new ErrataDetails(errata.getInt(PARAMETER_LOTNO),errata.getInt(PARAMETER_ROWINDEX),errata.getString(PARAMETER_ERRATATEXT),errata.getString(PARAMETER_AUCTIONCODE));
                    errataList.add(errataDetails);
                }
                // The new adapter wraps errataList, which loadErrataList cleared before sending,
                // so rows from the earlier page are not kept.
                errataListAdapter = new ErrataListAdapter(errataList);
                errataRecyclerView.setAdapter(errataListAdapter);
            } else {
                tvNoData.setVisibility(View.VISIBLE);
                llPagingLayout.setVisibility(View.INVISIBLE);
                errataRecyclerView.setVisibility(View.INVISIBLE);
            }

        } catch (Exception e){
            // Failures are only logged, with no toast; the finally block still sets loadedErrata
            // and closes the dialog.
            e.printStackTrace();
        }
        finally {
            if(progressDialog.isShowing())
                progressDialog.dismiss();
            loadedErrata=true;
            // Hides the keyboard after every reply, whether the parse succeeded or not.
            hideKeyboard();
        }

    }

    class ErrataDetails{
        int lotNo;
        int rowIndex;
        String errataText;
        String auctionCode;

        public ErrataDetails(int lotNo, int rowIndex, String errataText, String auctionCode) {
            this.lotNo = lotNo;
            this.rowIndex = rowIndex;
            this.errataText = errataText;
            this.auctionCode = auctionCode;
        }

        public int getLotNo() {
            return lotNo;
        }

        public void setLotNo(int lotNo) {
            this.lotNo = lotNo;
        }

        public int getRowIndex() {
            return rowIndex;
        }

        public void setRowIndex(int rowIndex) {
            this.rowIndex = rowIndex;
        }

        public String getErrataText() {
            return errataText;
        }

        public void setErrataText(String errataText) {
            this.errataText = errataText;
        }

        public String getAuctionCode() {
            return auctionCode;
        }

        public void setAuctionCode(String auctionCode) {
            this.auctionCode = auctionCode;
        }
    }

    class ErrataListAdapter extends RecyclerView.Adapter<ErrataListAdapter.ObjectHolder>{
        private ArrayList<ErrataDetails> errataList;

        public ErrataListAdapter(ArrayList<ErrataDetails> errataList) {
            this.errataList = errataList;
        }
        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_errata,parent,false);
            // Below Lollipop the card gets zero elevation and zero max elevation, so no shadow is
            // drawn; the cast needs the row layout's root to be a CardView.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                ((CardView) view).setCardElevation(0);
                ((CardView) view).setMaxCardElevation(0);
            }
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {
            final ErrataDetails errataDetails = errataList.get(position);
            // Only the lot number and errata text are shown; rowIndex and auctionCode are kept but
            // not displayed.
            holder.tvLotNo.setText(String.valueOf(errataDetails.getLotNo()));
            holder.tvErrataText.setText(errataDetails.getErrataText());
        }

        @Override
        public int getItemCount() {
            return errataList.size();
        }

        public class ObjectHolder extends RecyclerView.ViewHolder{
            TextView tvLotNo,tvErrataText;
            public ObjectHolder(View itemView) {
                super(itemView);
                tvErrataText = (TextView) itemView.findViewById(R.id.tv_erratatext);
                tvLotNo = (TextView) itemView.findViewById(R.id.tv_lotNo);
            }
        }
    }

    /*Previous and Next Page*/
    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_nextPage:
                // Cleared before the bounds check, so it is cleared even when the click does not
                // move to another page.
                loadedErrata=false;
                // Next stops at the last page: with 5 pages, page 4 goes to 5 and page 5 does
                // nothing.
                if(pageNo !=totalPage){
                    pageNo = pageNo+1;
                    loadErrataList();
                    // Takes focus off the page field, so tapping it again counts as a new focus
                    // gain and clears it for typing.
                    blankfocus.requestFocus();
                }
                break;
            case R.id.btn_previousPage:
                loadedErrata=false;
                // Previous stops at page 1 and does nothing there.
                if(pageNo > 1){
                    pageNo = pageNo-1;
                    loadErrataList();
                    blankfocus.requestFocus();
                }
                break;
            case R.id.btn_search :
                searchErrata();
                break;
        }
    }

    /**
     * Accepts only values from 1 to totalPage; input too big for an int is an invalid page too.
     */
    private void searchErrata() {
        loadedErrata=false;
        // An empty field shows the toast and puts the current page number back into it.
        if(!etPageNo.getText().toString().equals("")){
            int enteredPageNo;
            try {
                enteredPageNo = Integer.parseInt(etPageNo.getText().toString());
            } catch (NumberFormatException e) {
                enteredPageNo = 0;
            }
            // With totalPage 5, "3" loads page 3, while "0", "6" or text that fails to parse shows
            // the toast and leaves pageNo unchanged.
            if(enteredPageNo<= totalPage && enteredPageNo >= 1){
                pageNo = enteredPageNo;
                loadErrataList();
            } else {
                Toast.makeText(getContext(),"Invalid Page Number",Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getContext(),"Invalid Page Number",Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageNo));
        }
        // Runs on every path, so focus leaves the page field and the keyboard closes whether or
        // not a page was loaded.
        blankfocus.requestFocus();
        hideKeyboard();
    }
    /*Hide Keyboard*/
    private void hideKeyboard() {
        // Uses the page field's window token, so the keyboard is hidden for this fragment's window
        // even when another view has focus.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }
    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
