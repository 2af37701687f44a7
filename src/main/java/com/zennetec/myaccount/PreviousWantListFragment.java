/*
 * Shows a paged list of earlier want-list entries fetched from a server. onCreateView finds the
 * views and starts with an empty request map, an empty row list and loaded cleared. onStart wires
 * the paging controls and, unless a page is already loaded, fills the request map from shared
 * preferences and calls loadData. loadData posts the map with the current page number through
 * DownloadJSONData, and its callback reads the page number, total pages and rows and puts a new
 * adapter over the shared row list. The Previous, Next and Go buttons and the Enter key change
 * pageno and load again.
 */
package com.zennetec.myaccount;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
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

public class PreviousWantListFragment extends Fragment implements View.OnClickListener {

    private RecyclerView recyclerView;
    View view;
    private RecyclerView.Adapter adapter;
    ProgressDialog pd;
    /**
     * Set only by a callback that read the reply; while true, onStart does not fetch again.
     */
    boolean loaded = false;
    /**
     * pageno starts at 1 and totalpages stays 0 until the first reply is read.
     */
    int totalpages, pageno = 1;
    EditText etPageNo;
    TextView tvTotalPages, tvNoData;
    ImageButton btnNextPage, btnPrevPage;
    LinearLayout llPagingLayout, blankfocus;
    Button btnGo;
    /**
     * Request parameters; onStart adds the credentials and page size once, and loadData overwrites
     * pageNo on each call.
     */
    HashMap<String, String> prevWantListMap;
    /**
     * The same list object is handed to each adapter, so clearing or filling it changes what the
     * current adapter shows.
     */
    ArrayList<PrevWantList> prevWantLists;

    /**
     * Keys read from the server's JSON reply and from each entry in its wantlistdetails array.
     */
    final String PARAMETER_PAGENO = "pageno", PARAMETER_TOTALPAGES = "totalpages", PARAMETER_WANTLIST = "wantlist", PARAMETER_DATE = "logindate";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_prevwantlist, container, false);

        recyclerView = view.findViewById(R.id.recyclerview);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(mLayoutManager);

        etPageNo = view.findViewById(R.id.et_pageno);
        tvTotalPages = view.findViewById(R.id.tv_totalpage);
        btnNextPage = view.findViewById(R.id.btn_nextPage);
        btnPrevPage = view.findViewById(R.id.btn_previousPage);
        llPagingLayout = view.findViewById(R.id.paging_layout);
        tvNoData = view.findViewById(R.id.tv_no_data_available);
        blankfocus = view.findViewById(R.id.blankfocus);
        btnGo = view.findViewById(R.id.btn_go);

        tvNoData.setVisibility(View.GONE);

        //creating ProgressDialog
        pd = new ProgressDialog(getContext());

        // Recreated on every new view, with loaded cleared, so a rebuilt view always fetches in
        // onStart.
        prevWantListMap = new HashMap<>();
        prevWantLists = new ArrayList<>();
        loaded = false;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        btnPrevPage.setOnClickListener(this);
        btnNextPage.setOnClickListener(this);
        btnGo.setOnClickListener(this);

        //Hide and Show Keyboard
        etPageNo.setOnKeyListener(new View.OnKeyListener() {
            // Only the key-down half of Enter triggers a search, so one press searches once;
            // returning false lets the EditText still handle the key.
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    searchWantList();
                }
                return false;
            }
        });

        etPageNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The box is emptied and the keyboard requested when it gains focus.
                if (hasFocus) {
                    // Clearing the box lets the user type a page number without deleting the old
                    // one.
                    etPageNo.setText("");
                    showKeyboard(etPageNo);
                }
            }
        });

        // When the view survives a stop and restart, the page already shown is kept rather than
        // fetched again.
        if (!loaded) {
            //connection detector
            if (ConnectionDetector.checkConnection(getContext())) {
                //getting values from shared preferences
                SharedPreferences sharedPreferences = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);

                //storing the data from shared preferences in the request parameters map
                prevWantListMap.put("txtUserName", sharedPreferences.getString("username", ""));
                prevWantListMap.put("txtPassword", sharedPreferences.getString("password", ""));
                prevWantListMap.put("BidderId", sharedPreferences.getString("bidderid", ""));
                // Page size for the server; the adapter reads the same resource to number rows
                // across pages.
                prevWantListMap.put("maximumRows", getResources().getString(R.string.maximumRows));
                loadData();
            } else {
                //show alert dialog
                NoInternetDialog ald = new NoInternetDialog();
                // Nothing is fetched and loaded stays false, so the next onStart checks the
                // connection again.
                ald.show(getActivity().getSupportFragmentManager(), "NO INTERNET");
            }
        }
    }

    public void loadData() {
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();
        // Only the page entry changes between calls; the credentials put in by onStart are reused.
        prevWantListMap.put("pageNo", String.valueOf(pageno));

        // The list is cleared before the request is sent. The adapter holds this same list object,
        // so it is told at once, and the screen shows no rows until the callback sets a new adapter.
        prevWantLists.clear();
        if (adapter != null)
            adapter.notifyDataSetChanged();

        String url = getResources().getString(R.string.baseURL) + getResources().getString(R.string.getPrevWantList);
        Callback callback = new Callback() {
            @Override
            public void getJSONData(String jsonData) {
                try {
                    // The reply can arrive after the fragment is detached; returning here skips
                    // the views, but the finally block still dismisses the dialog.
                    if (!isAdded())
                        return;
                    JSONObject mainJsonObject = new JSONObject(jsonData);

                    // The page number from the reply replaces the local one, so the box and row
                    // numbering follow the server.
                    pageno = mainJsonObject.getInt(PARAMETER_PAGENO);
                    totalpages = mainJsonObject.getInt(PARAMETER_TOTALPAGES);

                    //Set the Page No and Total Page
                    etPageNo.setText(String.valueOf(pageno));
                    tvTotalPages.setText("/ " + totalpages);

                    JSONArray ja = mainJsonObject.getJSONArray("wantlistdetails");
                    // An empty page hides the list and paging controls and shows the no-data text
                    // instead.
                    if (ja.length() > 0) {
                        tvNoData.setVisibility(View.GONE);
                        llPagingLayout.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        for (int i = 0; i < ja.length(); i++) {
                            JSONObject obj = ja.getJSONObject(i);

                            prevWantLists.add(new PrevWantList(obj.getString(PARAMETER_DATE), obj.getString(PARAMETER_WANTLIST)));

                        }
                        // A fresh adapter is set for each page that has rows.
                        adapter = new PrevWantListAdapter(prevWantLists);
                        recyclerView.setAdapter(adapter);
                    } else {     //DATA NOT AVAILABLE
                        tvNoData.setVisibility(View.VISIBLE);
                        llPagingLayout.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);
                    }
                    // Set only when the reply was read, so a later onStart fetches again after a
                    // failure. The paging actions also reset loaded and trigger a new load.
                    loaded = true;

                } catch (Exception e) {
                    // Any failure to read the reply leaves loaded false and only shows a message.
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                } finally {
                    //if the pd(Progress Dialog) is showing then hide it
                    if (pd.isShowing()) {
                        pd.dismiss();
                    }
                    // hideKeyboard calls getActivity, which has a value only while the fragment is
                    // added.
                    if (isAdded())
                        hideKeyboard();
                }
            }
        };
        DownloadJSONData downloadJSONData = new DownloadJSONData(url, prevWantListMap, callback);
        downloadJSONData.execute();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_previousPage:
                loaded = false;
                // Previous does nothing on page 1; loaded is cleared either way.
                if (pageno > 1) {
                    pageno = pageno - 1;
                    loadData();
                }
                break;
            case R.id.btn_nextPage:
                loaded = false;
                // Next stops when pageno equals totalpages; on page 3 of 3 nothing is loaded.
                if (pageno != totalpages) {
                    pageno = pageno + 1;
                    loadData();
                }
                break;
            case R.id.btn_go:
                searchWantList();
                break;
        }
    }

    /**
     * Loads the page typed into etPageNo when it lies in 1..totalpages, otherwise shows a message
     * and puts the current page back in the box.
     */
    private void searchWantList() {
        loaded = false;
        if (!etPageNo.getText().toString().equals("")) {
            int enteredPageNo = Integer.parseInt(etPageNo.getText().toString());
            // With 5 pages, typing 7 or 0 is refused and the box shows the current page again.
            if (enteredPageNo <= totalpages && enteredPageNo >= 1) {
                pageno = enteredPageNo;
                loadData();
            } else {
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageno));
            }
        } else {
            Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
            etPageNo.setText(String.valueOf(pageno));
        }
        // Moving focus off etPageNo means the next tap on it fires the focus listener again, which
        // empties the box.
        blankfocus.requestFocus();
        hideKeyboard();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The page-number box's window token is used, so this closes the keyboard for the
        // fragment's window.
        imm.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    private void showKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(v,InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Binds each PrevWantList of the list it was given to a card, numbering rows by their place
     * across all pages.
     */
    class PrevWantListAdapter extends RecyclerView.Adapter<PrevWantListAdapter.ObjectHolder> {

        private ArrayList<PrevWantList> prevWantLists;

        public PrevWantListAdapter(ArrayList<PrevWantList> prevWantLists) {
            this.prevWantLists = prevWantLists;
        }


        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_prev_wantlist, parent, false);

            ObjectHolder objectHolder = new ObjectHolder(view);
            return objectHolder;

        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {

            PrevWantList currentObject = prevWantLists.get(position);

            int currentObjectNo;

            // Reads the fragment's current pageno; if maximumRows were 10, row position 0 on page
            // 3 gets number 10 * 2 + 0 + 1 = 21.
            if (pageno > 1) {
                currentObjectNo = Integer.valueOf(getResources().getString(R.string.maximumRows)) * (pageno - 1) + position + 1;
            } else {
                currentObjectNo = position + 1;
            }
            //binding the data with the viewholder views
            holder.tvDate.setText(currentObject.getDate());
            holder.tvWantList.setText(currentObject.getText());
            holder.tvSrNo.setText(String.valueOf(currentObjectNo));

        }

        @Override
        public int getItemCount() {
            // Reads the shared list live, so clearing it in loadData empties the shown rows once
            // notified.
            return prevWantLists.size();
        }

        /**
         * Keeps the three text views of one card so binding does not search the layout again.
         */
        protected class ObjectHolder extends RecyclerView.ViewHolder {

            TextView tvDate, tvWantList, tvSrNo;

            public ObjectHolder(View itemView) {
                super(itemView);
                tvDate = (TextView) itemView.findViewById(R.id.tv_prev_wantlist_date);
                tvWantList = (TextView) itemView.findViewById(R.id.tv_prev_wantlist_text);
                tvSrNo = (TextView) itemView.findViewById(R.id.tv_prev_wantlist_srno);
            }
        }


    }

    /**
     * One row of the reply: the entry's date and want-list text as strings.
     */
    class PrevWantList {
        String date, text;

        public PrevWantList(String date, String text) {
            this.date = date;
            this.text = text;
        }

        public String getDate() {
            return date;
        }

        public String getText() {
            return text;
        }
    }
}
