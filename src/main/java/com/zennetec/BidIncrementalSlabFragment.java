/*
 * Fetches the bid increment slabs as JSON and adds one table row per slab, showing its from
 * amount, to amount and increment. onStart starts the DownloadJSONData request only when nothing
 * is loaded, no request is waiting and the device is online. Its callback passes the reply to
 * loadData, which fills the table and, in its finally block, closes the dialog and sets the loaded
 * flag. Offline, a NoInternetDialog is shown instead.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the bid increment slabs as table rows built from a JSON response, fetched once per
 * fragment view.
 */
public class BidIncrementalSlabFragment extends Fragment {

    View view;
    ProgressDialog pd;
    TableLayout tlBidSlab;
    boolean loaded = false;
    /**
     * JSON keys read from each slab object; a missing key makes getString throw and stops the rows
     * at that point.
     */
    final String PARAMETER_FROMAMOUNT = "fromamount";
    final String PARAMETER_TOAMOUNT = "toamount";
    final String PARAMETER_INCREMENTBY = "incrementby";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_bid_incr_slab, container, false);
        tlBidSlab = (TableLayout) view.findViewById(R.id.table_bid_slab);
        pd = new ProgressDialog(getContext());
        // A new view has a new, empty table, which must be filled again.
        loaded = false;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // A load still waiting for its reply is not sent a second time.
        if (!loaded && !pd.isShowing()) {
            if (ConnectionDetector.checkConnection(getActivity())) {
                pd.setCancelable(false);
                pd.setMessage("Loading...");
                pd.show();
                new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getBidIncrementalSlabURL), null, new Callback() {
                    @Override
                    public void getJSONData(String jsonData) {
                        loadData(jsonData);
                    }
                }).execute();
            } else {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show((getActivity()).getSupportFragmentManager(), "No Internet");
            }
        }
    }

    public void loadData(String jsonData) {

        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray jsonArray = jsonObject.getJSONArray("slabdetails");
            // An empty "slabdetails" array adds no rows and shows no message; the table simply
            // stays empty.
            if (jsonArray.length() > 0) {

                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObj = jsonArray.getJSONObject(i);

                    TableRow tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_bidincremental_slab, null);
                    // Odd indices get the tinted background, so rows alternate: index 0 plain, 1
                    // tinted, 2 plain.
                    if (i % 2 != 0)
                        tableRow.setBackgroundColor(getResources().getColor(R.color.colorPrimaryAlpha));

                    TextView tvFromAmount = (TextView) tableRow.findViewById(R.id.tv_bidslab_fromacc);
                    TextView tvToAmount = (TextView) tableRow.findViewById(R.id.tv_bidslab_toacc);
                    TextView incrementBy = (TextView) tableRow.findViewById(R.id.tv_bidslab_incrementby);

                    tvFromAmount.setText(jsonObj.getString(PARAMETER_FROMAMOUNT));
                    tvToAmount.setText(jsonObj.getString(PARAMETER_TOAMOUNT));
                    incrementBy.setText(jsonObj.getString(PARAMETER_INCREMENTBY));

                    // Rows are only ever appended; because onCreateView inflates a fresh table and
                    // loaded blocks a second load, one view is filled just once.
                    tlBidSlab.addView(tableRow);
                }
            }
        } catch (Exception e) {
            // Errors are only logged; rows added before the failing element stay in the table.
            e.printStackTrace();
        } finally {
            if (pd.isShowing())
                pd.dismiss();
            // Set even when parsing failed, so a failed load is not requested again until a new
            // view is created.
            loaded = true;
        }
    }
}
