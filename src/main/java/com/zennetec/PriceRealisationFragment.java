/*
 * Loads a list of auctions from the server into a spinner and, when Go is pressed, fetches the
 * price details of the chosen auction and fills a table with two lot/price records per row. The
 * auction ids and codes are kept as two parallel arrays, so a spinner position picks the id at the
 * same index. A `loaded` flag stops `onStart` from repeating setup and the auction request once a
 * list has been parsed. Both requests share the `progressDialog` field: each request shows a new
 * dialog, and its response handler dismisses it in a `finally` block.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PriceRealisationFragment extends Fragment {
    Spinner spAuction;
    TableLayout tableLayout;
    TextView tvAuctionDate,tvMsg,tvNoDataAvailable;
    LinearLayout llAuctionDate;
    Button btnGo;
    View view;
    ProgressDialog progressDialog;
    /**
     * Filled together from the same JSON records, so index i of `auctionIds` and `auctionCodes`
     * describes one auction, and the spinner's positions line up with both.
     */
    String[] auctionIds;
    String[] auctionCodes;
    /**
     * Set true only after the auction list has been parsed and bound. A failed parse or a missing
     * connection leaves it false, so the next `onStart` tries again.
     */
    boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view  = inflater.inflate(R.layout.fragment_price_realisation,container,false);
        // A new view has no spinner or listener yet, so the next start sets them up and loads again.
        loaded = false;
        return  view;
    }


    @Override
    public void onStart() {
        super.onStart();
        if (!loaded){
            initializeComponents();
            loadAuctionDetails();
        }
    }
    /**
     * Must run before `loadAuctionDetails`, because that request's callback calls
     * `setAuctionSpinner`, which needs `spAuction` to be found.
     */
    void initializeComponents(){
        spAuction = (Spinner)view.findViewById(R.id.sp_auction);
        llAuctionDate = (LinearLayout)view.findViewById(R.id.ll_auctiondate);
        tableLayout = (TableLayout)view.findViewById(R.id.table_price_realiation);
        tvAuctionDate = (TextView)view.findViewById(R.id.tv_auctiondate);
        tvMsg = (TextView)view.findViewById(R.id.tv_msg);
        tvNoDataAvailable = (TextView)view.findViewById(R.id.tv_no_data_available);
        btnGo = (Button)view.findViewById(R.id.btn_search);
        btnGo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickGoButton();
            }
        });

    }
    void loadAuctionDetails(){
        // With no connection, `NoInternetDialog` is shown instead and `loaded` stays false.
        if (ConnectionDetector.checkConnection(getActivity())){
            progressDialog = new ProgressDialog(getActivity());
            // The dialog cannot be cancelled by the user; it closes only in the callback's
            // `finally` block, whether parsing succeeds or not.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            HashMap<String,String> params = new HashMap<>();
            params.put("type","pricerealisation");
            new DownloadJSONData(getResources().getString(R.string.baseURL) + getString(R.string.getAuctionsURL), params, new Callback() {
                @Override
                public void getJSONData(String json) {
                    try {
                        // Expects an object with an "auctiondetails" array whose items carry
                        // "auctionid" and "auctioncode". A missing key throws before
                        // `setAuctionSpinner` and `loaded = true` run, so the spinner is not
                        // updated.
                        JSONArray jsonArray = (new JSONObject(json)).getJSONArray("auctiondetails");
                        auctionIds = new String[jsonArray.length()];
                        auctionCodes = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            auctionIds[i] = jsonObject.getString("auctionid");
                            auctionCodes[i] = jsonObject.getString("auctioncode");
                        }
                        setAuctionSpinner();
                        loaded =true;
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                    finally {
                        progressDialog.dismiss();
                    }
                }
            }
            ).execute();
        } else {
            (new NoInternetDialog()).show(getActivity().getSupportFragmentManager(),"No Internet");
        }
    }
    void setAuctionSpinner(){
        // The adapter lists `auctionCodes` in array order, which is what lets a selected position
        // index straight into `auctionIds`.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(),android.R.layout.simple_spinner_dropdown_item, auctionCodes);
        spAuction.setAdapter(adapter);
    }
    void onClickGoButton(){
        int auctionPosition = spAuction.getSelectedItemPosition();
        // Position 0 is treated as "nothing selected"; a negative position means the spinner is empty
        if (auctionPosition <= 0){
            Toast.makeText(getActivity(),"Please select auction first!",Toast.LENGTH_SHORT).show();
        } else {
            // The spinner position is used directly as the index, relying on the parallel filling
            // of the two arrays.
            String auctionId = auctionIds[auctionPosition];
            getPriceRealisationData(auctionId);
        }


    }
    void getPriceRealisationData(final String auctionId){
        if (ConnectionDetector.checkConnection(getActivity())){
            // This replaces any earlier dialog in the shared field; `parsePriceRealisationJSON`
            // dismisses it once the reply arrives.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            HashMap<String,String> params = new HashMap<>();
            params.put("auctionId",auctionId);
            new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.priceRealisationURL), params, new Callback() {
                @Override
                public void getJSONData(String json) {
                    parsePriceRealisationJSON(json);
                }
            }).execute();


        } else {
            (new NoInternetDialog()).show(getActivity().getSupportFragmentManager(),"No Internet");
        }
    }
    /**
     * Reads "pricedetails" (array), "onfloorbiddingdate" (string) and "messagedisplay" (boolean).
     * Any missing key or bad JSON is caught and only logged, with the dialog still dismissed.
     */
    void parsePriceRealisationJSON(String jsonText){
        try{
            JSONObject jsonObject = new JSONObject(jsonText);
            JSONArray jsonArray = jsonObject.getJSONArray("pricedetails");
            String auctionDate = jsonObject.getString("onfloorbiddingdate");
            // The date text is set before the emptiness check, so it is updated even when the date
            // row is then hidden.
            tvAuctionDate.setText(auctionDate);
            if (jsonArray.length() == 0){
                tvNoDataAvailable.setVisibility(View.VISIBLE);
                llAuctionDate.setVisibility(View.GONE);
                tableLayout.setVisibility(View.GONE);
                tvMsg.setVisibility(View.GONE);
            } else {
                // The first child stays and only the rows after it are removed, so rows from a
                // previous search are cleared before new ones are added.
                if (tableLayout.getChildCount()>1){
                    tableLayout.removeViews(1,tableLayout.getChildCount()-1);
                }
                tvNoDataAvailable.setVisibility(View.GONE);
                llAuctionDate.setVisibility(View.VISIBLE);
                tableLayout.setVisibility(View.VISIBLE);

                if (jsonObject.getBoolean("messagedisplay")){
                    tvMsg.setVisibility(View.VISIBLE);
                } else {
                    tvMsg.setVisibility(View.GONE);
                }
                // Each table row shows two records; rows alternate background
                int rowIndex = 0;
                // `i` moves forward twice per pass, once at the `i = i + 1` below and once by the
                // loop. With 5 records, the rows hold records (0,1), (2,3) and (4, blank), which
                // gives three rows.
                for (int i = 0; i < jsonArray.length(); i++){
                    JSONObject eachRecord = jsonArray.getJSONObject(i);
                    TableRow tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_price_realisation,null);
                    TextView tv_lotno1,tv_price1,tv_lotno2,tv_price2;
                    tv_lotno1 = (TextView)tableRow.findViewById(R.id.tv_lotno1);
                    tv_price1 = (TextView)tableRow.findViewById(R.id.tv_price1);
                    tv_lotno2 = (TextView)tableRow.findViewById(R.id.tv_lotno2);
                    tv_price2 = (TextView)tableRow.findViewById(R.id.tv_price2);

                    // Only odd rows (1, 3, …) get the tinted background, which produces the
                    // alternating stripes.
                    if (rowIndex%2 != 0){
                        tv_lotno1.setBackgroundResource(R.drawable.bg_colorprimary_alpha);
                        tv_lotno2.setBackgroundResource(R.drawable.bg_colorprimary_alpha);
                        tv_price1.setBackgroundResource(R.drawable.bg_colorprimary_alpha);
                        tv_price2.setBackgroundResource(R.drawable.bg_colorprimary_alpha);
                    }
                    tv_lotno1.setText(eachRecord.getString("lotno"));
                    tv_price1.setText(eachRecord.getString("hammerprice"));
                    i = i + 1;
                    // `i` equal to the length means the count was odd, so the right half of the
                    // last row is left blank.
                    if (!(i == jsonArray.length())){
                        JSONObject secondRecord = jsonArray.getJSONObject(i);
                        tv_lotno2.setText(secondRecord.getString("lotno"));
                        tv_price2.setText(secondRecord.getString("hammerprice"));
                    } else {
                        tv_lotno2.setText("");
                        tv_price2.setText("");
                    }
                    tableLayout.addView(tableRow);
                    rowIndex++;
                }
            }
        } catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            // Closes the dialog opened in `getPriceRealisationData`, even after a parse error.
            progressDialog.dismiss();
        }
    }
}
