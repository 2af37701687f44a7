/*
 * Shows one sub-lot of an auction from the fragment's argument bundle: its category, material,
 * auction code, lot number and description, plus an image that Picasso loads asynchronously.
 * Tapping the image opens ZoomImageActivity with the large-image URL. Tapping the download link
 * first checks connectivity. It then starts the DownloadDocumentManager service for the large
 * image at once, or asks for write-storage permission and starts the service from the permission
 * callback. The layout view, the large-image URL and the derived file name are kept in fields so
 * that these later callbacks can reach them after onStart has set them.
 */
package com.zennetec.auction;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadDocumentManager;
import com.zennetec.utility.NoInternetDialog;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.HashMap;

public class SubLotFragment extends Fragment {

    /**
     * Inflated layout, set in onCreateView and read by onStart and the failure callback, so
     * onStart relies on onCreateView having run first.
     */
    View view;
    /**
     * Held in a field because Picasso keeps only a weak reference to a Target; a local one could
     * be collected before the image arrives, and then no callback would fire.
     */
    Target target;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_sublot,container,false);
        return view;
    }

    /**
     * Request code that onRequestPermissionsResult matches to recognise this fragment's storage
     * request.
     */
    final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Set in onStart and read when a download starts, which may be later, from the permission
     * callback.
     */
    String filename,largeImage;

    @Override
    public void onStart() {
        super.onStart();

        Bundle bundle = getArguments();

        // Keys must match those the caller put in the arguments; a missing key gives null, which
        // the concatenations below would show as "null".
        String auctioncode = bundle.getString("auctioncode");
        String category = bundle.getString("category");
        String material = bundle.getString("material");
        final String sublotno = bundle.getString("sublotno");
        String description = bundle.getString("description");
        String normalImage = bundle.getString("normalImage");
        largeImage = bundle.getString("largeImage");

        // Saved file name; for example, auction code "A12" and lot "7" give "A12_7.jpg".
        filename = auctioncode+"_"+sublotno+".jpg";

        TextView tvcategory_material = view.findViewById(R.id.tv_category_material);
        TextView tvauctioncode = view.findViewById(R.id.tv_auction_code);
        TextView tvlotno = view.findViewById(R.id.tv_lotno);
        TextView tvDescription = view.findViewById(R.id.tv_item_detail);
        TextView tvDownloadItemImage = view.findViewById(R.id.tv_download_itemimage);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        final ImageView ivItemImage = view.findViewById(R.id.iv_item_image);

        // Picasso calls onPrepareLoad first, then one of onBitmapLoaded or onBitmapFailed, which
        // swaps the progress bar for the image.
        target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                progressBar.setVisibility(View.GONE);
                ivItemImage.setVisibility(View.VISIBLE);
                ivItemImage.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
                // On failure the download link is hidden as well, and the no_image drawable is
                // shown in place of the photo.
                progressBar.setVisibility(View.GONE);
                ((TextView)view.findViewById(R.id.tv_download_itemimage)).setVisibility(View.GONE);

                ivItemImage.setVisibility(View.VISIBLE);
                ivItemImage.setImageResource(R.drawable.no_image);
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
                progressBar.setVisibility(View.VISIBLE);
                ivItemImage.setVisibility(View.GONE);
            }
        };

        // Loads only the normal image here; the large one is used for zoom and download.
        Picasso.with(getActivity()).load(normalImage).error(R.drawable.no_image).into(target);

        tvcategory_material.setText(category+" - "+material);
        tvauctioncode.setText(auctioncode);
        tvlotno.setText("Lot No. "+sublotno);
        tvDescription.setText(description);

        ivItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zoom screen receives the large URL and the lot number as extras.
                Intent intent = new Intent(getActivity(),ZoomImageActivity.class);
                intent.putExtra("imageurl",largeImage);
                intent.putExtra("lotno",sublotno);
                startActivity(intent);
            }
        });

        tvDownloadItemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a connection a dialog is shown instead, and no permission is requested.
                if(ConnectionDetector.checkConnection(getActivity()))
                    askPermission();
                else
                    new NoInternetDialog().show(getActivity().getSupportFragmentManager(),"No Internet");
            }
        });
    }

    public void askPermission() {

        // If the permission is already held, the download starts here; otherwise it starts in
        // onRequestPermissionsResult once granted.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d("PERMISSION","DOWNLOADING DOC");

            HashMap<String,String> mapParms = new HashMap<>();


            // The service receives the URL, the target file name and an empty parameter map as
            // extras.
            Intent intent = new Intent(getActivity(), DownloadDocumentManager.class);
            intent.putExtra("url",largeImage);
            intent.putExtra("filename",filename);
            intent.putExtra("parameters",mapParms);

            Toast.makeText(getActivity(),"Downloading File...",Toast.LENGTH_SHORT).show();
            Log.d("DOWNLOAD URL",largeImage);

            getActivity().startService(intent);

        } else {
            Log.d("PERMISSION","REQUEST PERMISSION");

            // The request is made through the fragment, so the result arrives in this fragment.
            requestPermissions(
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // Only the first result is checked because only one permission was requested; an
                // empty array, as on an interrupted request, counts as denied, and nothing is
                // downloaded.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {

                    Log.d("AFTER PERMISSION","PERMISSION GRANTED");

                    HashMap<String,String> mapParms = new HashMap<>();


                    // Builds the same download intent as askPermission, from the fields set in
                    // onStart.
                    Intent intent = new Intent(getActivity(), DownloadDocumentManager.class);
                    intent.putExtra("url",largeImage);
                    intent.putExtra("filename",filename);
                    intent.putExtra("parameters",mapParms);

                    Toast.makeText(getActivity(),"Downloading File...",Toast.LENGTH_SHORT).show();
                    Log.d("DOWNLOAD URL",largeImage);

                    getActivity().startService(intent);


                } else {
                    Log.d("AFTER PERMISSION","Permission Denied");
                }
                return;
            }
        }
    }
}
