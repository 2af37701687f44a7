/*
 * Shows a full-screen dialog listing auctions passed in as a JSON string. Each card shows
 * reformatted bidding dates, a catalogue image loaded with Picasso, and buttons to browse the
 * auction's items or download its catalogue PDF. A download click stores the URL and file name in
 * fields, checks connectivity, then calls askPermission. askPermission either starts
 * DownloadDocumentManager at once or asks for storage permission, and onRequestPermissionsResult
 * starts the same service once permission is granted. onSaveInstanceState keeps the pending URL
 * and file name across recreation, and onDestroy records in shared preferences that the dialog
 * should no longer be shown.
 */
package com.zennetec;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.auction.AuctionCategoryDetailActivity;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadDocumentManager;
import com.zennetec.utility.NoInternetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpcomingOrCurrentAuctionDialog extends DialogFragment {
    /**
     * Rows for the adapter, read by index on every bind; each element must carry all the keys
     * onBindViewHolder reads.
     */
    JSONArray jsonArray;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult,
     * so the two must stay equal.
     */
    final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * built_url and filename hold the one pending download; a second click before the permission
     * answer overwrites the first request's values.
     */
    String built_url;
    String filename;
    /**
     * Sent as the "parameters" extra with every download; it is only created in onCreateDialog, so
     * both download paths depend on that having run first.
     */
    HashMap<String, String> downloadParams;
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        downloadParams = new HashMap<>();
        // A download asked for before the activity was recreated still knows its file when the
        // permission answer arrives.
        if (savedInstanceState != null) {
            built_url = savedInstanceState.getString("built_url");
            filename = savedInstanceState.getString("filename");
        }
        // The caller passes the rows as a JSON array string under the "jsonArray" argument key.
        String json=getArguments().getString("jsonArray");
        try{
            // If the argument is missing or not valid JSON, the list is left empty and dismiss is
            // requested; building continues with no rows.
            jsonArray=new JSONArray(json);
        }catch (Exception e)
        {
            e.printStackTrace();
            jsonArray=new JSONArray();
            dismiss();
        }
        android.app.AlertDialog.Builder builder= new android.app.AlertDialog.Builder(getActivity());
        // Inflated with a null root because the view becomes the dialog's content rather than a
        // child of an existing parent.
        View view=getActivity().getLayoutInflater().inflate(R.layout.fragment_upcoming_or_current_auction,null);
        builder.setView(view);
        RecyclerView recyclerView;
        ImageView ivClose;
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        ivClose = (ImageView) view.findViewById(R.id.iv_close);
        // Closing goes through dismiss, which leads to onDestroy and the preference write there.
        ivClose.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        UpcomingAuctionsAdapter upcomingAuctionsAdapter=new UpcomingAuctionsAdapter();
        recyclerView.setAdapter(upcomingAuctionsAdapter);
        // The window size is set on the created dialog so it fills the screen instead of using the
        // default alert width.
        AlertDialog alertDialog=builder.create();
        WindowManager.LayoutParams params=alertDialog.getWindow().getAttributes();
        params.width=ViewGroup.LayoutParams.MATCH_PARENT;
        params.height=ViewGroup.LayoutParams.MATCH_PARENT;
        alertDialog.getWindow().setAttributes(params);
        return alertDialog;
    }
    /**
     * Binds straight from the outer jsonArray, one element per row, so the row count and contents
     * follow that field.
     */
    class UpcomingAuctionsAdapter extends RecyclerView.Adapter<UpcomingAuctionsAdapter.UpcomingAuctionsViewholder> {

        @Override
        public UpcomingAuctionsViewholder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v=getActivity().getLayoutInflater().inflate(R.layout.cardview_upcoming_or_current_auction,parent,false);
            // The cast requires the row layout's root to be a CardView; on versions before
            // Lollipop the elevation is set to zero so no shadow is drawn.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP){
                CardView cv = (CardView) v;
                cv.setCardElevation(0);
                cv.setMaxCardElevation(0);
            }
            return new UpcomingAuctionsViewholder(v);
        }

        @Override
        public void onBindViewHolder(UpcomingAuctionsViewholder holder, final int position) {
            try
            {

                // Every key is read with a throwing getter, so one missing field ends binding
                // through the outer catch and the recycled row keeps whatever its previous
                // position showed.
                JSONObject jsonObject=jsonArray.getJSONObject(position);
                int status=jsonObject.getInt("status");
                final boolean isEAuction=jsonObject.getBoolean("iseauction");
                final String auctionId=jsonObject.getString("auctionid");
                // Path and file name are joined with no separator and later prefixed with baseURL
                // and "/"; for example "img/" plus "a.jpg" loads baseURL + "/img/a.jpg".
                String catalogueImage=jsonObject.getString("catalougeimagepath")+jsonObject.getString("catalougeimage");
                final String cataloguePDFPath=jsonObject.getString("catalougepdfpath");
                final String cataloguePDF=jsonObject.getString("catalougepdf");
                String onlineBiddingStart=jsonObject.getString("onlinebiddingstart");
                String onlineBiddingStartTime=jsonObject.getString("onlinebiddingstarttime");
                String onlineBiddingEnd=jsonObject.getString("onlinebiddingstop");
                String onlineBiddingStopTime=jsonObject.getString("onlinebiddingstoptime");
                String floorBiddingDate=jsonObject.getString("floorbiddingdate");
                String floorBiddingTime=jsonObject.getString("floorbiddingtime");

                try
                {
                    // Date and time arrive as separate strings, are joined with a space and parsed
                    // together; a time of "14:30:00" is shown as "02:30:00 PM" after the weekday
                    // and date. The three results are assigned only after all three parses
                    // succeed, so one bad value leaves all three strings in their raw form.
                    SimpleDateFormat serverFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
                    Date d_onlineBiddingStart=serverFormat.parse(onlineBiddingStart+" "+onlineBiddingStartTime);
                    Date d_onlineBiddingStop=serverFormat.parse(onlineBiddingEnd+" "+onlineBiddingStopTime);
                    Date d_floorBiddingDate=serverFormat.parse(floorBiddingDate+" "+floorBiddingTime);
                    SimpleDateFormat displayFormat=new SimpleDateFormat("EEEE,dd MMMM yyyy, hh:mm:ss a");
                    onlineBiddingStart=displayFormat.format(d_onlineBiddingStart);
                    onlineBiddingEnd=displayFormat.format(d_onlineBiddingStop);
                    floorBiddingDate=displayFormat.format(d_floorBiddingDate);
                }
                catch (Exception e)
                {
                    // unparseable dates are shown as received
                }
                // Status 2 is shown as a current auction; every other value takes the upcoming
                // branch. Both branches set visibility explicitly because holders are reused
                // across positions with different statuses.
                if(status==2)
                {
                    holder.ivDownload.setVisibility(View.VISIBLE);
                    holder.ivViewCatalogue.setVisibility(View.VISIBLE);
                    holder.tvOnlineBidding.setVisibility(View.VISIBLE);
                    holder.tvOnlineStartDate.setVisibility(View.VISIBLE);
                    holder.tvTo.setVisibility(View.VISIBLE);
                    holder.tvFloorDate.setVisibility(View.VISIBLE);
                    holder.tvFloorBidding.setVisibility(View.VISIBLE);
                    holder.tvAuctionDetail.setText(jsonObject.getString("afterauctioncompletetext"));
                    holder.tvAuctionCode.setText("Current Auction "+jsonObject.getString("auctioncode"));
                    holder.tvOnlineStartDate.setText(onlineBiddingStart);
                    holder.tvOnlineEndDate.setText(onlineBiddingEnd);
                    holder.tvFloorDate.setText(floorBiddingDate);
                    // For e-auctions the floor-bidding label and date are hidden again after being
                    // made visible above.
                    if(isEAuction)
                    {
                        holder.tvFloorBidding.setVisibility(View.GONE);
                        holder.tvFloorDate.setVisibility(View.GONE);
                    }
                    else
                    {
                        holder.tvFloorDate.setVisibility(View.VISIBLE);
                        holder.tvFloorBidding.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    // Upcoming auctions show only the pre-auction text and the code; the
                    // catalogue, download and date views are all hidden.
                    holder.tvAuctionDetail.setText(jsonObject.getString("beforeauctioncompletetext"));
                    holder.tvAuctionCode.setText("Upcoming Auction "+jsonObject.getString("auctioncode"));
                    holder.ivViewCatalogue.setVisibility(View.GONE);
                    holder.ivDownload.setVisibility(View.GONE);
                    holder.tvOnlineBidding.setVisibility(View.GONE);
                    holder.tvOnlineStartDate.setVisibility(View.GONE);
                    holder.tvTo.setVisibility(View.GONE);
                    holder.tvFloorDate.setVisibility(View.GONE);
                    holder.tvFloorBidding.setVisibility(View.GONE);
                }
                // Listeners are replaced on each bind so a recycled row opens the auction captured
                // for its current position. The "type" extra selects an e-auction search or a
                // current-item search.
                holder.ivViewCatalogue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent  intent =new Intent(getActivity(),AuctionCategoryDetailActivity.class);
                        intent.putExtra("auctionId",auctionId);
                        intent.putExtra("type",(isEAuction)?"eauctionsearch":"currentitemsearch");
                        startActivity(intent);
                    }
                });

                // Picasso keeps only a weak reference to a Target, so the holder's image view
                // stores it as its tag below; without that strong reference the target can be
                // collected before the image arrives and neither callback fires. A load still
                // running for the position this row showed before is cancelled first.
                if (holder.ivCatalogueImage.getTag() != null)
                    Picasso.with(getActivity()).cancelRequest((Target) holder.ivCatalogueImage.getTag());
                // The target is tied to this holder's image view and progress bar, so its
                // callbacks update whichever row is bound when the image arrives.
                CustomTarget customTarget = new CustomTarget(holder.ivCatalogueImage,holder.progressBar,position);
                Log.d("imageURL",getString(R.string.baseURL)+"/"+catalogueImage);
                // The error drawable matches the one onBitmapFailed sets, so a failed load ends on
                // the same placeholder either way.
                Picasso.with(getActivity())
                        .load(getString(R.string.baseURL)+"/"+catalogueImage)
                        .error(R.drawable.no_image)
                        .into(customTarget);

                holder.ivCatalogueImage.setTag(customTarget);
                holder.ivDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A download needs both a non-empty file name and a non-empty path;
                        // otherwise only a toast is shown.
                        if(!cataloguePDF.equals("") && !cataloguePDFPath.equals(""))
                        {
                            Toast.makeText(getActivity(),
                                    "Downloading file...",
                                    Toast.LENGTH_SHORT).show();
                            // For example, path "docs/" and file "cat.pdf" give baseURL +
                            // "/docs/cat.pdf". The fields are set before the permission check so
                            // onRequestPermissionsResult can still read them after the system
                            // prompt returns.
                            built_url = getString(R.string.baseURL) + "/" + cataloguePDFPath + cataloguePDF;
                            filename = cataloguePDF;
                            Log.d("FILENAME", filename);
                            // Without a connection a NoInternetDialog is shown and nothing starts,
                            // but the fields keep the values just set.
                            if(ConnectionDetector.checkConnection(getActivity()))
                                askPermission();
                            else
                                new NoInternetDialog().show(getActivity().getSupportFragmentManager(),"No Internet");
                        }
                        else
                        {
                            Toast.makeText(getContext(), "File is not available!",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // This is the row count; it is 0 if parsing in onCreateDialog failed.
            return jsonArray.length();
        }
        /**
         * Finds each child view once per inflated row so binding does not search the layout again.
         */
        class UpcomingAuctionsViewholder extends RecyclerView.ViewHolder
        {
            TextView tvAuctionCode;
            TextView tvOnlineStartDate;
            TextView tvOnlineEndDate;
            TextView tvFloorDate;
            ImageView ivDownload;
            ImageView ivCatalogueImage;
            ImageView ivViewCatalogue;
            TextView tvAuctionDetail;
            ProgressBar progressBar;
            TextView tvOnlineBidding,tvFloorBidding,tvTo;

            UpcomingAuctionsViewholder(View itemView) {
                super(itemView);
                tvAuctionCode=(TextView)itemView.findViewById(R.id.tv_auction_code);
                tvOnlineStartDate=(TextView)itemView.findViewById(R.id.tv_online_bidding_starts_at);
                tvOnlineEndDate=(TextView)itemView.findViewById(R.id.tv_online_bidding_ends_at);
                tvFloorDate=(TextView)itemView.findViewById(R.id.tv_floor_bidding_date);
                ivDownload=(ImageView)itemView.findViewById(R.id.iv_download_catalogue);
                ivCatalogueImage=(ImageView)itemView.findViewById(R.id.iv_auction_catalogue_image);
                ivViewCatalogue=(ImageView)itemView.findViewById(R.id.iv_view_catalogue);
                tvAuctionDetail=(TextView)itemView.findViewById(R.id.tv_viewtext);
                progressBar=(ProgressBar)itemView.findViewById(R.id.progressBar);
                tvOnlineBidding=(TextView)itemView.findViewById(R.id.tv_online_bidding);
                tvFloorBidding=(TextView)itemView.findViewById(R.id.tv_floor_bidding);
                tvTo=(TextView)itemView.findViewById(R.id.tv_to);
            }
        }
    }
    /*
    DOWNLOAD PDF CODE
    */

    public void askPermission() {
        // With permission already granted the service starts at once; otherwise the fragment's own
        // requestPermissions is used so the answer comes back to this fragment's
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION", "DOWNLOADING DOC");
            // These extras must match the ones built in onRequestPermissionsResult, since either
            // path may start the download.
            Intent intent = new Intent(getContext(), DownloadDocumentManager.class);
            intent.putExtra("url", built_url);
            intent.putExtra("filename", filename);
            intent.putExtra("parameters", downloadParams);
            Log.d("DOWNLOAD URL", built_url);
            getContext().startService(intent);
        } else {
            Log.d("PERMISSION", "REQUEST PERMISSION");
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, for example from an interrupted request, is treated as a
                // denial; a denial only logs, and tapping download again asks again.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");
                    // Uses the built_url and filename stored at click time, or restored in
                    // onCreateDialog if the activity was recreated while the prompt was open.
                    Intent intent = new Intent(getContext(), DownloadDocumentManager.class);
                    intent.putExtra("url", built_url);
                    intent.putExtra("filename", filename);
                    intent.putExtra("parameters", downloadParams);
                    Log.d("DOWNLOAD URL", built_url);
                    getContext().startService(intent);
                } else {
                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
                return;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved so a permission answer that arrives after recreation can still start the requested
        // download.
        outState.putString("built_url", built_url);
        outState.putString("filename", filename);
    }


    /**
     * Target that shows the row's progress bar while a load runs and swaps in the bitmap or the
     * no_image placeholder when it ends.
     */
    public class CustomTarget implements Target {
        public ImageView imageView;
        public ProgressBar progressBar;
        private int index = -1;

        public CustomTarget(ImageView imageview, ProgressBar progressBar,int index) {
            this.imageView = imageview;
            this.progressBar = progressBar;
            this.index=index;
        }
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // On success the image is shown and the spinner hidden, reversing onPrepareLoad.
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {
            // On failure the spinner is hidden and the placeholder set, so the row never stays in
            // the loading state.
            progressBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.no_image);
        }
        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {
            // Called before the load starts; the image is hidden so an earlier row's bitmap is not
            // shown while the new one loads.
            progressBar.setVisibility(View.VISIBLE);
            imageView.setVisibility(View.GONE);

        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("destroyed");
        // Writes "showUpcomingDialog" as false with commit, which saves synchronously, each time
        // the fragment is destroyed, whether by closing or by recreation.
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG),Context.MODE_PRIVATE);
        sp.edit().putBoolean("showUpcomingDialog",false).commit();
    }
}
