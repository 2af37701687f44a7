/*
 * Collects the billing and shipping address step of a registration stepper, together with an
 * address-proof file, and hands the values to the hosting activity's bundle. The first time the
 * page becomes visible, loaddata fetches the country list and wires the listeners. Each country
 * choice then fetches its states and each state choice fetches its cities, and every reply refills
 * a name list, an id/name map and a spinner adapter. onNextButtonHandler later turns the chosen
 * names back into ids through those maps, validates every field and stores the result. One
 * progress dialog is shown before each download and dismissed when that reply's parser finishes.
 */
package com.zennetec.registrationform;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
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

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onNextButtonHandler is the override through which this page reports whether its input is
 * complete; everything else here feeds the spinners and the file path that it reads.
 */
public class AddressFragment extends stepperFragment {

    EditText etBillAddress1, etBillAddress2, etBillAddress3, etBillPincode;
    EditText etShipAddress1, etShipAddress2, etShipAddress3, etShipPincode;
    CheckBox cbSameAddress;
    TextView tvAddFileName;
    Button btnAddChooseFile;

    Spinner billingSpCountry, billingSpState, billingSpCity;
    Spinner shippingSpCountry, shippingSpState, shippingSpCity;

    /**
     * Each list holds spinner display names in server order, and the BiMap beside it maps server
     * id to the same name, so a selected name is turned back into its id through inverse(). A
     * HashBiMap refuses a second id with an equal name: put throws, the parser's catch swallows
     * it, and the lists stay filled only up to that entry.
     */
    ArrayList<String> countryList;
    BiMap<Integer, String> countryMap;
    /**
     * States and cities are kept apart per side: stateList, stateMap, cityList and cityMap for
     * billing, shippingStateList, shippingStateMap, shippingCityList and shippingCityMap for
     * shipping.
     */
    ArrayList<String> stateList, shippingStateList;
    BiMap<Integer, String> stateMap, shippingStateMap;
    ArrayList<String> cityList;
    BiMap<Integer, String> cityMap;
    ArrayList<String> shippingCityList;
    BiMap<Integer, String> shippingCityMap;

    /**
     * One dialog is shared by every download; each parser dismisses it in its finally block, so it
     * closes even when a reply fails to parse.
     */
    ProgressDialog pd;
    /**
     * Filled by onNextButtonHandler and stored in the activity bundle; the same map instance is
     * overwritten on each successful Next.
     */
    HashMap<String, String> addressParams;

    final String PARAMETER_ID = "id";
    final String PARAMETER_NAME = "name";

    /**
     * Loads spinner data lazily, only when the view is attached and shown (isVisible) and the user
     * has paged here. It repeats until spinnerLoaded is set by a country reply that binds both
     * country spinners, and each repeat also registers all the listeners again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("ADDRESS FRAGMENT", "USER VISIBLE HINT");
        Log.d("IS VISIBLE", String.valueOf(isVisibleToUser));
        if (isVisible() && isVisibleToUser) {
            if (!spinnerLoaded) {
                loaddata();
            }
        }
    }

    /**
     * Set true once getShippingCountryList has bound both country spinners, so a failed country
     * reply does not stop the reloads.
     */
    private boolean spinnerLoaded = false;

    /**
     * Absolute path of the chosen address-proof file; the empty string means no file, which
     * onNextButtonHandler refuses.
     */
    String path = "";

    /**
     * Validates the page. When everything passes, it writes fifteen form fields into
     * addressParams, stores the map in the activity's bundle and returns true. On the first
     * failure it shows a toast, sometimes marks and focuses the field, and returns false. Missing
     * spinner choices are checked first, then billing address, country, state, city and pincode,
     * then the same for shipping, then the file.
     */
    @Override
    public boolean onNextButtonHandler() {
        // The host context must be a RegistrationActivity, since the cast is unconditional.
        Bundle bundle = ((RegistrationActivity) getContext()).getBundle();

        String billingAddress1 = etBillAddress1.getText().toString();
        String billingAddress2 = etBillAddress2.getText().toString();
        String billingAddress3 = etBillAddress3.getText().toString();
        String billingPinCode = etBillPincode.getText().toString();

        String shippingAddress1 = etShipAddress1.getText().toString();
        String shippingAddress2 = etShipAddress2.getText().toString();
        String shippingAddress3 = etShipAddress3.getText().toString();
        String shippingPinCode = etShipPincode.getText().toString();

        // Without a country list (its download failed) no country is selected at all.
        if (billingSpCountry.getSelectedItem() == null || shippingSpCountry.getSelectedItem() == null) {
            Toast.makeText(getContext(), "Select Billing Country", Toast.LENGTH_SHORT).show();
            return false;
        }
        String bCountryString = billingSpCountry.getSelectedItem().toString();
        String sCountryString = shippingSpCountry.getSelectedItem().toString();



        // Both country names resolve through the single countryMap, which both country spinners
        // are built from.
        int bCountryId = countryMap.inverse().get(bCountryString);
        int sCountryId = countryMap.inverse().get(sCountryString);
        int bStateId, bCityId, sStateId, sCityId;

        // Position 0 of a country or state spinner counts as no choice: the state and city ids
        // become 0, so the checks below report what is missing. Example: billing state left at
        // position 0 gives bStateId 0 and the toast Select Billing State.
        if(billingSpCountry.getSelectedItemPosition()==0){
            bStateId = bCityId = 0;
        }
        else {
            if (billingSpState.getSelectedItemPosition() == 0) {
                bStateId = bCityId = 0;
            } else {
                // A real state may be chosen while its city reply has not arrived or was empty;
                // getSelectedItem is then null, and the step stops before any lookup.
                if (billingSpCity.getSelectedItem() == null || billingSpCity.getSelectedItem().equals("")) {
                    Toast.makeText(getActivity(), "Select Billing State and City", Toast.LENGTH_SHORT).show();
                    return false;
                }
                String bStateString = billingSpState.getSelectedItem().toString();
                String bCityString = billingSpCity.getSelectedItem().toString();
                // The billing state resolves through stateMap, and the billing city through
                // cityMap.
                bStateId = stateMap.inverse().get(bStateString);
                bCityId = cityMap.inverse().get(bCityString);
            }
        }

        if(shippingSpCountry.getSelectedItemPosition()==0){
            sStateId = sCityId = 0;
        }
        else {
            if (shippingSpState.getSelectedItemPosition() == 0) {
                sStateId = sCityId = 0;
            } else {
                if (shippingSpCity.getSelectedItem() == null || shippingSpCity.getSelectedItem().equals("")) {
                    Toast.makeText(getActivity(), "Select Shipping State and City", Toast.LENGTH_SHORT).show();
                    return false;
                }
                String sStateString = shippingSpState.getSelectedItem().toString();
                String sCityString = shippingSpCity.getSelectedItem().toString();
                sStateId = shippingStateMap.inverse().get(sStateString);
                sCityId = shippingCityMap.inverse().get(sCityString);
            }
        }


        // Borders are reset to normal first, so a field painted red on an earlier attempt clears
        // once it is fixed; only the field that fails below is painted red again.
        etBillAddress1.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etBillPincode.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etShipAddress1.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etShipPincode.setBackgroundResource(R.drawable.rectangleboxwithborder);
        int bPinLength = etBillPincode.getText().length();
        int sPinLength = etShipPincode.getText().length();

        if(billingAddress1.equals("")) {
            Toast.makeText(getContext(), "Enter Billing Address", Toast.LENGTH_SHORT).show();
            etBillAddress1.setBackgroundResource(R.drawable.rectanglebox_redborder);
            // post queues the focus request on the view's message queue, so it runs after the
            // current click handling returns.
            etBillAddress1.post(new Runnable() {
                @Override
                public void run() {
                    etBillAddress1.requestFocus();
                }
            });
            return false;
        }

        if(bCountryId == 0){
            Toast.makeText(getContext(), "Select Billing Country", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(bStateId == 0){
            Log.v("STATEID",""+bStateId);
            Toast.makeText(getContext(), "Select Billing State", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(bCityId == 0){
            Toast.makeText(getContext(), "Select Billing City", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(billingPinCode.equals("")) {
            Toast.makeText(getContext(), "Enter Billing Pincode", Toast.LENGTH_SHORT).show();
            etBillPincode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etBillPincode.post(new Runnable() {
                @Override
                public void run() {
                    etBillPincode.requestFocus();
                }
            });
            return false;
        }

        // Empty input was rejected just above, so only lengths 1 to 5 fail here, and anything of 6
        // or more characters passes. Example: 40001 has length 5 and is refused.
        if(bPinLength<6 && bPinLength>0) {
            etBillPincode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etBillPincode.post(new Runnable() {
                @Override
                public void run() {
                    // Here the toast is posted together with the focus requests, so both run after
                    // the current event.
                    Toast.makeText(getContext(),"Pincode must be 6 digits long",Toast.LENGTH_SHORT).show();
                    etBillPincode.requestFocusFromTouch();
                    etBillPincode.requestFocus();
                }
            });

            return false;
        }

        if(shippingAddress1.equals("")) {
            Toast.makeText(getContext(), "Enter Shipping Address", Toast.LENGTH_SHORT).show();
            etShipAddress1.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etShipAddress1.post(new Runnable() {
                @Override
                public void run() {
                    etShipAddress1.requestFocus();
                }
            });
            return false;
        }

        if(sCountryId == 0){
            Toast.makeText(getContext(), "Select Shipping Country", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(sStateId == 0){
            Toast.makeText(getContext(), "Select Shipping State", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(sCityId == 0){
            Toast.makeText(getContext(), "Select Shipping City", Toast.LENGTH_SHORT).show();
            return false;
        }

        if(shippingPinCode.equals("")) {
            Toast.makeText(getContext(), "Enter Shipping Pincode", Toast.LENGTH_SHORT).show();
            etShipPincode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etShipPincode.post(new Runnable() {
                @Override
                public void run() {
                    etShipPincode.requestFocus();
                }
            });
            return false;
        }

        if(sPinLength<6 && sPinLength>0) {
            etShipPincode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etShipPincode.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getContext(),"Pincode must be 6 digits long",Toast.LENGTH_SHORT).show();
                    etShipPincode.requestFocus();
                    etShipPincode.requestFocusFromTouch();
                }
            });
            return false;
        }

        // path is set only by a successful pick in onActivityResult and is reset to empty on any
        // failure there.
        if(path.equals("")) {
            Toast.makeText(getContext(), "Choose Address Proof file",Toast.LENGTH_SHORT).show();
            return false;
        }

        addressParams.put("txtBillingAddress1", billingAddress1);
        addressParams.put("txtBillingAddress2", billingAddress2);
        addressParams.put("txtBillingAddress3", billingAddress3);
        addressParams.put("ddlCountry", String.valueOf(bCountryId));
        addressParams.put("ddlState", String.valueOf(bStateId));
        addressParams.put("ddlCity", String.valueOf(bCityId));
        addressParams.put("txtBillingPinCode", billingPinCode);
        addressParams.put("txtShippingAddress1", shippingAddress1);
        addressParams.put("txtShippingAddress2", shippingAddress2);
        addressParams.put("txtShippingAddress3", shippingAddress3);
        addressParams.put("ddlShipCountry", String.valueOf(sCountryId));
        addressParams.put("ddlShippingState", String.valueOf(sStateId));
        addressParams.put("ddlShippingCity", String.valueOf(sCityId));
        addressParams.put("txtShippingPinCode", shippingPinCode);
        addressParams.put("addressProofPath", path);

        // Stored under the key addressParams in the bundle owned by RegistrationActivity.
        bundle.putSerializable("addressParams", addressParams);

        return true;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Creates the empty lists, maps, progress dialog and result map along with the view lookups.
     * loaddata, the listeners and the parsers all use these, so they must exist before the page
     * can become visible.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_reg_address, container, false);

        countryList = new ArrayList<String>();
        stateList = new ArrayList<String>();
        shippingStateList = new ArrayList<String>();
        cityList = new ArrayList<String>();
        shippingCityList = new ArrayList<String>();
        countryMap = HashBiMap.create();
        stateMap = HashBiMap.create();
        shippingStateMap = HashBiMap.create();
        cityMap = HashBiMap.create();
        shippingCityMap = HashBiMap.create();
        pd = new ProgressDialog(getContext());
        addressParams = new HashMap<String, String>();

        etBillAddress1 = (EditText) rootView.findViewById(R.id.et_reg_billaddress1);
        etBillAddress2 = (EditText) rootView.findViewById(R.id.et_reg_billaddress2);
        etBillAddress3 = (EditText) rootView.findViewById(R.id.et_reg_billaddress3);
        etBillPincode = (EditText) rootView.findViewById(R.id.et_reg_billpincode);
        etShipAddress1 = (EditText) rootView.findViewById(R.id.et_reg_shipaddress1);
        etShipAddress2 = (EditText) rootView.findViewById(R.id.et_reg_shipaddress2);
        etShipAddress3 = (EditText) rootView.findViewById(R.id.et_reg_shipaddress3);
        etShipPincode = (EditText) rootView.findViewById(R.id.et_reg_shippincode);
        cbSameAddress = (CheckBox) rootView.findViewById(R.id.cb_reg_sameaddress);
        tvAddFileName = (TextView) rootView.findViewById(R.id.tv_reg_addfilename);
        btnAddChooseFile = (Button) rootView.findViewById(R.id.btn_reg_addchoosefile);

        billingSpCountry = (Spinner) rootView.findViewById(R.id.billing_sp_coutry);
        billingSpState = (Spinner) rootView.findViewById(R.id.billing_sp_state);
        billingSpCity = (Spinner) rootView.findViewById(R.id.billing_sp_city);
        shippingSpCountry = (Spinner) rootView.findViewById(R.id.shipping_sp_country);
        shippingSpState = (Spinner) rootView.findViewById(R.id.shipping_sp_state);
        shippingSpCity = (Spinner) rootView.findViewById(R.id.shipping_sp_city);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is attached on every start. On click it requests READ_EXTERNAL_STORAGE with
        // code 111 if that permission is not granted yet, and otherwise opens the picker at once.
        btnAddChooseFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
 				if (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {

                    // The fragment's own requestPermissions delivers the answer to this fragment's
                    // onRequestPermissionsResult, which opens the picker on grant.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 111);
                }
                else
                    openFile(101);

            }
        });

    }

    /**
     * Opens a system chooser for any MIME type via ACTION_GET_CONTENT. The pick returns to
     * onActivityResult with requestCode, which is always 101 here.
     */
    public void openFile(int requestCode) {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select file to upload "), requestCode);
    }

    /**
     * The request code is not checked, so any RESULT_OK result is handled as the address-proof
     * pick. The Uri is turned into a path, its size is checked, and its last segment is shown.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        Log.d("address", "on activity result");
        if(resultCode == Activity.RESULT_OK){
            Uri fileUri = data.getData();
            Log.d("file chosen", fileUri.toString());

            try {
                // A null result from getPath makes the following lines throw, and the catch then
                // resets path to empty, so a null path is never kept.
                path = getPath(getContext(), fileUri);
                Log.d("File Path: " , path);
                // Anything over 5 MiB (5,242,880 bytes) is refused. A path with no file behind
                // it reports length 0 and passes.
                long fileSize = new File(path).length();

                if(fileSize>5*1024*1024){
                    Toast.makeText(getActivity(),"File size is too large. Maximum file size is 5 MB",Toast.LENGTH_LONG).show();
                    path = "";
                }
                else {

                    // The shown name is the text after the last slash; for example,
                    // /storage/x/proof.pdf shows proof.pdf.
                    String temp[] = path.split("/");
                    Log.d("SPILT ", String.valueOf(temp));
                    String fileName = temp[temp.length - 1];
                    tvAddFileName.setText(fileName);
                }

            }
            catch (Exception e){
                path = "";
                Toast.makeText(getActivity(),"File not selected. Please try again",Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    // Resolves a content or file Uri to a path on the device, or null if it cannot be resolved
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        // For content Uris it reads the first column of the first row the provider returns and
        // drops everything up to the last colon. The rest is used as an _ID to fetch the DATA
        // column from the external files table, which holds images, videos and documents alike.
        // Example: a value x:42 queries _ID = 42.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                cursor.moveToFirst();
                String documentId = cursor.getString(0);

                documentId = documentId.substring(documentId.lastIndexOf(":") + 1);


                cursor.close();

                cursor = context.getContentResolver()
                        .query(MediaStore.Files.getContentUri("external"), null, MediaStore.Files.FileColumns._ID + " = ? ", new String[]{documentId}, null);

                cursor.moveToFirst();
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                cursor.close();
                return path;
            } catch (Exception e) {
                if (cursor != null)
                    cursor.close();
                e.printStackTrace();
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            // File Uris already carry the path, so no query is needed.
            return uri.getPath();
        }

        return null;
    }

    /**
     * Only request 111 with its first permission granted opens the picker. A denial does nothing
     * more, and the user must tap the button again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("AddressProof", "permission");
        if(requestCode == 111) {
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("AddressProof", "permission granted");
                openFile(101);
            }
        }
    }

    /**
     * Starts the country download and registers the pincode focus checks and the spinner cascade
     * listeners, using the views from onCreateView. The country reply goes first to getCountryList
     * and then to getShippingCountryList; each clears and refills countryList and countryMap, so
     * both country spinners end up built on the same list.
     */
    public void loaddata(){

        // Without a connection only the no-internet dialog appears; the listeners below are
        // attached either way.
        if (ConnectionDetector.checkConnection(getContext())) {
            pd.setMessage("Loading...");
            pd.setCancelable(false);
            pd.show();

            DownloadJSONData getcountrylist = new DownloadJSONData(getResources().getString(R.string.baseURL) +
                    getResources().getString(R.string.getCountryListURL), null, new Callback() {
                @Override
                public void getJSONData(String output) {
                    getCountryList(output);
                    getShippingCountryList(output);
                }
            });
            getcountrylist.execute();
        } else {
            new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
        }

        // When focus leaves a pincode field holding 1 to 5 characters, a toast is shown and focus
        // is pulled back through post, so a short code cannot be left behind. An empty field may
        // lose focus freely.
        etBillPincode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int pincodeLength = etBillPincode.getText().length();

                if(pincodeLength<6 && pincodeLength>0 && !hasFocus) {
                    etBillPincode.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),"Pincode must be 6 digits long",Toast.LENGTH_SHORT).show();
                            etBillPincode.requestFocusFromTouch();
                            etBillPincode.requestFocus();
                        }
                    });

                }
            }
        });

        etShipPincode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                int pincodeLength = etShipPincode.getText().length();

                if(pincodeLength<6 && pincodeLength>0 && !hasFocus) {
                    etShipPincode.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(),"Pincode must be 6 digits long",Toast.LENGTH_SHORT).show();
                            etShipPincode.requestFocus();
                            etShipPincode.requestFocusFromTouch();
                        }
                    });
                }
            }
        });


        // Each billing country change fetches that country's states; position 0 instead empties
        // the billing state and city lists and gives both spinners fresh empty adapters.
        billingSpCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The id is looked up before the position test and sent as the countryId
                // parameter.
                int countryId = countryMap.inverse().get(billingSpCountry.getSelectedItem());
                HashMap<String ,String> params = new HashMap<String, String>();
                params.put("countryId", String.valueOf(countryId));

                if(i!=0) {
                    if (ConnectionDetector.checkConnection(getActivity())) {
                        pd.setMessage("Loading...");
                        pd.setCancelable(false);
                        pd.show();

                        DownloadJSONData getstatelist = new DownloadJSONData(getResources().getString(R.string.baseURL) +
                                getResources().getString(R.string.getStateListURL), params, new Callback() {
                            @Override
                            public void getJSONData(String output) {
                                getStateList(output);
                            }
                        });
                        getstatelist.execute();
                    } else {
                        new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                    }
                }
                else {
                    stateList.clear();
                    billingSpState.setAdapter(new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, stateList));

                    cityList.clear();
                    billingSpCity.setAdapter(new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, cityList));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // A billing state change fetches its cities with stateId; position 0 only empties the
        // billing city spinner.
        billingSpState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int stateId = stateMap.inverse().get(billingSpState.getSelectedItem());
                Log.v("STATE",""+billingSpState.getSelectedItem());
                HashMap<String ,String> params = new HashMap<String, String>();
                params.put("stateId", String.valueOf(stateId));

                if(i!=0) {
                    if (ConnectionDetector.checkConnection(getActivity())) {
                        pd.setMessage("Loading...");
                        pd.setCancelable(false);
                        pd.show();

                        DownloadJSONData getcitylist = new DownloadJSONData(getResources().getString(R.string.baseURL) +
                                getResources().getString(R.string.getCityListURL), params, new Callback() {
                            @Override
                            public void getJSONData(String output) {
                                getCityList(output);
                            }
                        });
                        getcitylist.execute();
                    } else {
                        new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                    }
                }
                else {
                    cityList.clear();
                    billingSpCity.setAdapter(new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, cityList));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Mirrors the billing country listener, but the reply goes to getShippingStateList, and
        // position 0 clears shippingStateList and shippingCityList.
        shippingSpCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int countryId = countryMap.inverse().get(shippingSpCountry.getSelectedItem());
                HashMap<String ,String> params = new HashMap<String, String>();
                params.put("countryId", String.valueOf(countryId));

                if(i!=0) {
                    if (ConnectionDetector.checkConnection(getActivity())) {
                        pd.setMessage("Loading...");
                        pd.setCancelable(false);
                        pd.show();

                        DownloadJSONData getstatelist = new DownloadJSONData(getResources().getString(R.string.baseURL) +
                                getResources().getString(R.string.getStateListURL), params, new Callback() {
                            @Override
                            public void getJSONData(String output) {
                                getShippingStateList(output);
                            }
                        });
                        getstatelist.execute();
                    } else {
                        new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                    }
                }
                else {
                    shippingStateList.clear();
                    shippingSpState.setAdapter(new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, shippingStateList));

                    shippingCityList.clear();
                    shippingSpCity.setAdapter(new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, shippingCityList));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // A shipping state change fetches its cities into the shipping city spinner through
        // getShippingCityList; position 0 only empties that spinner.
        shippingSpState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                int stateId = shippingStateMap.inverse().get(shippingSpState.getSelectedItem());
                HashMap<String ,String> params = new HashMap<String, String>();
                params.put("stateId", String.valueOf(stateId));

                if(i!=0) {
                    if (ConnectionDetector.checkConnection(getActivity())) {
                        pd.setMessage("Loading...");
                        pd.setCancelable(false);
                        pd.show();

                        DownloadJSONData getcitylist = new DownloadJSONData(getResources().getString(R.string.baseURL) +
                                getResources().getString(R.string.getCityListURL), params, new Callback() {
                            @Override
                            public void getJSONData(String output) {
                                getShippingCityList(output);
                            }
                        });
                        getcitylist.execute();
                    } else {
                        new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                    }
                }
                else {
                    shippingCityList.clear();
                    shippingSpCity.setAdapter(new ArrayAdapter<String>(getContext(),
                            android.R.layout.simple_spinner_dropdown_item, shippingCityList));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        // Ticking the box copies the billing texts and selects the billing country position on the
        // shipping spinner, which starts the shipping state download. getShippingStateList and
        // getShippingCityList then copy the billing state and city positions while the box stays
        // ticked. Positions, not ids, are copied, which lines up because both sides load the same
        // server lists. Unticking blanks the texts and returns the shipping country to position 0.
        cbSameAddress.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b) {
                    etShipAddress1.setText(etBillAddress1.getText().toString());
                    etShipAddress2.setText(etBillAddress2.getText().toString());
                    etShipAddress3.setText(etBillAddress3.getText().toString());
                    etShipPincode.setText(etBillPincode.getText().toString());
                    shippingSpCountry.setSelection(billingSpCountry.getSelectedItemPosition());
                }
                else {
                    etShipAddress1.setText("");
                    etShipAddress2.setText("");
                    etShipAddress3.setText("");
                    etShipPincode.setText("");
                    shippingSpCountry.setSelection(0);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Parses the countrydetails array of id/name objects into countryList and countryMap in reply
     * order and binds a new adapter to the billing country spinner. Both are cleared first, so a
     * reply that fails to parse leaves them empty and skips the new adapter. The dialog is
     * dismissed either way.
     */
    public void getCountryList(String s) {
        countryMap.clear();
        countryList.clear();

        try {
            JSONObject jsonObject =new JSONObject(s);
            JSONArray cdetails = jsonObject.getJSONArray("countrydetails");

            // The length test only guards the loop; an empty array still binds an empty adapter.
            if(cdetails.length()>0){
                for (int i = 0; i < cdetails.length(); i++) {
                    JSONObject obj = cdetails.getJSONObject(i);
                    countryMap.put(obj.getInt(PARAMETER_ID), obj.getString(PARAMETER_NAME));
                    countryList.add(obj.getString(PARAMETER_NAME));
                }
            }

            ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, countryList);
            billingSpCountry.setAdapter(countryAdapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(pd.isShowing()){
                pd.dismiss();
            }
        }
    }

    /**
     * Same parsing for statedetails into stateList and stateMap, bound to the billing state
     * spinner.
     */
    public void getStateList(String s) {
        stateMap.clear();
        stateList.clear();

        try {
            JSONObject jsonObject =new JSONObject(s);
            JSONArray sdetails = jsonObject.getJSONArray("statedetails");

            if(sdetails.length()>0){
                for (int i = 0; i < sdetails.length(); i++) {
                    JSONObject obj = sdetails.getJSONObject(i);
                    // The name joins the list before the map, so if put throws on a duplicate
                    // name, the list holds one more entry than the map.
                    stateList.add(obj.getString(PARAMETER_NAME));
                    stateMap.put(obj.getInt(PARAMETER_ID),obj.getString(PARAMETER_NAME));
                }
            }

            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, stateList);
            billingSpState.setAdapter(stateAdapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(pd.isShowing()){
                pd.dismiss();
            }
        }
    }

    /**
     * Parses citydetails into the billing-only cityList and cityMap and binds the billing city
     * spinner.
     */
    public void getCityList(String s) {
        cityList.clear();
        cityMap.clear();

        try {
            JSONObject rootJsonObject =new JSONObject(s);
            JSONArray citydetails = rootJsonObject.getJSONArray("citydetails");

            if(citydetails.length()>0){
                for (int i = 0; i < citydetails.length(); i++) {
                    JSONObject object = citydetails.getJSONObject(i);
                    cityList.add(object.getString(PARAMETER_NAME));
                    cityMap.put(object.getInt(PARAMETER_ID),object.getString(PARAMETER_NAME));
                }
            }

            ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, cityList);
            billingSpCity.setAdapter(cityAdapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(pd.isShowing()){
                pd.dismiss();
            }
        }
    }

    /**
     * Runs right after getCountryList on the same reply, clears and refills the same countryList
     * and countryMap, then binds the shipping country spinner.
     */
    public void getShippingCountryList(String s) {
        countryMap.clear();
        countryList.clear();

        try {
            JSONObject jsonObject =new JSONObject(s);
            JSONArray cdetails = jsonObject.getJSONArray("countrydetails");

            if(cdetails.length()>0){
                for (int i = 0; i < cdetails.length(); i++) {
                    JSONObject obj = cdetails.getJSONObject(i);
                    countryMap.put(obj.getInt(PARAMETER_ID), obj.getString(PARAMETER_NAME));
                    countryList.add(obj.getString(PARAMETER_NAME));
                }
            }

            ArrayAdapter<String> countryAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, countryList);
            shippingSpCountry.setAdapter(countryAdapter);
            // Both country spinners are filled, so coming back to the page keeps their choices.
            spinnerLoaded = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {

            // This runs in finally, even after a parse failure. With the same-address box already
            // ticked, the shipping country follows the billing position, which starts the shipping
            // state download.
            if(cbSameAddress.isChecked()) {
                shippingSpCountry.setSelection(billingSpCountry.getSelectedItemPosition());
            }

            if(pd.isShowing()){
                pd.dismiss();
            }
        }
    }

    /**
     * Parses statedetails into shippingStateList and shippingStateMap and binds the shipping
     * state spinner.
     */
    public void getShippingStateList(String s) {
        shippingStateMap.clear();
        shippingStateList.clear();

        try {
            JSONObject jsonObject =new JSONObject(s);
            JSONArray sdetails = jsonObject.getJSONArray("statedetails");

            if(sdetails.length()>0){
                for (int i = 0; i < sdetails.length(); i++) {
                    JSONObject obj = sdetails.getJSONObject(i);
                    shippingStateList.add(obj.getString(PARAMETER_NAME));
                    shippingStateMap.put(obj.getInt(PARAMETER_ID),obj.getString(PARAMETER_NAME));
                }
            }

            ArrayAdapter<String> stateAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, shippingStateList);
            shippingSpState.setAdapter(stateAdapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // While the box is ticked, the billing state position is copied, which continues the
            // cascade into the shipping city download.
            if(cbSameAddress.isChecked()) {
                shippingSpState.setSelection(billingSpState.getSelectedItemPosition());
            }
            if(pd.isShowing()){
                pd.dismiss();
            }
            // The country lists were bound before any shipping state was asked for, so the
            // spinners count as loaded.
            spinnerLoaded = true;
        }
    }

    /**
     * Parses citydetails into shippingCityList and shippingCityMap, which only the shipping side
     * uses, and binds the shipping city spinner.
     */
    public void getShippingCityList(String s) {
        shippingCityList.clear();
        shippingCityMap.clear();

        try {
            JSONObject rootJsonObject =new JSONObject(s);
            JSONArray citydetails = rootJsonObject.getJSONArray("citydetails");

            if(citydetails.length()>0){
                for (int i = 0; i < citydetails.length(); i++) {
                    JSONObject object = citydetails.getJSONObject(i);
                    shippingCityList.add(object.getString(PARAMETER_NAME));
                    shippingCityMap.put(object.getInt(PARAMETER_ID),object.getString(PARAMETER_NAME));
                }
            }

            ArrayAdapter<String> cityAdapter = new ArrayAdapter<String>(getContext(),
                    android.R.layout.simple_spinner_dropdown_item, shippingCityList);
            shippingSpCity.setAdapter(cityAdapter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // This is the last step of the same-address cascade: the shipping city takes the
            // billing city position.
            if(cbSameAddress.isChecked()) {
                shippingSpCity.setSelection(billingSpCity.getSelectedItemPosition());
            }
            if(pd.isShowing()){
                pd.dismiss();
            }
            // Set here as well, so a shipping city reply alone also ends the reloads.
            spinnerLoaded = true;
        }
    }
}
