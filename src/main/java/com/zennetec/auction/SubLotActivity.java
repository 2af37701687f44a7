/*
 * Shows the sub-lots of one auction lot as swipeable pages, loading them page by page from the
 * server. onStart reads the lot from the intent's "bundle" extra and attaches a pager adapter.
 * loadSubDetails posts the request, and the activity itself receives the reply as the Callback,
 * storing items in itemList keyed by row index. The adapter builds one SubLotFragment per stored
 * item and asks for the next page as the user nears the end of what has loaded.
 */
package com.zennetec.auction;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SubLotActivity extends AppCompatActivity implements Callback {

    ViewPager viewPager;
    /**
     * Keyed by the server's rowindex; the adapter reads key position+1, so row indexes are
     * expected to start at 1 and run without gaps.
     */
    HashMap<Integer, SubLotItem> itemList;
    ProgressDialog progressDialog;
    /**
     * Set only after a successful response, so returning to the activity does not refetch, while a
     * failed load is retried on the next onStart.
     */
    boolean isLoaded = false;
    String baseURL, auctionCode, auctionWiseItemId;
    int pageno = 1;
    int totalPages = 0;
    int count = 0;
    String category, material;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sublot);

        itemList = new HashMap<Integer, SubLotItem>();
        baseURL = getString(R.string.baseURL);
    }

    @Override
    protected void onStart() {
        super.onStart();

        Bundle bundle = getIntent().getBundleExtra("bundle");
        auctionWiseItemId = bundle.getString("auctionwiseitemid");
        auctionCode = bundle.getString("auctioncode");
        category = bundle.getString("category");
        material = bundle.getString("material");

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Lot No. " + bundle.getString("lotno"));

        viewPager = findViewById(R.id.viewpager);
        // A new adapter is set on every onStart; it reads the shared itemList, so pages that were
        // already loaded show again.
        viewPager.setAdapter(new SubLotPageAdapter(getSupportFragmentManager()));

        if(!isLoaded){
            loadSubDetails();
        }

    }

    void loadSubDetails(){
        String subLotDetailsUrl = baseURL + getString(R.string.sublotDetailsURL);

        if(ConnectionDetector.checkConnection(getBaseContext())) {

            // A load started again before the last reply first closes that load's dialog.
            if (progressDialog != null)
                progressDialog.dismiss();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Please Wait...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("auctioncode", auctionCode);
            // pageno picks which block of maximumRows items is returned; it starts at 1 and is
            // advanced by the adapter.
            parameters.put("maximumRows", getString(R.string.maximumRows));
            parameters.put("pageNo", String.valueOf(pageno));
            parameters.put("auctionitemid", auctionWiseItemId);

            DownloadJSONData jsonData = new DownloadJSONData(subLotDetailsUrl, parameters, this);
            jsonData.execute();
        }else {
            // A next page the adapter asked for is counted back, so it is asked for again later.
            if (isLoaded)
                pageno--;
            new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
        }
    }

    @Override
    public void getJSONData(String data) {
        try {
            JSONObject mainObject = new JSONObject(data);

            // pageno is overwritten by the server's value, so the counter follows the page
            // actually returned.
            totalPages = mainObject.getInt("totalpages");
            pageno = mainObject.getInt("pageno");
            count = mainObject.getInt("count");

            JSONArray itemDetails = mainObject.getJSONArray("itemdetails");

            for(int i=0;i<itemDetails.length(); i++){

                JSONObject singleObject = itemDetails.getJSONObject(i);

                String description = singleObject.getString("description");
                String sublotno = singleObject.getString("sublotno");

                String normalImage = baseURL +"/"+ singleObject.getString("normalimage");
                String largeImage = baseURL +"/"+ singleObject.getString("largeimage");

                SubLotItem subLotItem = new SubLotItem(description, sublotno, normalImage, largeImage);
                // Later pages add to the map rather than replace it, so getCount grows with each
                // page.
                itemList.put(singleObject.getInt("rowindex"), subLotItem);
            }

            // Tells the pager that getCount changed so it can show the newly added pages.
            viewPager.getAdapter().notifyDataSetChanged();
            isLoaded = true;

        }catch (Exception e){
            e.printStackTrace();
            if (isLoaded)
                pageno--;
        }finally {
            // Dismissed on both success and failure; it was created in loadSubDetails, which runs
            // before any response.
            progressDialog.dismiss();
        }
    }

    class SubLotPageAdapter extends FragmentStatePagerAdapter{

        public SubLotPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            Log.d("position", position+"");

            // Starts loading the next page when the pager builds the item four before the end of
            // what is loaded. For example, with 20 items and 3 total pages, building position 16
            // while on page 1 raises pageno to 2 and requests it.
            if(itemList.size()-4 == position && pageno != totalPages){
                pageno++;
                loadSubDetails();
            }

            SubLotFragment subLotFragment = new SubLotFragment();
            // position is 0-based while rowindex keys start at 1, hence the +1.
            SubLotItem item = itemList.get(position+1);

            Log.d("lotno",item.getSublotNo());

            Bundle bundle = new Bundle();
            bundle.putString("description", item.getDescription());
            bundle.putString("sublotno", item.getSublotNo());
            bundle.putString("normalImage", item.getNormalImage());
            bundle.putString("largeImage", item.getLargeImage());
            bundle.putString("auctioncode", auctionCode);
            bundle.putString("category", category);
            bundle.putString("material", material);

            subLotFragment.setArguments(bundle);

            return subLotFragment;
        }

        @Override
        public int getCount() {
            return itemList.size();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
