/*
 * Shows the home screen's banner slider and, when the server lists upcoming auctions, a dialog
 * about them. onStart either sends one banner request through DownloadJSONData, guarded by the
 * progress dialog and the loaded flag, or resumes cycling of slides already loaded. getJSONData
 * builds the slides or a welcome line from the reply and sets loaded. onCreateView clears loaded
 * because a new view has an empty slider, and onStop pauses the cycling that onStart resumes.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.DefaultSliderView;

import org.json.JSONArray;
import org.json.JSONObject;

/*
It represents home fragment of app
Urls for images on slider are downloaded from server
*/

public class HomeFragment extends Fragment implements Callback {

    View view;
    SliderLayout sliderLayout;
    PagerIndicator pagerIndicator;
    /**
     * Made anew for each request; while showing it marks a request in flight, and getJSONData
     * dismisses it whatever the reply.
     */
    ProgressDialog progressDialog;
    /**
     * Set only after a reply is parsed without error, so a failed load is tried again on the next
     * onStart.
     */
    boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        // A new view has a new, empty slider, so the banners are loaded again.
        loaded = false;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Looked up on each start, since onCreateView can supply a new view whose slider replaces
        // the old one.
        sliderLayout = (SliderLayout) view.findViewById(R.id.sliderlayout);
        pagerIndicator = (PagerIndicator) view.findViewById(R.id.custom_indicator);
        sliderLayout.setCustomIndicator(pagerIndicator);

        // A load still waiting for its reply, as when the screen is stopped and started again
        // before it arrives, is not sent a second time.
        if (!loaded && (progressDialog == null || !progressDialog.isShowing()))
            loadBannerAndAuctionsDetails();
        else if (loaded)
            sliderLayout.startAutoCycle();
    }

    void loadBannerAndAuctionsDetails() {
        // Without a connection no request is sent and loaded stays false, so the load is tried
        // again on the next onStart.
        if (ConnectionDetector.checkConnection(getActivity())) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            new DownloadJSONData(getResources().getString(R.string.baseURL) + getString(R.string.bannerURL), null, this).execute();
        } else
            new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
    }

    @Override
    public void getJSONData(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);

            // Both arrays must be present; getJSONArray throws otherwise, and the reply then goes
            // to the catch block with loaded left false.
            JSONArray bannerDetails = jsonObject.getJSONArray("bannerdetails");
            JSONArray auctionDetails = jsonObject.getJSONArray("auctiondetails");

            if (auctionDetails.length() != 0) { // if auction details for upcoming auctions is not empty
                // displaying dialog to inform about upcoming auctions if dialog is not disabled
                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
                // A missing key counts as true, so the dialog appears unless the preference was
                // set to false; LoginActivity removes the key each time it starts, restoring the
                // default.
                if (sp.getBoolean("showUpcomingDialog", true)) {
                    UpcomingOrCurrentAuctionDialog upcomingAuctionDialog = new UpcomingOrCurrentAuctionDialog();
                    Bundle bundle = new Bundle();
                    bundle.putString("jsonArray", auctionDetails.toString());
                    upcomingAuctionDialog.setArguments(bundle);
                    upcomingAuctionDialog.show(getActivity().getSupportFragmentManager(), "UPCOMING AUCTIONS");
                }
            }

            String baseUrl = getString(R.string.baseURL);
            TextView tvWelcomeMsg = (TextView) view.findViewById(R.id.tv_welcome_msg);

            // With no banners the slider is hidden and a welcome line with the saved full name, or
            // an empty name if none was stored, takes its place.
            if (bannerDetails.length() == 0) {
                sliderLayout.setVisibility(View.GONE);
                tvWelcomeMsg.setVisibility(View.VISIBLE);
                tvWelcomeMsg.setText("Welcome, " + getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE).getString("fullname", ""));
            } else {
                sliderLayout.setVisibility(View.VISIBLE);
                tvWelcomeMsg.setVisibility(View.GONE);
                for (int i = 0; i < bannerDetails.length(); i++) {
                    // Each image path is joined to the base URL with a slash, for example base B
                    // and path p.png give B/p.png.
                    String imageURL = baseUrl + "/" + bannerDetails.getJSONObject(i).getString("mobileimagepath");
                    DefaultSliderView defaultSliderView = new DefaultSliderView(getActivity());
                    defaultSliderView.setScaleType(BaseSliderView.ScaleType.Fit);
                    defaultSliderView.image(imageURL);
                    sliderLayout.addSlider(defaultSliderView);
                }
                // Cycling set here is paused in onStop and restarted by onStart once loaded is
                // true.
                sliderLayout.setDuration(4000);
                sliderLayout.startAutoCycle(4000, 4000, true);
            }
            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            // isAdded guards the toast, since getActivity returns null once the fragment is
            // detached before the reply arrives.
            if (isAdded())
                Toast.makeText(getActivity(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
        } finally {
            // Dismissed on success and failure alike, which also lets onStart send a new request
            // while loaded is still false.
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        // Stops the slider while the screen is hidden; onStart restarts it only when banners were
        // loaded.
        sliderLayout.stopAutoCycle();
        super.onStop();
    }
}
