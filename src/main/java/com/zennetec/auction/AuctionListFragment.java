/*
 * Lists the auctions of one type, fetched as JSON from the server and shown in a RecyclerView,
 * where each row can open a detail screen or download its catalogue PDF. onCreateView resets the
 * list and the loaded flag, onStart wires the views and calls loadAuctions while nothing has
 * loaded, and getJSONData fills the list and switches between the list and a message view. A
 * download click stores the URL and filename in fields. askPermission then either starts
 * DownloadDocumentManager at once or asks for storage permission, and onRequestPermissionsResult
 * starts the same service from those fields.
 */
package com.zennetec.auction;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadDocumentManager;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AuctionListFragment extends Fragment implements Callback {

    /**
     * Type string from the arguments; it is compared below against "currentitemsearch",
     * "eauctionsearch" and "archivesearch" to pick the request parameter, the empty-list text, the
     * bidding-date visibility and the download branch.
     */
    String auctionType;
    /**
     * Filled only by getJSONData and read by the adapter by position; recreated empty in
     * onCreateView so a new view starts with no rows.
     */
    List<ArchiveAuction> archiveAuctionList;
    /**
     * Set by a download click and read later by askPermission or onRequestPermissionsResult, so it
     * must outlive the click; the permission answer arrives in a separate callback.
     */
    String built_url;
    String filename;
    /**
     * Created empty in onStart and never filled here; it is sent as the "parameters" extra of the
     * download service.
     */
    HashMap<String, String> downloadParams;
    /**
     * Created and shown by loadAuctions and dismissed in getJSONData's finally block, so
     * getJSONData relies on loadAuctions having run first.
     */
    ProgressDialog progressDialog;
    RecyclerView recyclerView;
    View view;
    TextView tvNoAuctionAvailable;
    /**
     * Stops onStart from fetching again after a successful parse, for example when the user comes
     * back from the detail screen.
     */
    boolean loaded = false;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reads the value stored by newInstance; getArguments is null for a fragment built without
        // arguments, so creation should go through newInstance.
        auctionType = getArguments().getString("type");
        archiveAuctionList = new ArrayList<ArchiveAuction>();
        // Reset together with the list so that a recreated view fetches its rows again.
        loaded = false;
        view = inflater.inflate(R.layout.layout_recyclerview, container, false);
        return view;
    }

    /**
     * Keeps the type in the arguments Bundle, which the framework restores when it recreates the
     * fragment, rather than in a constructor parameter.
     */
    public static AuctionListFragment newInstance(String auctionType) {
        AuctionListFragment auctionListFragment = new AuctionListFragment();
        Bundle arguments = new Bundle();
        arguments.putString("type", auctionType);
        auctionListFragment.setArguments(arguments);
        return auctionListFragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up in the layout inflated by onCreateView, which runs before onStart.
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        tvNoAuctionAvailable = (TextView) view.findViewById(R.id.tv_no_data_available);
        downloadParams = new HashMap<String, String>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // loaded becomes true only after a successful parse, so a failed or skipped fetch is
        // retried on the next start.
        if (!loaded) {
            loadAuctions();
        }
    }

    void loadAuctions() {
        // With no connection, no request or dialog is made and loaded stays false, so the next
        // onStart tries again.
        if (ConnectionDetector.checkConnection(getActivity())) {
            HashMap<String, String> params = new HashMap<>();
            params.put("type", auctionType);
            progressDialog = new ProgressDialog(getActivity());
            // A non-cancelable dialog blocks input until getJSONData dismisses it.
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading...");
            progressDialog.show();
            // The fragment passes itself as the Callback, so the response text arrives in
            // getJSONData.
            new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.getAuctionsURL), params, this).execute();
        } else {
            new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
        }
    }

    /**
     * Expects an "auctiondetails" array whose objects each carry the six string keys read below; a
     * missing key or malformed text throws, and the catch then shows a retry message without
     * setting an adapter.
     */
    @Override
    public void getJSONData(String jsonString) {
        try {
            JSONObject jobj = new JSONObject(jsonString);
            JSONArray jsonArray = jobj.getJSONArray("auctiondetails");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String auction_code = jsonObject.getString("auctioncode");
                String auction_id = jsonObject.getString("auctionid");
                String city = jsonObject.getString("city");
                String onFloorBiddingDate = jsonObject.getString("onfloorbidding");
                String priceRealizationDocPath = jsonObject.getString("pricerealizationdocpath");
                String cataloguePath = jsonObject.getString("catalougepdfpath");
                ArchiveAuction archiveAuction;
                // Entries whose auctionid is "0" are skipped; ids "12", "0" and "15" give two
                // rows, and a response holding only "0" ids shows the empty message.
                if (!auction_id.equals("0")) {
                    archiveAuction = new ArchiveAuction(auction_id, auction_code, city, onFloorBiddingDate, priceRealizationDocPath, cataloguePath);
                    archiveAuctionList.add(archiveAuction);
                }
            }
            // When empty, the list is hidden and the text depends on type: "archivesearch" gets
            // the archive wording and every other type the current-auction wording.
            if (archiveAuctionList.size() == 0) {
                recyclerView.setVisibility(View.GONE);
                tvNoAuctionAvailable.setVisibility(View.VISIBLE);
                if (auctionType.equals("archivesearch")) {
                    tvNoAuctionAvailable.setText("There are no archive auctions");
                } else {
                    tvNoAuctionAvailable.setText("There is no current auction");
                }
            } else {
                tvNoAuctionAvailable.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                // The adapter reads archiveAuctionList directly, so setting it after the loop
                // shows every parsed row.
                recyclerView.setAdapter(new AuctionAdapter());
            }
            // Set only on this success path, so an exception leaves the next onStart free to
            // retry.
            loaded = true;
        } catch (Exception ex) {
            ex.printStackTrace();
            tvNoAuctionAvailable.setVisibility(View.VISIBLE);
            tvNoAuctionAvailable.setText("Could not load, please try again");
        } finally {
            // Runs on both success and failure, so the blocking dialog does not stay on screen.
            progressDialog.dismiss();
        }
    }

    /**
     * getItemCount returns the size of archiveAuctionList and binding reads it by position, so the
     * list must not change unless the adapter is replaced or notified.
     */
    class AuctionAdapter extends RecyclerView.Adapter<AuctionAdapter.AuctionViewHolder> {

        class AuctionViewHolder extends RecyclerView.ViewHolder {
            TextView tvAuctionCode;
            TextView tvAuctionCity;
            TextView tvOnFloorBiddingDate;
            ImageButton ibDownload;
            LinearLayout llOnFloorBidding;

            /**
             * Looks up the row's child views once per holder, so binding needs no lookups.
             */
            AuctionViewHolder(View itemView) {
                super(itemView);
                tvAuctionCode = (TextView) itemView.findViewById(R.id.tv_auction_code);
                tvAuctionCity = (TextView) itemView.findViewById(R.id.tv_auction_city);
                tvOnFloorBiddingDate = (TextView) itemView.findViewById(R.id.tv_auction_onfloorbiddingdate);
                ibDownload = (ImageButton) itemView.findViewById(R.id.ib_download);
                llOnFloorBidding = (LinearLayout) itemView.findViewById(R.id.ll_on_floor_bidding_date);
            }
        }

        @Override
        public AuctionAdapter.AuctionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated with the parent for layout params but not attached, since RecyclerView
            // attaches rows itself.
            View v = getActivity().getLayoutInflater().inflate(R.layout.row_auction_list, parent, false);
            return new AuctionAdapter.AuctionViewHolder(v);
        }

        @Override
        public void onBindViewHolder(AuctionAdapter.AuctionViewHolder holder, int position) {

            final ArchiveAuction auction = archiveAuctionList.get(position);
            holder.tvAuctionCode.setText(auction.getAuctionCode().trim());
            holder.tvAuctionCity.setText(auction.getCity());
            holder.tvOnFloorBiddingDate.setText(auction.getOnFloorBiddingDate());
            // Both branches set visibility because holders are reused across rows; INVISIBLE hides
            // the bidding date for e-auctions but keeps its space in the row.
            if (auctionType.equals("eauctionsearch")) {
                holder.llOnFloorBidding.setVisibility(View.INVISIBLE);
            } else {
                holder.llOnFloorBidding.setVisibility(View.VISIBLE);
            }

            holder.ibDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String baseURL = getResources().getString(R.string.baseURL);

                    // All three branches do the same work: an empty catalogue path shows a toast;
                    // otherwise the URL is built, a filename is taken from it and, if online,
                    // askPermission runs. Any other type does nothing on click.
                    switch (auctionType) {
                        case "currentitemsearch":
                            if (auction.getCataloguePath().equals("")) {
                                Toast.makeText(getContext(), "Document is not available", Toast.LENGTH_SHORT).show();
                            } else {
                                // Example: baseURL "B" and path "docs/a.pdf" give "B/docs/a.pdf",
                                // which splits into "B", "docs" and "a.pdf"; the loop keeps the
                                // last token containing ".pdf", so filename becomes "a.pdf". If no
                                // token contains ".pdf", filename keeps its earlier value.
                                built_url = baseURL + "/" + auction.getCataloguePath();
                                String[] tokens = built_url.split("/");
                                for (int i = 0; i < tokens.length; i++) {
                                    if (tokens[i].contains(".pdf"))
                                        filename = tokens[i]; // A simple method of parsing filename from URL
                                }
                                if (ConnectionDetector.checkConnection(getActivity()))
                                    askPermission();
                                else
                                    new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                            }
                            break;


                        case "eauctionsearch":
                            String path = auction.getCataloguePath();
                            Log.v("DownloadDoc", "fdffffffff" + path);
                            if (path.equals("")) {
                                Toast.makeText(getContext(), "Document is not available!", Toast.LENGTH_SHORT).show();
                            } else {

                                built_url = baseURL + "/" + auction.getCataloguePath();
                                String[] tokens = built_url.split("/");
                                for (int i = 0; i < tokens.length; i++) {
                                    if (tokens[i].contains(".pdf"))
                                        filename = tokens[i]; // A simple method of parsing filename from URL
                                }
                                if (ConnectionDetector.checkConnection(getActivity()))
                                    askPermission();
                                else
                                    new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                            }
                            break;


                        case "archivesearch":
                            if (!auction.getCataloguePath().equals("")) {
                                built_url = baseURL + "/" + auction.getCataloguePath();
                                String[] tokens = built_url.split("/");
                                for (int i = 0; i < tokens.length; i++) {
                                    if (tokens[i].contains(".pdf"))
                                        filename = tokens[i]; // A simple method of parsing filename from URL
                                }
                                if (ConnectionDetector.checkConnection(getActivity()))
                                    askPermission();
                                else
                                    new NoInternetDialog().show(getActivity().getSupportFragmentManager(), "No Internet");
                            } else
                                Toast.makeText(getContext(), "Document is not available!", Toast.LENGTH_SHORT).show();
                            break;

                    }
                }
            });

            // A row tap opens the detail screen with the auction id and type, and the transition
            // slides it in from the right.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), AuctionCategoryDetailActivity.class);
                    i.putExtra("auctionId", auction.getAuctionId());
                    i.putExtra("type", auctionType);
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                }
            });
        }

        @Override
        public int getItemCount() {
            return archiveAuctionList.size();
        }
    }

    /**
     * Starts the download service at once when write permission is held; otherwise it asks for it
     * and leaves the start to onRequestPermissionsResult. Both paths read built_url and filename,
     * so a click must set them first.
     */
    public void askPermission() {

        int permissionCheck = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            Log.v("DownloadDoc", "" + built_url);
            Log.d("PERMISSION", "DOWNLOADING DOC");
            Intent intent = new Intent(getContext(), DownloadDocumentManager.class);
            intent.putExtra("url", built_url);
            intent.putExtra("filename", filename);
            // HashMap is Serializable, so the map travels as a Serializable extra.
            intent.putExtra("parameters", downloadParams);
            Toast.makeText(getContext(), "Downloading File...", Toast.LENGTH_SHORT).show();
            Log.d("DOWNLOAD URL", built_url);
            getContext().startService(intent);

        } else {
            Log.d("PERMISSION", "REQUEST PERMISSION");
            // The fragment's own requestPermissions sends the answer to this fragment's
            // onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_WRITE_EXTERNAL_STORAGE);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // An empty result array, as when the request is interrupted, counts as denial; on
                // denial nothing is downloaded and only a log line is written.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION", "PERMISSION GRANTED");
                    // Builds the same intent as askPermission from the fields stored before the
                    // request.
                    Intent intent = new Intent(getContext(), DownloadDocumentManager.class);
                    intent.putExtra("url", built_url);
                    intent.putExtra("filename", filename);
                    intent.putExtra("parameters", downloadParams);
                    Toast.makeText(getContext(), "Downloading File...", Toast.LENGTH_SHORT).show();
                    Log.d("DOWNLOAD URL", built_url);
                    getContext().startService(intent);
                } else {
                    Log.d("AFTER PERMISSION", "Permission Denied");
                }
                return;
            }
        }
    }

}
