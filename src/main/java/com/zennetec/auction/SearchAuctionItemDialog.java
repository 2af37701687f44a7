/*
 * Builds an auction search dialog whose text fields and dropdowns are pre-filled from a
 * "parameters" map in the fragment arguments. Its Search button hands a fresh map of form fields
 * back to the hosting activity through SearchResponseListener. The auction list is fetched first,
 * and the auction selection then drives fetching of the category and material lists filtered by
 * auction id. Each list is kept in a bidirectional map from server id to display name, so the
 * spinners show names while the search sends ids. A loading dialog is shown before the auction
 * request and dismissed when a material response arrives.
 */
package com.zennetec.auction;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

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

public class SearchAuctionItemDialog extends DialogFragment {

    /**
     * Previous search values read from the arguments; its keys match those the Search button
     * writes, so reopening the dialog with the last result restores that search.
     */
    HashMap<String, String> parameters;
    /**
     * Static, so the value from the latest setAuctionSearchType call is shared by every instance
     * and is sent as the "type" filter of the auction request.
     */
    static String type;
    Spinner spAuction, spCategory, spMaterial, spPriceRange, spDenomination;
    EditText etKeyword, etLotRangeFrom, etLotRangeTo;
    ImageButton ibReset;

    /**
     * Id-to-name maps for each server list; the inverse lookup turns a selected name back into its
     * id. Each map is replaced on every response, so it is null until its first response arrives.
     */
    BiMap<Integer, String> biMapAuction, biMapCategory, biMapMaterial;
    SearchResponseListener listener;
    View view;
    LoadingDialog loadingDialog;
    /**
     * 0 until setDropDown("material") runs, then 1 for the rest of this instance's life; while it
     * is 0, category and material responses restore the saved selection.
     */
    int savedChoicesRestored = 0;

    public interface SearchResponseListener{
        void searchAuctionItem(HashMap<String, String> parameters);
    }

    /**
     * Stores the type statically and returns a new dialog; the caller must still set arguments
     * holding a "parameters" HashMap before showing it, because onCreateDialog reads it without a
     * null check.
     */
    public static SearchAuctionItemDialog setAuctionSearchType(String type){
        SearchAuctionItemDialog.type = type;
        return new SearchAuctionItemDialog();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the activity doesn't implement SearchResponseListener the cast fails, the exception
        // is only logged, and listener stays null.
        try{
            this.listener = (SearchResponseListener) activity;
        }catch (Exception e){
            Log.d("",e.toString());
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // getArguments() must hold a serializable HashMap under "parameters"; setSearchCriteria
        // and setDropDown both read it.
        parameters = (HashMap<String, String>) getArguments().getSerializable("parameters");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setPositiveButton("Search", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                String s_keyword, s_lotFrom, s_auction, s_category, s_material, s_lotTo, s_priceRange;

                // A new map is built on each click, so incoming parameters carry over only as far
                // as they are still shown in the form.
                HashMap<String, String> searchParameters = new HashMap<String, String>();

                s_keyword = etKeyword.getText().toString();
                searchParameters.put("txtKeyword", s_keyword);
                s_lotFrom = etLotRangeFrom.getText().toString();
                searchParameters.put("txtLotNo", s_lotFrom);
                // Converts the selected name back to its id; if the name is missing from the map
                // the Integer is null and String.valueOf yields the text "null". A spinner whose
                // list has not arrived or is empty has nothing selected and sends "0", as its
                // placeholder does.
                s_auction = spAuction.getSelectedItem() == null ? "0" : String.valueOf(biMapAuction.inverse().get(spAuction.getSelectedItem().toString()));
                searchParameters.put("ddlAuctionNo", s_auction);
                s_category = spCategory.getSelectedItem() == null ? "0" : String.valueOf(biMapCategory.inverse().get(spCategory.getSelectedItem().toString()));
                searchParameters.put("ddlCategory", s_category);
                s_material = spMaterial.getSelectedItem() == null ? "0" : String.valueOf(biMapMaterial.inverse().get(spMaterial.getSelectedItem().toString()));
                searchParameters.put("ddlMaterial", s_material);

                // An empty end-lot field is sent as "0"; the start-lot field is sent as typed,
                // even when empty.
                if(etLotRangeTo.getText().toString().equals("")){
                    searchParameters.put("txtEndLotNo", "0");
                }else {
                    s_lotTo = etLotRangeTo.getText().toString();
                    searchParameters.put("txtEndLotNo", s_lotTo);
                }

                s_priceRange = spPriceRange.getSelectedItem().toString();

                // Maps the sort label to the server value, so "Low To High" becomes "asc"; any
                // other label is sent unchanged.
                switch (s_priceRange){
                    case "High To Low":
                        s_priceRange = "desc";
                        break;
                    case "Low To High":
                        s_priceRange = "asc";
                        break;
                    case "--Select Price Range--":
                        s_priceRange = "0";
                        break;
                }

                searchParameters.put("ddlPriceRange",s_priceRange);

                listener.searchAuctionItem(searchParameters);
            }
        }).setNegativeButton("Cancel", null);

        // The view must be inflated and set before initializeAllComponents looks up every widget
        // in it; the three setup calls then run in this order so widgets exist before lists load
        // and text is restored.
        view = getActivity().getLayoutInflater().inflate(R.layout.fragment_seatch_auction, null);
        builder.setView(view);

        initializeAllComponents();
        fillAllSpinners();
        setSearchCriteria();

        return builder.create();
    }

    void initializeAllComponents(){
        spAuction = view.findViewById(R.id.sp_auction);
        spCategory = view.findViewById(R.id.sp_category);
        spMaterial = view.findViewById(R.id.sp_material);
        spPriceRange =  view.findViewById(R.id.sp_price_range);
        spDenomination =  view.findViewById(R.id.sp_denomination);
        etKeyword = view.findViewById(R.id.et_keyword);
        etLotRangeFrom = view.findViewById(R.id.et_lot_range_from);
        etLotRangeTo = view.findViewById(R.id.et_lot_range_to);
        ibReset = view.findViewById(R.id.ib_reset);

        // Position 0 is treated as no auction and reloads unfiltered category and material lists
        // with id -1; any other position looks up the auction id, so a code mapped from id 12
        // reloads both lists with auctionId "12". This listener is also what loads those lists
        // when fillAuctionSpinner restores a saved auction.
        spAuction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if(position == 0){
                    fillCategorySpinner(-1);
                    fillMaterialSpinner(-1);
                }else {
                    String s_auction = spAuction.getSelectedItem().toString();
                    int s_auction_id = biMapAuction.inverse().get(s_auction);
                    fillCategorySpinner(s_auction_id);
                    fillMaterialSpinner(s_auction_id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        spDenomination.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each non-placeholder choice appends a space and the denomination text to
                // whatever the keyword already holds, so picking twice appends twice.
                if(position != 0){
                    String s_keyword = etKeyword.getText().toString();
                    String s_denomination = spDenomination.getSelectedItem().toString();

                    etKeyword.setText(s_keyword+" "+s_denomination);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Clears the text and returns every spinner to position 0; moving the auction spinner to 0
        // triggers its listener, which reloads the unfiltered category and material lists.
        ibReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                etKeyword.setText("");
                etLotRangeTo.setText("");
                etLotRangeFrom.setText("");
                spAuction.setSelection(0);
                spCategory.setSelection(0);
                spMaterial.setSelection(0);
                spPriceRange.setSelection(0);
                spDenomination.setSelection(0);
            }
        });

    }

    void fillAllSpinners(){

        // Without a connection only the no-internet dialog is shown and no list is requested, so
        // the spinners get no adapters.
        boolean isInternetOn = ConnectionDetector.checkConnection(getActivity());
        if (isInternetOn){
            loadingDialog = new LoadingDialog();
            loadingDialog.show(getActivity().getSupportFragmentManager(),"LOADING");

            fillAuctionSpinner();
        }else {
            new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "no Internet");
        }
    }

    /**
     * Requests the auctions for the current type, fills the auction spinner with their codes and
     * restores the saved auction. When no saved auction exists, setDropDown returns -1 and the
     * unfiltered category and material lists are loaded directly; otherwise those loads come from
     * the auction spinner's selection listener.
     */
    void fillAuctionSpinner(){
        String auctionUrl = getString(R.string.baseURL) + getString(R.string.getAuctionsURL);

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("type", type);

        DownloadJSONData jsonData = new DownloadJSONData(auctionUrl, params, new Callback() {
            @Override
            public void getJSONData(String data) {
                try{
                    // Any parse error is caught and printed, leaving the spinner as it was.
                    JSONArray mainArray = new JSONObject(data).getJSONArray("auctiondetails");

                    biMapAuction = HashBiMap.create();

                    for(int i=0; i<mainArray.length(); i++){
                        JSONObject object = mainArray.getJSONObject(i);
                        biMapAuction.put(object.getInt("auctionid"), object.getString("auctioncode"));
                    }

                    ArrayList<String> auctionCodes = new ArrayList<String>(biMapAuction.values());

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, auctionCodes);
                    spAuction.setAdapter(arrayAdapter);

                    // Must run after setAdapter, since setDropDown looks up the position in the
                    // spinner's current adapter.
                    int auctionId = setDropDown("auction");
                    Log.d("SPINNER", auctionId+"");

                    if(auctionId == -1){
                        fillCategorySpinner(auctionId);
                        fillMaterialSpinner(auctionId);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        jsonData.execute();
    }

    /**
     * A -1 id sends null parameters to request every category; any other id asks only for that
     * auction's categories.
     */
    void fillCategorySpinner(final int auctionId){
        String categoryUrl = getString(R.string.baseURL) + getString(R.string.getAuctionCategoryURL);
        HashMap<String, String> params;
        if(auctionId != -1){
            params = new HashMap<String, String>();
            params.put("auctionId", String.valueOf(auctionId));
        }else {
            params = null;
        }

        DownloadJSONData jsonData = new DownloadJSONData(categoryUrl, params, new Callback() {
            @Override
            public void getJSONData(String data) {
                try{
                    JSONArray mainArray = new JSONObject(data).getJSONArray("categorydetails");
                    biMapCategory = HashBiMap.create();

                    for(int i=0; i<mainArray.length(); i++){
                        JSONObject object = mainArray.getJSONObject(i);
                        biMapCategory.put(object.getInt("id"), object.getString("name"));
                    }

                    ArrayList<String> categoryList = new ArrayList<String>(biMapCategory.values());

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, categoryList);
                    spCategory.setAdapter(arrayAdapter);
                    Log.d("Category Array adapter", "Setting");
                    Log.d("FLAG",savedChoicesRestored+"");
                    // The saved category is restored only before the first material restore sets
                    // savedChoicesRestored to 1, so later auction changes keep whatever the new list selects.
                    if(savedChoicesRestored == 0){
                        setDropDown("category");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        jsonData.execute();
    }

    /**
     * Same request pattern as fillCategorySpinner against the material endpoint; this response
     * also ends the loading dialog.
     */
    void fillMaterialSpinner(final int auctionId){
        String materialsUrl = getString(R.string.baseURL) + getString(R.string.getMaterialURL);

        HashMap<String, String> params;
        if(auctionId != -1) {
            params = new HashMap<String, String>();
            params.put("auctionId", String.valueOf(auctionId));
        }else {
            params = null;
        }

        DownloadJSONData jsonData = new DownloadJSONData(materialsUrl, params, new Callback() {
            @Override
            public void getJSONData(String data) {
                try{
                    JSONArray mainArray = new JSONObject(data).getJSONArray("materialdetails");
                    biMapMaterial = HashBiMap.create();

                    for(int i=0; i<mainArray.length(); i++){
                        JSONObject object = mainArray.getJSONObject(i);
                        biMapMaterial.put(object.getInt("id"), object.getString("name"));
                    }

                    ArrayList<String> materialList = new ArrayList<String>(biMapMaterial.values());

                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(),
                            android.R.layout.simple_spinner_dropdown_item, materialList);
                    spMaterial.setAdapter(arrayAdapter);
                    // setDropDown("material") sets savedChoicesRestored to 1 even when no material was saved.
                    if(savedChoicesRestored == 0){
                        setDropDown("material");
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    // Dismissed here on success or failure, since the auction and category
                    // callbacks never dismiss it.
                    loadingDialog.dismiss();
                }
            }
        });
        jsonData.execute();
    }

    /**
     * Selects the saved id for the named spinner by mapping the id to a name through its bimap,
     * then the name to an adapter position. It returns that id whenever the key is present and -1
     * otherwise. For example, ddlAuctionNo "5" selects the entry whose code maps from 5 and
     * returns 5.
     */
    int setDropDown(String spinner){
        switch (spinner){
            case "auction":
                if(parameters.containsKey("ddlAuctionNo")){
                    // A non-numeric value such as "null" throws here, and the exception reaches
                    // the catch in the calling response callback.
                    int auctionId = Integer.parseInt(parameters.get("ddlAuctionNo"));
                    System.out.println("Auction id "+auctionId);
                    System.out.println("Auction code "+biMapAuction.get(auctionId));
                    spAuction.setSelection(((ArrayAdapter<String>) spAuction.getAdapter()).getPosition(biMapAuction.get(auctionId)));
                    return auctionId;
                }
                break;
            case "category":
                if(parameters.containsKey("ddlCategory")){
                    int categoryId = Integer.parseInt(parameters.get("ddlCategory"));
                    System.out.println("Category id "+categoryId);
                    System.out.println("Category " +biMapCategory.get(categoryId));
                    spCategory.setSelection(((ArrayAdapter<String>) spCategory.getAdapter()).getPosition(biMapCategory.get(categoryId)));
                    return categoryId;
                }
                break;
            case "material":
                savedChoicesRestored = 1;
                if(parameters.containsKey("ddlMaterial")){
                    int materialId = Integer.parseInt(parameters.get("ddlMaterial"));
                    System.out.println("Material id "+materialId);
                    System.out.println("Material "+biMapMaterial.get(materialId));
                    spMaterial.setSelection(((ArrayAdapter<String>) spMaterial.getAdapter()).getPosition(biMapMaterial.get(materialId)));
                    return materialId;
                }
                break;
        }
        return -1;
    }

    void setSearchCriteria(){

        // Restores the text fields and the price sort; dropdowns backed by server lists are
        // restored later by setDropDown once their data arrives.
        if(parameters.size() != 0){
            if(parameters.containsKey("txtKeyword")){
                etKeyword.setText(parameters.get("txtKeyword"));
            }

            if(parameters.containsKey("txtLotNo")){
                etLotRangeFrom.setText(parameters.get("txtLotNo"));
            }

            if(parameters.containsKey("txtEndLotNo")){
                etLotRangeTo.setText(parameters.get("txtEndLotNo"));
            }

            if(parameters.containsKey("ddlPriceRange")){
                String priceRange = parameters.get("ddlPriceRange");
                // These positions must match the spinner's order: placeholder, then "High To Low",
                // then "Low To High", the reverse of the mapping in the Search handler.
                switch (priceRange){
                    case "desc":
                        spPriceRange.setSelection(1);
                        break;
                    case "asc":
                        spPriceRange.setSelection(2);
                        break;
                    case "0":
                        spPriceRange.setSelection(0);
                }
            }
        }
    }
}
