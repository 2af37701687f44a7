/*
 * Lets the user view and change a shipping address: three address lines, a pincode, and a country,
 * state and city picked from cascading spinners filled by server requests. The saved address
 * arrives as a string map in the launching intent. The text fields are filled from it once, and
 * each list download preselects the saved id until the city list is handled, which ends that first
 * pass. Choosing a country fetches its states, and choosing a state fetches its cities. The update
 * button validates the form, posts it with stored credentials and records any success, so going
 * back returns result code 200 instead of 201.
 */
package com.zennetec.myaccount.myprofile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.zennetec.R;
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

public class ShippingInfoActivity extends AppCompatActivity
{
    /**
     * Text of the last update response, or a fallback when that response could not be read;
     * displayMsg shows it as a toast.
     */
    String msg = "";
    // Becomes true once the saved country/state/city have been preselected
    boolean isSpinnerSet = false;

    /**
     * Each map pairs a server id with its display name. The inverse view turns the spinner's
     * selected name back into the id sent to the server, so names within one list must be unique.
     */
    BiMap<Integer,String> countryMap;
    BiMap<Integer,String> stateMap;
    BiMap<Integer,String> cityMap;

    /**
     * Names in the order the server returned them. Each list backs its spinner's adapter and is
     * cleared before every new download.
     */
    ArrayList<String> countryList;
    ArrayList<String> stateList;
    ArrayList<String> cityList;
    /**
     * Read by onBackPressed to pick the result code.
     */
    boolean success = false;

    final String PARAMETER_ID = "id";
    final String PARAMETER_NAME = "name";
    /**
     * Set only after a non-empty country list has been shown, so onStart downloads again on a
     * later start when the first attempt failed or came back empty.
     */
    boolean loaded = false;

    EditText etShipAdd1,etShipAdd2,etShipAdd3;
    EditText etPinCode;

    Spinner spCountry;
    Spinner spState;
    Spinner spCity;

    /**
     * Hold the selected country and state ids once the spinner listeners have run, and are sent as
     * countryId and stateId. The first-pass callbacks briefly store a spinner row index here
     * before their setSelection fires the listener, which replaces it with the id.
     */
    int countryPos = 0;
    int statePos = 0;
    Button btnUpdate;

    Toolbar toolbar;
    ProgressDialog pd;
    /**
     * Request bodies for the state and city lists, reused for every download with their single key
     * overwritten.
     */
    HashMap<String,String> stateSpinnerparam;
    HashMap<String,String> citySpinnerparams;
    /**
     * Body of the update request. Credentials are put here on each start and the form values by a
     * passing validation, which runs right before every send.
     */
    HashMap<String,String> updateParams;
    /**
     * Saved shipping details from the launching intent: the text values read by setValues plus
     * shipcountryid, shipstateid and shipcityid, which are stored as strings and parsed as
     * integers.
     */
    HashMap<String,String> valueParams;
    // The update endpoint, appended to baseURL
    int updateUrlResId = R.string.updateShippingAddressURL;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shipping_info);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Shipping Information");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The extra must hold a string-to-string map; the cast is unchecked.
        valueParams = (HashMap<String, String>)getIntent().getSerializableExtra("ShippingInfo");

        stateSpinnerparam = new HashMap<>();
        citySpinnerparams = new HashMap<>();
        updateParams = new HashMap<>();

        pd = new ProgressDialog(this);

        etShipAdd1 = (EditText)findViewById(R.id.et_myprf_shipaddress1);
        etShipAdd2 = (EditText)findViewById(R.id.et_myprf_shipaddress2);
        etShipAdd3 = (EditText)findViewById(R.id.et_myprf_shipaddress3);
        etPinCode = (EditText)findViewById(R.id.et_myprf_shippincode);

        spCountry = (Spinner)findViewById(R.id.shipping_sp_coutry);
        spState = (Spinner)findViewById(R.id.shipping_sp_state);
        spCity = (Spinner)findViewById(R.id.shipping_sp_city);

        btnUpdate = (Button)findViewById(R.id.btn_update_shippingadd);

        countryMap = HashBiMap.create();
        stateMap = HashBiMap.create();
        cityMap = HashBiMap.create();

        countryList =new ArrayList<String>();
        stateList =new ArrayList<String>();
        cityList =new ArrayList<String>();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Credentials fall back to empty strings when none are stored, and they are read again on
        // each start.
        SharedPreferences sp = getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),MODE_PRIVATE);
        updateParams.put("txtUsername",sp.getString("username",""));
        updateParams.put("txtPassword",sp.getString("password",""));
        updateParams.put("BidderId",sp.getString("bidderid",""));

        // Without a connection only the dialog is shown, and the lists wait for a later start that
        // finds one.
        if(ConnectionDetector.checkConnection(ShippingInfoActivity.this))
        {
            // The guard keeps a repeat start from downloading the countries again and replacing a
            // list the user has already picked from.
            if(!loaded)
                loadCountrySpinner();
        }
        else
        {
            DialogFragment f = new NoInternetDialog();
            f.show(getSupportFragmentManager(),"NO INTERNET");
        }

        // Only the first start fills the form, so a later one keeps what the user typed or saved
        if(spCountry.getOnItemSelectedListener() == null)
            setValues();

        // Listeners are attached again on every start, replacing the previous ones.
        btnUpdate.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Only a passing validation copies the form into updateParams, so a request is
                // sent only after every field check succeeds.
                if(validation())
                {
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();
                    final String url = getResources().getString(R.string.baseURL) + getResources().getString(updateUrlResId);
                    // The response goes to displayMsg, which shows it and hides the progress
                    // dialog shown just above.
                    DownloadJSONData d = new DownloadJSONData(url, updateParams, new Callback()
                    {
                        @Override
                        public void getJSONData(String data)
                        {
                            displayMsg(data);
                        }
                    });
                    d.execute();
                }
            }
        });

        // Attaching this listener is what makes the fill check above skip every later start.
        spCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Turns the chosen name back into its id. An id of 0 counts as no country, so the
                // state and city lists are emptied instead of fetched and no old city survives a
                // change of country.
                countryPos =  countryMap.inverse().get(spCountry.getSelectedItem());
                if(countryPos!=0)
                    loadStateSpinner();
                else
                {
                    stateList.clear();
                    spState.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, stateList));

                    cityList.clear();
                    spCity.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, cityList));
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        spState.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Same rule one level down: a state id of 0 empties the city list, and any other
                // id fetches that state's cities.
                statePos = stateMap.inverse().get(spState.getSelectedItem());
                if(statePos!=0)
                    loadCitySpinner();
                else
                {
                    cityList.clear();
                    spCity.setAdapter(new ArrayAdapter<String>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, cityList));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });

        // The city choice is read only when validation runs, so selecting a city triggers nothing.
        spCity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
    }

    /**
     * Downloads every country into countryMap and countryList and shows them in spCountry. On the
     * first pass it then selects the saved country, whose listener loads the states, so the saved
     * state and city are chained from here.
     */
    public void loadCountrySpinner()
    {
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();
        final String url = getResources().getString(R.string.baseURL) + getResources().getString(R.string.getCountryListURL);

        // Cleared before the request so a retry does not append to an earlier list.
        countryMap.clear();
        countryList.clear();

        DownloadJSONData d = new DownloadJSONData(url, null, new Callback()
        {
            @Override
            public void getJSONData(String data)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(data);
                    JSONArray jsonArray = jsonObj.getJSONArray("countrydetails");
                    // An empty array sets no new adapter and leaves loaded false.
                    if(jsonArray.length()>0)
                    {
                        for(int i =0; i<jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            // Guava's HashBiMap throws IllegalArgumentException when two ids share
                            // a name. The catch below then abandons the loop, and the spinner gets
                            // no new adapter.
                            countryMap.put(jsonObject.getInt(PARAMETER_ID),jsonObject.getString(PARAMETER_NAME));
                            countryList.add(jsonObject.getString(PARAMETER_NAME));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, countryList);
                        spCountry.setAdapter(adapter);
                        loaded = true;
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // The finally block runs on success and on failure, so the dialog is hidden
                    // whenever a response arrives.
                    if(pd.isShowing())
                        pd.dismiss();

                    // First pass only: the saved id gives the name, getIndex finds its row, and
                    // setSelection fires the country listener, which loads the states. For
                    // example, saved id "5" mapped to a name at row 3 selects row 3.
                    if(!isSpinnerSet)
                    {
                        String countryStr = countryMap.get(Integer.valueOf(valueParams.get("shipcountryid")));
                        countryPos = getIndex(spCountry, countryStr);
                        spCountry.setSelection(countryPos);
                    }
                }
            }
        });
        d.execute();

    }

    /**
     * Fetches the states of the country whose id is in countryPos and shows them in spState. On
     * the first pass it selects the saved state, which in turn loads the cities.
     */
    public void loadStateSpinner()
    {
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();

        // After the first pass the id is read again from the spinner; during it, the country
        // listener has just stored the id.
        if (isSpinnerSet)
        {
            countryPos = countryMap.inverse().get(spCountry.getSelectedItem());
        }

        stateList.clear();
        stateMap.clear();
        Log.d("Country Pos", String.valueOf(countryPos));

        final String url = getResources().getString(R.string.baseURL) + getResources().getString(R.string.getStateListURL);
        // The id is sent as a decimal string, so id 12 becomes "12".
        stateSpinnerparam.put("countryId", String.valueOf(countryPos));

        DownloadJSONData d = new DownloadJSONData(url, stateSpinnerparam, new Callback()
        {
            @Override
            public void getJSONData(String data)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(data);
                    JSONArray jsonArray = jsonObj.getJSONArray("statedetails");
                    if(jsonArray.length()>0)
                    {
                        for(int i =0; i<jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            stateMap.put(jsonObject.getInt(PARAMETER_ID),jsonObject.getString(PARAMETER_NAME));
                            stateList.add(jsonObject.getString(PARAMETER_NAME));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, stateList);
                        spState.setAdapter(adapter);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(pd.isShowing())
                        pd.dismiss();

                    // Selecting the saved state fires its listener, and loadCitySpinner runs while
                    // the first pass is still open.
                    if(!isSpinnerSet)
                    {
                        String stateStr = stateMap.get(Integer.valueOf(valueParams.get("shipstateid")));
                        statePos = getIndex(spState,stateStr);
                        spState.setSelection(statePos);
                    }
                }
            }
        });
        d.execute();
    }

    /**
     * Fetches the cities of the state whose id is in statePos and shows them in spCity. On the
     * first pass it selects the saved city and then closes that pass.
     */
    public void loadCitySpinner()
    {
        pd.setMessage("Loading...");
        pd.setCancelable(false);
        pd.show();

        if (isSpinnerSet)
        {
            statePos = stateMap.inverse().get(spState.getSelectedItem());
        }

        cityMap.clear();
        cityList.clear();
        Log.d("State Pos", String.valueOf(statePos));
        final String url = getResources().getString(R.string.baseURL) + getResources().getString(R.string.getCityListURL);
        citySpinnerparams.put("stateId", String.valueOf(statePos));

        DownloadJSONData d = new DownloadJSONData(url, citySpinnerparams, new Callback()
        {
            @Override
            public void getJSONData(String data)
            {
                try
                {
                    JSONObject jsonObj = new JSONObject(data);
                    JSONArray jsonArray = jsonObj.getJSONArray("citydetails");
                    if(jsonArray.length()>0)
                    {
                        for(int i =0; i<jsonArray.length(); i++)
                        {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            cityMap.put(jsonObject.getInt(PARAMETER_ID),jsonObject.getString(PARAMETER_NAME));
                            cityList.add(jsonObject.getString(PARAMETER_NAME));
                        }

                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getBaseContext(), android.R.layout.simple_spinner_dropdown_item, cityList);
                        spCity.setAdapter(adapter);
                    }
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    if(pd.isShowing())
                        pd.dismiss();

                    if(!isSpinnerSet)
                    {
                        String cityStr = cityMap.get(Integer.valueOf(valueParams.get("shipcityid")));
                        spCity.setSelection(getIndex(spCity,cityStr));
                        // Set last in the chain, so the saved country, state and city have all
                        // been applied before later loads stop preselecting saved values.
                        isSpinnerSet = true;
                    }
                }
            }
        });
        d.execute();
    }

    public boolean validation()
    {
        String add1 = etShipAdd1.getText().toString();
        String add2 = etShipAdd2.getText().toString();
        String add3 = etShipAdd3.getText().toString();
        String pincode = etPinCode.getText().toString();

        // A list that failed to load or is still loading has no selected item: it counts as unselected
        Object countryName = spCountry.getSelectedItem();
        int len = pincode.length();
        int countryId = countryName == null ? 0 : countryMap.inverse().get(countryName);
        int stateId;
        int cityId;

        // Row 0 of the country or state spinner forces the lower ids to 0, so validation asks for
        // the state or city instead of reading whatever those spinners still show.
        if(spCountry.getSelectedItemPosition()==0)
        {
            stateId = 0;
            cityId = 0;
        }
        else
        {
            if(spState.getSelectedItemPosition()==0)
            {
                stateId = 0;
                cityId = 0;
            }
            else
            {
                Object statenm = spState.getSelectedItem();
                Object cityNm = spCity.getSelectedItem();
                stateId = statenm == null ? 0 : stateMap.inverse().get(statenm);
                cityId = cityNm == null ? 0 : cityMap.inverse().get(cityNm);
            }
        }

        if (add1.equals(""))
        {
            etShipAdd1.setBackgroundResource(R.drawable.rectanglebox_redborder);
            // Focus is requested in a posted Runnable, so it runs after the current event,
            // together with the red border that marks the field.
            etShipAdd1.post(new Runnable()
            {
                @Override
                public void run()
                {
                    etShipAdd1.requestFocus();
                }
            });

            Toast.makeText(getBaseContext(), "Enter Billing Address", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (countryId == 0)
        {
            Toast.makeText(getBaseContext(), "Select Billing Country", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (stateId == 0)
        {
            Toast.makeText(getBaseContext(), "Select Billing State", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (cityId == 0)
        {
            Toast.makeText(getBaseContext(), "Select Billing City", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (pincode.equals(""))
        {
            etPinCode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPinCode.post(new Runnable()
            {
                @Override
                public void run()
                {
                    etPinCode.requestFocus();
                }
            });

            Toast.makeText(getBaseContext(), "Enter Billing Pincode", Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (len < 6 && len >0)
        {
            // Empty pincodes are caught just above, so this branch sees lengths 1 to 5: "12345" is
            // rejected, while "123456" and any longer value pass.
            etPinCode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPinCode.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getBaseContext(), "Pincode must be 6 characters long", Toast.LENGTH_SHORT).show();
                    etPinCode.requestFocusFromTouch();
                    etPinCode.requestFocus();
                }
            });

            return false;
        }
        else
        {
            // Ids go as decimal strings, so city id 34 becomes "34". The credentials put in
            // onStart travel in the same map.
            updateParams.put("txtShippingAddress1",add1);
            updateParams.put("txtShippingAddress2",add2);
            updateParams.put("txtShippingAddress3",add3);
            updateParams.put("ddlShippingCountry",String.valueOf(countryId));
            updateParams.put("ddlShippingState",String.valueOf(stateId));
            updateParams.put("ddlShippingCity",String.valueOf(cityId));
            updateParams.put("txtShippingPincode",pincode);

            return true;
        }
    }

    /**
     * Copies the saved address lines and pincode into the form, leaving the spinners to the
     * first-pass loads.
     */
    public void setValues()
    {
        etShipAdd1.setText(valueParams.get("shippingadd1"));
        etShipAdd2.setText(valueParams.get("shippingadd2"));
        etShipAdd3.setText(valueParams.get("shippingadd3"));
        etPinCode.setText(valueParams.get("shippincode"));
    }

    /**
     * Reads msg and success from the update response and shows msg as a toast. Any parse failure,
     * including a missing key, replaces msg with a fixed fallback; a response with msg but no
     * success still shows the fallback, because getBoolean throws after msg was set.
     */
    public void displayMsg(String data)
    {
        try
        {
            JSONObject jsonObj = new JSONObject(data);
            msg = jsonObj.getString("msg");
            // Stays true once an update has succeeded, so the caller reloads what was saved
            success = jsonObj.getBoolean("success") || success;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            msg = "Could not update, please try again";
        }
        finally
        {
            // Shown for both outcomes, then the progress dialog from the update click is hidden.
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();

            if (pd.isShowing())
                pd.dismiss();

        }

    }

    /**
     * Returns the first row whose text equals myString ignoring case, or -1 when none does; for
     * example "delhi" matches a row "Delhi". A null myString matches no row.
     */
    private int getIndex(Spinner spinner, String myString)
    {
        for (int i=0;i<spinner.getCount();i++)
        {
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString))
                return i;
        }
        return -1;
    }

    /**
     * Reports through the result code whether any update succeeded during this visit, 200 if so
     * and 201 otherwise. The returned Intent carries no extras.
     */
    @Override
    public void onBackPressed()
    {
        Intent i = new Intent();
        if(success)
            setResult(200, i);
        else
            setResult(201, i);

        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The toolbar's up arrow goes through onBackPressed, so it returns the same result
            // code as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Each call to finish, including those from the back and up paths, plays the slide-out
     * animation.
     */
    @Override
    public void finish()
    {
        super.finish();

        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
