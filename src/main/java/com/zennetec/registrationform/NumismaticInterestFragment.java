/*
 * Shows the numismatic-interest step of the registration form. Coin types are fetched from a web
 * service the first time the step becomes visible to the user, and each one becomes a checkbox,
 * laid out two per table row. On next, the ids of the checked boxes are joined into a comma list.
 * That list and the required collecting-interest text go into the host activity's shared bundle. A
 * select-all checkbox toggles every generated box, and the loaded flag keeps the fetch to a single
 * successful run.
 */
package com.zennetec.registrationform;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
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

public class NumismaticInterestFragment extends stepperFragment implements Callback {

    HashMap<String, String> numismaticParams;
    EditText etCollInterest;
    TableLayout tableLayout;
    CheckBox cbSelectAll;
    LinearLayout linearLayout, blankfocus;
    ArrayList<Coin> coinTypes;
    ArrayList<CheckBox> coinCheckBoxes;
    ArrayList<String> hfInterestedCoins;
    ScrollView scrollView;
    ProgressDialog pd;
    /**
     * Set in getJSONData once the reply has parsed, which prevents any further fetch; after a
     * failed fetch the step fetches again the next time it is shown.
     */
    boolean loaded = false;
    /**
     * Comma-separated ids of the checked coin types, rebuilt on every next press.
     */
    String interestedCoins = "";

    final String PARAMETER_INTERESTEDCOINID = "interestedcoinid";
    final String PARAMETER_COINNAME = "coinname";

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        Log.d("IS VISIBLE", String.valueOf(isVisibleToUser));
        // isVisible() is false until the fragment is added and has a view, so pd and the table
        // exist before loaddata runs.
        if (isVisible() && isVisibleToUser && !loaded) {
            loaddata();
        }
    }

    public void loaddata() {
        // With no connection, a dialog is shown and loaded stays false, so the next time the step
        // becomes visible it tries again.
        if (ConnectionDetector.checkConnection(getContext())) {
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();

            String URL = getResources().getString(R.string.baseURL) +
                    getResources().getString(R.string.getInterestsList);

            // This fragment is passed as the Callback, so the response text arrives in
            // getJSONData.
            DownloadJSONData downloadJSONData = new DownloadJSONData(URL, null, this);
            downloadJSONData.execute();
        } else {
            NoInternetDialog noInternetDialog = new NoInternetDialog();
            noInternetDialog.show(getActivity().getSupportFragmentManager(), "No Internet");
        }
    }

    @Override
    public boolean onNextButtonHandler() {
        // Same shared bundle as the other steps; requires the host to be RegistrationActivity.
        Bundle bundle = ((RegistrationActivity) getContext()).getBundle();
        String txtInterests;
        txtInterests = etCollInterest.getText().toString();
        etCollInterest.setBackgroundResource(R.drawable.rectangleboxwithborder);

        //interested coins
        hfInterestedCoins.clear();
        // The list is cleared before this loop so repeated next presses don't accumulate duplicate
        // ids. Each checkbox's tag holds its coin id.
        for (CheckBox cb : coinCheckBoxes) {
            if (cb.isChecked()) {
                Log.d("Checked->", String.valueOf(cb.getTag()));
                hfInterestedCoins.add(String.valueOf(cb.getTag()));
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String s : hfInterestedCoins) {
            sb.append(s).append(",");
        }

        // The trailing comma is dropped, e.g. ids 3 and 7 give "3,7,", which becomes "3,7". With
        // nothing checked the result is empty.
        if (sb.length() > 0) {
            interestedCoins = sb.substring(0, sb.length() - 1);
        } else {
            interestedCoins = "";
        }


        //validation
        if (txtInterests.equals("")) {
            // Only the text field is required; choosing no coin types is allowed and stores an
            // empty string.
            etCollInterest.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Your Collecting Interest", Toast.LENGTH_SHORT).show();
            etCollInterest.requestFocus();
            return false;

        } else {
            bundle.putString("hfInterestedCoins", interestedCoins);
            bundle.putString("txtInterests", txtInterests);

        }
        return true;

    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        numismaticParams = new HashMap<>();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_numismatic, container, false);
        // The progress dialog is created here, so loaddata relies on the view having been created.
        pd = new ProgressDialog(getContext());
        cbSelectAll = (CheckBox) view.findViewById(R.id.cb_reg_selectall);
        scrollView = (ScrollView) view.findViewById(R.id.numismatic_scroll);
        etCollInterest = (EditText) view.findViewById(R.id.et_reg_coll_interest);
        coinCheckBoxes = new ArrayList<>();
        hfInterestedCoins = new ArrayList<>();
        linearLayout = (LinearLayout) view.findViewById(R.id.ll_numismatic);
        tableLayout = (TableLayout) view.findViewById(R.id.table_cointypes);
        blankfocus = (LinearLayout) view.findViewById(R.id.blankfocus);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Focus is parked on a blank layout so the text field does not take focus when the step
        // starts.
        blankfocus.requestFocus();
        // Select-all sets every generated box. Before the data loads the list is empty and nothing
        // happens.
        cbSelectAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    for (CheckBox cb : coinCheckBoxes) {
                        cb.setChecked(true);
                    }
                } else {
                    for (CheckBox cb : coinCheckBoxes) {
                        cb.setChecked(false);
                    }
                }
            }
        });
    }

    @Override
    public void getJSONData(String JSONData) {
        // The payload is an object whose interestedcoins array holds items with interestedcoinid
        // and coinname. If parsing fails partway, the items read so far are still shown.
        coinTypes = new ArrayList<>();

        try {
            String coinId;
            String coinName;

            JSONObject responseObject = new JSONObject(JSONData);
            JSONArray collectingInterestsArray = responseObject.getJSONArray("interestedcoins");
            if (collectingInterestsArray.length() > 0) {
                for (int i = 0; i < collectingInterestsArray.length(); i++) {
                    JSONObject jsonObject = collectingInterestsArray.getJSONObject(i);
                    coinId = jsonObject.getString(PARAMETER_INTERESTEDCOINID);
                    coinName = jsonObject.getString(PARAMETER_COINNAME);
                    coinTypes.add(new Coin(coinId, coinName));
                }
            }
            loaded = true;
        } catch (Exception e) {
            Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {
            // The dialog is dismissed whether or not parsing succeeded.
            if (pd.isShowing()) {
                pd.dismiss();
            }
        }

        // two coin types per table row
        for (int i = 0; i < coinTypes.size(); ) {
            // The index advances two per row. With 5 coins, rows hold 0 and 1, then 2 and 3, then
            // 4 alone with the second box hidden before the loop breaks.
            TableRow tableRow = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_interestedcoin, null);

            Coin coinOne = coinTypes.get(i);

            CheckBox cb1 = (CheckBox) tableRow.findViewById(R.id.cb1);
            cb1.setText(coinOne.getCoinName());
            cb1.setTag(coinOne.getCoinId());
            coinCheckBoxes.add(cb1);

            i += 1;
            if (i < coinTypes.size()) {
                Coin coinTwo = coinTypes.get(i);

                CheckBox cb2 = (CheckBox) tableRow.findViewById(R.id.cb2);
                cb2.setText(coinTwo.getCoinName());
                cb2.setTag(coinTwo.getCoinId());
                coinCheckBoxes.add(cb2);

            } else {
                // The second box is made invisible rather than gone, so a lone last item keeps the
                // same column width as the rows above.
                tableRow.findViewById(R.id.cb2).setVisibility(View.INVISIBLE);
                tableLayout.addView(tableRow);
                break;
            }
            i += 1;
            tableLayout.addView(tableRow);
        }
    }

    /**
     * Pairs a coin type's id with its display name. getJSONData sets the name as the checkbox text
     * and the id as its tag.
     */
    class Coin {

        private String coinId;
        private String coinName;

        public Coin(String coinId, String coinName) {
            this.coinId = coinId;
            this.coinName = coinName;
        }

        public String getCoinId() {
            return coinId;
        }

        public void setCoinId(String coinId) {
            this.coinId = coinId;
        }

        public String getCoinName() {
            return coinName;
        }

        public void setCoinName(String coinName) {
            this.coinName = coinName;
        }
    }


}
