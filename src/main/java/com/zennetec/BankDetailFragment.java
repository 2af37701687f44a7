/*
 * Fetches a list of bank accounts as JSON once per fragment view and shows each account as a card
 * in a vertical RecyclerView. onCreateView builds the views and resets the list and the loaded
 * flag. onStart, when nothing is loaded and the device is online, raises a non-cancelable progress
 * dialog and starts a DownloadJSONData request whose callback hands the reply to loadBankDetails.
 * That method rebuilds the list from the "bankdetails" array, then either sets a new adapter over
 * it or shows the no-data message, and closes the dialog in every case. Offline, a
 * NoInternetDialog is shown and nothing is fetched.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class BankDetailFragment extends Fragment {

    View view;
    /**
     * Filled by loadBankDetails and passed by reference to each new adapter, so the adapter reads
     * this same list object.
     */
    ArrayList<BankDetails> bankDetailsList;
    private RecyclerView recyclerView;
    private RecyclerView.Adapter adapter;
    ProgressDialog pd;
    TextView tvNoDataMsg;
    boolean loaded = false;

    /**
     * JSON keys read from every array element; getString throws if any key is absent, which sends
     * the whole load to the catch block.
     */
    final String PARAMETER_BANKNAME = "bankname";
    final String PARAMETER_BRANCHNAME = "branchname";
    final String PARAMETER_ACCNAME = "accountname";
    final String PARAMETER_ACCNO = "accountno";
    final String PARAMETER_RNICODE = "rnicode";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_bankdetail, container, false);

        bankDetailsList = new ArrayList<BankDetails>();
        // A new view has no list yet, so the next start fetches it again.
        loaded = false;

        pd = new ProgressDialog(getContext());

        tvNoDataMsg = (TextView) view.findViewById(R.id.tv_no_data_available);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        tvNoDataMsg.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // loaded becomes true only after a reply parses, so an offline start or a failed parse
        // leads to another request on the next onStart.
        if (!loaded) {
            if (ConnectionDetector.checkConnection(getContext())) {
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();
                // The request URL is baseURL with the bank detail path appended; the raw reply
                // string goes to loadBankDetails, which is responsible for closing the dialog.
                new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getBankDetailURL), null, new Callback() {
                    @Override
                    public void getJSONData(String jsonData) {
                        loadBankDetails(jsonData);
                    }
                }).execute();
            } else {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "No Internet");
            }
        }
    }

    public void loadBankDetails(String jsonData) {

        tvNoDataMsg.setVisibility(View.GONE);
        // Cleared first so a repeated load replaces the entries instead of appending to them.
        bankDetailsList.clear();
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
            JSONArray jsonArray = jsonObject.getJSONArray("bankdetails");
            // For a reply of {"bankdetails":[]} no adapter is set and the no-data message appears,
            // yet loaded still becomes true, so that empty result is not fetched again.
            if (jsonArray.length() > 0) {
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject object = jsonArray.getJSONObject(i);
                    BankDetails bankDetails = new BankDetails(object.getString(PARAMETER_BANKNAME), object.getString(PARAMETER_BRANCHNAME), object.getString(PARAMETER_ACCNAME),
                            object.getString(PARAMETER_ACCNO), object.getString(PARAMETER_RNICODE));
                    bankDetailsList.add(bankDetails);
                }
                // A fresh adapter is created on every successful load rather than notifying an
                // existing one.
                adapter = new BankDetailListAdapter(bankDetailsList);
                recyclerView.setAdapter(adapter);
            } else {
                tvNoDataMsg.setVisibility(View.VISIBLE);
            }
            loaded = true;
        } catch (Exception e) {
            // Malformed JSON leaves the list unset and loaded false, so the next start tries
            // again; the finally block still closes the dialog.
            e.printStackTrace();
            Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
        } finally {
            // Runs after success and after failure, so the dialog raised in onStart is closed
            // either way.
            if (pd.isShowing())
                pd.dismiss();
        }
    }

    /**
     * Maps each list position to one BankDetails entry, bound into a card layout.
     */
    class BankDetailListAdapter extends RecyclerView.Adapter<BankDetailListAdapter.ObjectHolder> {

        private ArrayList<BankDetails> bankDetailsList;

        public BankDetailListAdapter(ArrayList<BankDetails> bankDetailsList) {
            this.bankDetailsList = bankDetailsList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_bankdetails, parent, false);
            // Below Lollipop, CardView elevation is set to zero, so those cards are drawn without
            // a shadow.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                CardView card = (CardView) v;
                card.setCardElevation(0);
                card.setMaxCardElevation(0);
            }
            return new ObjectHolder(v);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {

            BankDetails details = bankDetailsList.get(position);

            holder.tvBankName.setText(details.getBankName());
            holder.tvBranchName.setText(details.getBranchName());
            holder.tvAccName.setText(details.getAccName());
            holder.tvAccNo.setText(details.getAccNo());
            holder.tvRniCode.setText(details.getRniCode());
        }

        @Override
        public int getItemCount() {
            return bankDetailsList.size();
        }

        /**
         * Looks up the five text views once per inflated card, so binding only sets their text.
         */
        class ObjectHolder extends RecyclerView.ViewHolder {

            TextView tvBankName, tvBranchName, tvAccName, tvAccNo, tvRniCode;

            public ObjectHolder(View v) {
                super(v);
                tvBankName = (TextView) v.findViewById(R.id.tv_bankdetail_name);
                tvBranchName = (TextView) v.findViewById(R.id.tv_bankdetail_branch);
                tvAccName = (TextView) v.findViewById(R.id.tv_bankdetail_accname);
                tvAccNo = (TextView) v.findViewById(R.id.tv_bankdetail_accno);
                tvRniCode = (TextView) v.findViewById(R.id.tv_bankdetail_rnicode);
            }
        }
    }

    /**
     * Holds the five strings of one account exactly as read from the JSON element.
     */
    private class BankDetails {

        String bankName, branchName, accName, accNo, rniCode;

        public BankDetails(String bankName, String branchName, String accName, String accNo, String rniCode) {
            this.bankName = bankName;
            this.branchName = branchName;
            this.accName = accName;
            this.accNo = accNo;
            this.rniCode = rniCode;
        }

        public String getBankName() {
            return bankName;
        }

        public void setBankName(String bankName) {
            this.bankName = bankName;
        }

        public String getBranchName() {
            return branchName;
        }

        public void setBranchName(String branchName) {
            this.branchName = branchName;
        }

        public String getAccName() {
            return accName;
        }

        public void setAccName(String accName) {
            this.accName = accName;
        }

        public String getAccNo() {
            return accNo;
        }

        public void setAccNo(String accNo) {
            this.accNo = accNo;
        }

        public String getRniCode() {
            return rniCode;
        }

        public void setRniCode(String rniCode) {
            this.rniCode = rniCode;
        }
    }
}
