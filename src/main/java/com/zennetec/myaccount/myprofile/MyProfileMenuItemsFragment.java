/*
 * Shows a profile menu with four entries: account info, billing address, shipping address and
 * change password. On start it builds a request from the stored credentials and, if data is not
 * loaded yet and a connection exists, fetches the account details. The reply's "accountInfo" array
 * is split into four maps under local key names. Clicking an entry opens its screen with the
 * matching map through startActivityForResult, and a result code of 200 triggers a fresh fetch.
 * The loaded flag guards both the fetch in onStart and every menu click.
 */
package com.zennetec.myaccount.myprofile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyProfileMenuItemsFragment extends Fragment implements View.OnClickListener {
    LinearLayout menuAccInfo,menuBillingAdd,menuShippingAdd,menuChangePass;
    /**
     * myProfileParams is the request body for the fetch. The other four maps are what the
     * sub-screens receive.
     */
    HashMap<String,String> accountInfoMap,billingAddMap,shippingAddMap,changePassMap,myProfileParams;
    ProgressDialog pd;
    View view;
    SharedPreferences sp;
    /**
     * Set true after a non-empty successful parse or after a sub-screen returns without 200. It is
     * set false when parsing fails.
     */
    boolean loaded=false;

    /**
     * These are the server's field names in each accountInfo element. The local map keys often
     * differ, for example biddercode is stored as "customercode" and lastname as "surname".
     */
    final String PARAMETER_CUSTOMERCODE="biddercode",PARAMETER_TITLE="title",PARAMETER_FIRSTNAME="firstname",PARAMETER_MIDDLENAME="middlename",PARAMETER_SURNAME="lastname",PARAMETER_COMPANYNAME="companyname",
            PARAMETER_PHONENO="officephone",PARAMETER_MOBILENO="mobileno",PARAMETER_EMAILID="email",PARAMETER_PANNO="panno",PARAMETER_GSTIN="gstin",PARAMETER_BILLINGADD1="address1",
            PARAMETER_BILLINGADD2="address2",PARAMETER_BILLINGADD3="address3",PARAMETER_BILLCOUNTRYID="fkcountryid",PARAMETER_BILLSTATEID="fkstateid",PARAMETER_BILLCITYID="fkcityid",
            PARAMETER_BILLPINCODE="pincode",PARAMETER_SHIPPINGADD1="shipaddress1",PARAMETER_SHIPPINGADD2="shipaddress2",PARAMETER_SHIPPINGADD3="shipaddress3",PARAMETER_SHIPCOUNTRYID="fkshipcountryid",
            PARAMETER_SHIPSTATEID="fkshipstateid",PARAMETER_SHIPCITYID="fkshipcityid",PARAMETER_SHIPPINCODE="shippincode",PARAMETER_USERNAME="username";


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_myprofile_menu, container, false);
        menuAccInfo=(LinearLayout)view.findViewById(R.id.menu_accinfo);
        menuBillingAdd=(LinearLayout)view.findViewById(R.id.menu_billingadd);
        menuShippingAdd=(LinearLayout)view.findViewById(R.id.menu_shippingadd);
        menuChangePass=(LinearLayout) view.findViewById(R.id.menu_changepass);
        // Fresh empty maps are created each time the view is inflated.
        myProfileParams=new HashMap<>();
        accountInfoMap=new HashMap<>();
        billingAddMap=new HashMap<>();
        shippingAddMap=new HashMap<>();
        changePassMap=new HashMap<>();
        pd=new ProgressDialog(getContext());

        return view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // Credentials are re-read on every start, so a fetch uses the latest stored password,
        // including one just saved by ChangePassActivity.
        sp=getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),Context.MODE_PRIVATE);
        myProfileParams.put("txtUserName",sp.getString("username",""));
        myProfileParams.put("txtPassword",sp.getString("password",""));
        myProfileParams.put("BidderId",sp.getString("bidderid",""));

        // When offline, it shows NoInternetDialog and leaves loaded false, so menu clicks show the
        // retry toast instead of opening a screen.
        if(!loaded) {
            if (ConnectionDetector.checkConnection(getContext())) {
                loadData();
            } else {
                DialogFragment dialogFragment = new NoInternetDialog();
                dialogFragment.show(getActivity().getSupportFragmentManager(),"NO INTERNET");
            }
        }

        // Listeners are attached even before the data arrives. onClick's loaded check blocks them
        // until then.
        menuAccInfo.setOnClickListener(this);
        menuBillingAdd.setOnClickListener(this);
        menuShippingAdd.setOnClickListener(this);
        menuChangePass.setOnClickListener(this);
    }

    /**
     * Shows a non-cancellable dialog, then sends myProfileParams to the getAccountDetails URL. The
     * callback fills the maps and always closes the dialog.
     */
    public void loadData(){
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();
        new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getAccountDetails), myProfileParams, new Callback() {
            @Override
            public void getJSONData(String json) {
                JSONObject rootObject = null;
                try {
                    rootObject = new JSONObject(json);
                    JSONArray arr=rootObject.getJSONArray("accountInfo");
                    // An empty array leaves loaded and the maps as they were, and shows no
                    // message.
                    if(arr.length()>0) {
                        // Every element writes the same keys, so with several elements the last
                        // one wins.
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject object = arr.getJSONObject(i);
                            accountInfoMap.put("customercode", object.getString(PARAMETER_CUSTOMERCODE));
                            // Title and the six country, state and city ids are read as ints and
                            // stored as decimal strings, for example 3 becomes "3". A non-numeric
                            // value throws and lands in the catch.
                            accountInfoMap.put("title", String.valueOf(object.getInt(PARAMETER_TITLE)));
                            accountInfoMap.put("firstname", object.getString(PARAMETER_FIRSTNAME));
                            accountInfoMap.put("middlename", object.getString(PARAMETER_MIDDLENAME));
                            accountInfoMap.put("surname", object.getString(PARAMETER_SURNAME));
                            accountInfoMap.put("companyname", object.getString(PARAMETER_COMPANYNAME));
                            accountInfoMap.put("phoneno", object.getString(PARAMETER_PHONENO));
                            accountInfoMap.put("mobileno", object.getString(PARAMETER_MOBILENO));
                            accountInfoMap.put("emailid", object.getString(PARAMETER_EMAILID));
                            accountInfoMap.put("panno", object.getString(PARAMETER_PANNO));
                            accountInfoMap.put("gstin", object.getString(PARAMETER_GSTIN));
                            billingAddMap.put("billingadd1", object.getString(PARAMETER_BILLINGADD1));
                            billingAddMap.put("billingadd2", object.getString(PARAMETER_BILLINGADD2));
                            billingAddMap.put("billingadd3", object.getString(PARAMETER_BILLINGADD3));
                            billingAddMap.put("billcountryid", String.valueOf(object.getInt(PARAMETER_BILLCOUNTRYID)));
                            billingAddMap.put("billstateid", String.valueOf(object.getInt(PARAMETER_BILLSTATEID)));
                            billingAddMap.put("billcityid", String.valueOf(object.getInt(PARAMETER_BILLCITYID)));
                            billingAddMap.put("billpincode", object.getString(PARAMETER_BILLPINCODE));
                            shippingAddMap.put("shippingadd1", object.getString(PARAMETER_SHIPPINGADD1));
                            shippingAddMap.put("shippingadd2", object.getString(PARAMETER_SHIPPINGADD2));
                            shippingAddMap.put("shippingadd3", object.getString(PARAMETER_SHIPPINGADD3));
                            shippingAddMap.put("shipcountryid", String.valueOf(object.getInt(PARAMETER_SHIPCOUNTRYID)));
                            shippingAddMap.put("shipstateid", String.valueOf(object.getInt(PARAMETER_SHIPSTATEID)));
                            shippingAddMap.put("shipcityid", String.valueOf(object.getInt(PARAMETER_SHIPCITYID)));
                            shippingAddMap.put("shippincode", object.getString(PARAMETER_SHIPPINCODE));
                            changePassMap.put("username", object.getString(PARAMETER_USERNAME));
                        }
                        loaded = true;
                    }
                }catch(Exception e){
                    e.printStackTrace();
                    loaded = false;
                    Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
                }finally {
                    // Done in finally so the dialog closes on success and on failure alike.
                    pd.dismiss();
                }
            }
        }).execute();
    }

    @Override
    public void onClick(View v) {
        // No screen opens until a load has succeeded, because the maps would otherwise be empty or
        // partly filled.
        if(!loaded) {
            Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
            return;
        }
        switch(v.getId()){
            case R.id.menu_accinfo:
                Intent accInfoIntent = new Intent(getContext(), AccountInfoActivity.class);
                accInfoIntent.putExtra("AccInfo", accountInfoMap);
                // Request codes 1 to 4 tell the screens apart, but onActivityResult only looks at
                // the result code.
                startActivityForResult(accInfoIntent, 1);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.menu_billingadd:
                Intent billingIntent = new Intent(getContext(), BillingInfoActivity.class);
                billingIntent.putExtra("BillingInfo", billingAddMap);
                startActivityForResult(billingIntent, 2);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.menu_shippingadd:
                Intent shippingIntent = new Intent(getContext(), ShippingInfoActivity.class);
                shippingIntent.putExtra("ShippingInfo", shippingAddMap);
                startActivityForResult(shippingIntent, 3);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;

            case R.id.menu_changepass:
                Intent passIntent = new Intent(getContext(), ChangePassActivity.class);
                passIntent.putExtra("ChangePassInfo", changePassMap);
                startActivityForResult(passIntent, 4);
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 200 means the sub-screen reported a successful update, so the details are fetched again
        // to refresh all four maps.
        if(resultCode==200){
            Log.d("MyProfileMenuFragment","200");
            loadData();
        }else{
            // Any other code, including 201 and a cancelled result, keeps the existing maps and
            // re-enables the menu without a fetch.
            loaded=true;
        }
        Log.d("MyProfileFragment","ACTIVITY RESULT");
    }
    @Override
    public void onResume() {
        super.onResume();
        // Only logs the resume. Data loading is driven by onStart and onActivityResult.
        Log.d("MENUITEM","ONRESUME");
    }
}
