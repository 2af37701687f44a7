/*
 * Shows the signed-in bidder's invoices for one auction, a page at a time, and starts a download
 * service for a chosen invoice. onStart reads the stored credentials into the request map and
 * calls loadData, which fills the auction spinner. The search button, the page buttons, the Go
 * button and Enter in the page field all set pageno and call loadInvoiceList. That method posts
 * the shared request map and rebuilds the list from the reply. A row's download button fills
 * downloadParams and calls askPermission, which starts the service at once or after
 * onRequestPermissionsResult reports the storage grant.
 */
package com.zennetec.myaccount;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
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

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadDocumentManager;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fields are shared between the lifecycle methods, the click handlers and the asynchronous
 * callbacks, so each request reads whatever page and auction values were last written here.
 */
public class MyInvoiceFragment extends Fragment implements View.OnClickListener
{
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    /**
     * loaded stays false until the auction list parses, so a later onStart retries it;
     * loadedInvoice gates loadInvoiceList and is set true once a reply has been handled.
     */
    boolean loaded = false, loadedInvoice = false;
    ProgressDialog pd;
    View view;
    /**
     * pageno is 1-based; totalpages stays 0 until the first invoice reply sets it, and both are
     * overwritten from every reply.
     */
    int pageno = 1, totalpages;
    ArrayList<MyInvoice> myInvoiceList;
    TextView tvNoData;
    /**
     * The maps are created once and reused: myInvoiceParams keeps the credentials put in onStart
     * while its page and auction keys are replaced on each request, and downloadParams holds only
     * the last row clicked.
     */
    HashMap<String, String> myInvoiceParams, auctionListParam, downloadParams;
    EditText etPageNo;
    ImageButton btnNextPage, btnPrevPage;
    Button btnSearch, btnGo;
    ArrayAdapter<String> auctionListAdapter;
    Spinner spAuctionList;
    /**
     * Maps auction id to auction code in both directions: the spinner shows the codes, and the
     * inverse view turns the chosen code back into the id sent to the server.
     */
    BiMap<Integer, String> auctionMap;
    TextView tvTotalPages;
    /**
     * blankfocus exists to take focus away from the page field once a page number has been
     * handled.
     */
    LinearLayout llPagingLayout, blankfocus;
    final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Key names read from the invoice reply and from each entry of its invoicedetails array.
     */
    final String PARAMETER_PAGENO = "pageno", PARAMETER_TOTALPAGES = "totalpages", PARAMETER_INVOICENO = "invoiceno", PARAMETER_AMOUNT = "totalpayable", PARAMETER_DATE = "invoicedate"
        , PARAMETER_AUCTIONID = "auctionid", PARAMETER_AUCTIONCODE = "auctioncode", PARAMETER_INVOICEID = "bidderinvoiceid";
    /**
     * Assigned only in onStart's connected branch, and the download click handler reads it later.
     */
    SharedPreferences sp;
    String downloadUrl;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // Only builds views and empty state here; listeners are attached in onStart and data is
        // fetched from there.
        view = inflater.inflate(R.layout.fragment_myinvoice, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

        recyclerView.setLayoutManager(layoutManager);


        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvTotalPages = (TextView) view.findViewById(R.id.tv_totalpage);

        btnNextPage = (ImageButton) view.findViewById(R.id.btn_nextPage);
        btnPrevPage = (ImageButton) view.findViewById(R.id.btn_previousPage);
        btnSearch = (Button) view.findViewById(R.id.btn_invoice_search);
        btnGo = (Button) view.findViewById(R.id.btn_go);

        auctionMap = HashBiMap.create();
        spAuctionList = (Spinner) view.findViewById(R.id.sp_invoice_search);

        llPagingLayout = (LinearLayout) view.findViewById(R.id.paging_layout);

        tvNoData = (TextView) view.findViewById(R.id.tv_no_data_available);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);

        // The invoice download address is the base URL resource followed by the download path
        // resource.
        downloadUrl = getResources().getString(R.string.baseURL) + getResources().getString(R.string.downloadInvoiceURL);


        tvNoData.setVisibility(View.GONE);
        pd = new ProgressDialog(getContext());
        myInvoiceParams = new HashMap<>();
        auctionListParam = new HashMap<>();
        downloadParams = new HashMap<>();
        myInvoiceList = new ArrayList<>();
        loaded = false;

        // INVISIBLE keeps the layout space but also stops the paging buttons receiving clicks
        // until an invoice page has loaded.
        llPagingLayout.setVisibility(View.INVISIBLE);
        recyclerView.setVisibility(View.INVISIBLE);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Listeners are set on every onStart, each call replacing the previous ones.
        btnPrevPage.setOnClickListener(this);
        btnNextPage.setOnClickListener(this);
        btnSearch.setOnClickListener(this);
        btnGo.setOnClickListener(this);
        etPageNo.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
            {
                // Acting only on ACTION_DOWN makes one Enter press run one search, not a second on
                // key up; returning false lets the field handle the key as usual.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                {
                    if (keyCode == KeyEvent.KEYCODE_ENTER)
                    {
                        searchInvoice();
                    }
                }
                return false;
            }
        });
        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus)
            {
                // Gaining focus clears the field for a fresh number; searchInvoice writes pageno
                // back when input is rejected and moves focus away again.
                if(hasFocus)
                {
                    etPageNo.setText("");
                    showKeyboard(etPageNo);
                }
            }
        });

        // Once the auctions have loaded, coming back to this fragment does not fetch them again.
        if(!loaded)
        {
            if (ConnectionDetector.checkConnection(getContext()))
            {
                sp = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
                myInvoiceParams.put("txtUserName", sp.getString("username", ""));
                myInvoiceParams.put("txtPassword", sp.getString("password", ""));
                myInvoiceParams.put("BidderId", sp.getString("bidderid", ""));
                myInvoiceParams.put("maximumRows", getResources().getString(R.string.maximumRows));
                loadData();
            }
            else
                new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "NO INTERNET");
        }
    }

    /**
     * Fetches only the auction list; invoices are not requested until the user searches.
     */
    public void loadData()
    {
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();

        // pageNo is written into the invoice map here although this request posts
        // auctionListParam.
        myInvoiceParams.put("pageNo", String.valueOf(pageno));

        myInvoiceList.clear();

        auctionListParam.put("type", "all");

        DownloadJSONData downloadJSONData = new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getAuctionsURL), auctionListParam, new Callback() {
            @Override
            public void getJSONData(String jsonData) {
                try {
                    // A return inside try still runs the finally block, so the progress dialog is
                    // dismissed even when the fragment is detached.
                    if (!isAdded())
                        return;
                    JSONObject jsonObject = new JSONObject(jsonData);
                    JSONArray jsonArray = jsonObject.getJSONArray("auctiondetails");

                    if (jsonArray.length() > 0) {
                        tvNoData.setVisibility(View.GONE);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            jsonObject = jsonArray.getJSONObject(i);
                            // A Guava BiMap rejects a code already bound to another id by
                            // throwing, which lands in the catch and leaves loaded false.
                            auctionMap.put(jsonObject.getInt("auctionid"), jsonObject.getString("auctioncode"));
                        }

                        // Spinner entries follow the map's iteration order, and each position maps
                        // to a code.
                        List<String> auctionList = new ArrayList<>(auctionMap.values());

                        auctionListAdapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, auctionList);
                        spAuctionList.setAdapter(auctionListAdapter);

                    }
                    // Reached only when the reply parsed, including an empty auction array, which
                    // leaves the spinner unchanged.
                    loaded = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                } finally {
                    if (pd.isShowing()) {
                            pd.dismiss();
                    }
                }
            }
        });
        downloadJSONData.execute();
    }

    @Override
    public void onClick(View view)
    {
        switch(view.getId())
        {
            // Stops at the last page: with pageno 3 and totalpages 3 no request is sent.
            case R.id.btn_nextPage:
                loadedInvoice = false;
                if(pageno != totalpages)
                {
                    pageno = pageno + 1;
                    loadInvoiceList();
                }
                break;
            // Stops at page 1; earlier pages are not requested.
            case R.id.btn_previousPage:
                loadedInvoice = false;
                if(pageno > 1)
                {
                    pageno = pageno - 1;
                    loadInvoiceList();
                }
                break;
            case R.id.btn_invoice_search:
                loadedInvoice = false;
                pageno = 1;
                // Position 0 counts as no choice: the list is hidden and a prompt is shown instead
                // of a request.
                int ddlSelectedItem = spAuctionList.getSelectedItemPosition();
                myInvoiceList.clear();
                if(ddlSelectedItem > 0)
                {
                    loadInvoiceList();
                }
                else
                {
                    llPagingLayout.setVisibility(View.INVISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), "Select Auction first", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_go:
                searchInvoice();
                break;
        }
    }

    /**
     * Takes the typed page number, accepts it only within 1..totalpages and loads that page. With
     * totalpages 5, typing 7 shows a toast and puts the current pageno back.
     */
    private void searchInvoice()
    {
        loadedInvoice = false;
        if(!etPageNo.getText().toString().equals(""))
        {
            int currentPage = Integer.parseInt(etPageNo.getText().toString());
            if (currentPage <= totalpages && currentPage >= 1)
            {
                pageno = currentPage;
                loadInvoiceList();
            }
            else
            {
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageno));
            }
        }
        else
        {
            Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageno));
        }
        // Moving focus to the blank layout and hiding the keyboard ends editing, so the next tap
        // on the field fires the focus listener again.
        blankfocus.requestFocus();
        hideKeyboard();
    }

    public void loadInvoiceList()
    {
        // The selected spinner item is an auction code; the inverse map gives back its id, which
        // is unboxed into an int.
        int selectedAuctionId = auctionMap.inverse().get(spAuctionList.getSelectedItem());

        // Clearing the shared list and notifying the old adapter removes the previous page's rows
        // while the new one loads.
        myInvoiceList.clear();
        if(adapter != null)
            adapter.notifyDataSetChanged();
        myInvoiceParams.put("pageNo", String.valueOf(pageno));
        myInvoiceParams.put("maximumRows", getResources().getString(R.string.maximumRows));
        myInvoiceParams.put("ddlSearchAuctionCode", String.valueOf(selectedAuctionId));

        if(ConnectionDetector.checkConnection(getContext()))
        {
            // Every caller sets loadedInvoice to false first, so each user action sends one
            // request.
            if(!loadedInvoice)
            {
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();

                DownloadJSONData downloadJSONData = new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getInvoiceURL), myInvoiceParams, new Callback() {
                    @Override
                    public void getJSONData(String jsonData) {
                        try {
                            if (!isAdded())
                                return;
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // The server's page values replace local ones, so the page field and
                            // the "/ total" label show what was actually returned.
                            pageno = jsonObject.getInt(PARAMETER_PAGENO);
                            totalpages = jsonObject.getInt(PARAMETER_TOTALPAGES);

                            etPageNo.setText(String.valueOf(pageno));
                            tvTotalPages.setText("/ " + String.valueOf(totalpages));

                            JSONArray jsonArray = jsonObject.getJSONArray("invoicedetails");

                            // An empty page shows the no-data text and hides the paging bar, so
                            // Next and Previous cannot be pressed until a later search returns
                            // rows.
                            if (jsonArray.length() > 0)
                            {
                                tvNoData.setVisibility(View.GONE);
                                llPagingLayout.setVisibility(View.VISIBLE);
                                recyclerView.setVisibility(View.VISIBLE);
                                for (int i = 0; i < jsonArray.length(); i++)
                                {
                                    jsonObject = jsonArray.getJSONObject(i);
                                    myInvoiceList.add(new MyInvoice(jsonObject.getInt(PARAMETER_INVOICEID), jsonObject.getString(PARAMETER_INVOICENO), jsonObject.getInt(PARAMETER_AMOUNT), jsonObject.getString(PARAMETER_DATE)));
                                }

                                // A new adapter is built over the same list object on every reply.
                                adapter = new MyInvoiceAdapter(myInvoiceList);
                                recyclerView.setAdapter(adapter);
                            }
                            else
                            {
                                tvNoData.setVisibility(View.VISIBLE);
                                llPagingLayout.setVisibility(View.INVISIBLE);
                                recyclerView.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                        } finally {
                            if (pd.isShowing())
                            {
                                    pd.dismiss();
                            }
                            // Set even when parsing fails, after the dialog has been dismissed.
                            loadedInvoice = true;
                        }
                    }
                });
                downloadJSONData.execute();
            }
        }
        else
        {
            NoInternetDialog noInternetDialog = new NoInternetDialog();
            noInternetDialog.show(getActivity().getSupportFragmentManager(), "No Internet");
        }
    }

    /**
     * Hides the soft keyboard using the page field's window token.
     */
    private void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    /**
     * Starts the download service right away when storage write access is held; otherwise asks for
     * it, and the answer arrives in onRequestPermissionsResult under
     * REQUEST_WRITE_EXTERNAL_STORAGE.
     */
    public void askPermission()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED)
        {
            Log.d("PERMISSION", "DOWNLOADING DOC");
            Intent downloadIntent = new Intent(getContext(), DownloadDocumentManager.class);
            downloadIntent.putExtra("url", downloadUrl);
            // downloadParams must already hold the clicked row's invoice id and credentials; the
            // row's click handler fills it just before calling here.
            downloadIntent.putExtra("parameters", downloadParams);
            downloadIntent.putExtra("filename", "");

            Toast.makeText(getContext(), "Downloading File...", Toast.LENGTH_SHORT).show();

            getContext().startService(downloadIntent);
        }
        else
        {
            Log.d("PERMISSION", "REQUEST PERMISSION");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }


    /**
     * Repeats askPermission's download after a grant, using downloadParams as left by the last row
     * clicked.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_WRITE_EXTERNAL_STORAGE:
                // Android passes an empty result array when the request is interrupted, so the
                // length check treats that as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");
                    Intent downloadIntent = new Intent(getContext(), DownloadDocumentManager.class);
                    downloadIntent.putExtra("url", downloadUrl);
                    downloadIntent.putExtra("parameters", downloadParams);
                    downloadIntent.putExtra("filename", "");
                    Toast.makeText(getContext(), "Downloading File...", Toast.LENGTH_SHORT).show();
                    getContext().startService(downloadIntent);
                }
                else
                {
                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
                break;
        }
    }

    /**
     * Binds the invoice list to cards; it holds the fragment's own list object, so clearing that
     * list empties the adapter too.
     */
    class MyInvoiceAdapter extends RecyclerView.Adapter<MyInvoiceAdapter.ObjectHolder>
    {
        private ArrayList<MyInvoice> myInvoiceList;

        public MyInvoiceAdapter(ArrayList<MyInvoice> myInvoiceList)
        {
            this.myInvoiceList = myInvoiceList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_myinvoice, parent, false);
            // Below Lollipop both card elevations are set to zero; the cast assumes the card
            // layout's root is a CardView.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CardView cardView = (CardView) view;
                cardView.setCardElevation(0);
                cardView.setMaxCardElevation(0);
            }
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position)
        {
            final MyInvoice myInvoice = myInvoiceList.get(position);
            holder.tvInvoiceNo.setText(myInvoice.getInvoiceNo());
            holder.tvInvoiceDate.setText(myInvoice.getInvoiceDate());
            holder.tvAmount.setText(String.valueOf(myInvoice.getAmount()));

            // A new listener is set on each bind and captures that row's invoice, so a recycled
            // card downloads the invoice it currently shows.
            holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The username key here is spelled txtUsername, unlike the txtUserName key in
                    // the invoice list request.
                    downloadParams.put("txtUsername", sp.getString("username", ""));
                    downloadParams.put("txtPassword", sp.getString("password", ""));
                    downloadParams.put("bidderId", sp.getString("bidderid", ""));
                    downloadParams.put("invoiceId", String.valueOf(myInvoice.getInvoiceId()));

                    // When the download path resource is blank the row reports the invoice as
                    // unavailable and nothing is requested.
                    if (!getResources().getString(R.string.downloadInvoiceURL).equals(""))
                    {
                        // Checks connectivity first; only then is the storage permission checked
                        // or requested.
                        if (ConnectionDetector.checkConnection(getActivity()))
                            askPermission();
                        else
                            new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                    } else {
                        Toast.makeText(getContext(), "Invoice is not available!", Toast.LENGTH_SHORT).show();
                    }

                }
            });

        }

        @Override
        public int getItemCount() {
            return myInvoiceList.size();
        }

        /**
         * Looks up the card's views once, when the holder is created.
         */
        protected class ObjectHolder extends RecyclerView.ViewHolder {

            TextView tvInvoiceNo, tvInvoiceDate, tvAmount;
            ImageButton ibDownload;

            public ObjectHolder(View itemView) {
                super(itemView);

                tvInvoiceNo = (TextView) itemView.findViewById(R.id.tv_invoiceno);
                tvInvoiceDate = (TextView) itemView.findViewById(R.id.tv_invoicedate);
                tvAmount = (TextView) itemView.findViewById(R.id.tv_amount);
                ibDownload = (ImageButton) itemView.findViewById(R.id.btn_invoice_download);
            }
        }
    }

    /**
     * Holds one row of the invoice reply; the fields are set only in the constructor.
     */
    class MyInvoice
    {
        String invoiceNo, invoiceDate;
        /**
         * amount is an int, filled by getInt, so a JSON number with a fractional part is not kept
         * whole.
         */
        int amount, invoiceId;

        public MyInvoice(int invoiceId, String invoiceNo, int amount, String invoiceDate)
        {
            this.invoiceId = invoiceId;
            this.invoiceNo = invoiceNo;
            this.amount = amount;
            this.invoiceDate = invoiceDate;
        }

        public String getInvoiceNo() {
            return invoiceNo;
        }

        public int getAmount() {
            return amount;
        }

        public String getInvoiceDate() {
            return invoiceDate;
        }

        public int getInvoiceId() {
            return invoiceId;
        }
    }
    /**
     * SHOW_IMPLICIT asks for the keyboard as for a focus change rather than an explicit user
     * request.
     */
    private void showKeyboard(View v){
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);

    }

}
