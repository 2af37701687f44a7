/*
 * Lists the bid form documents fetched from the server and starts a download service for the one
 * the user picks. onCreateView builds fresh lists and a progress dialog, onStart calls loadData,
 * and loadData's network callback hands the reply to getFormList. getFormList fills three lists
 * (form details, file names, download URLs) that stay in step by index. A row's download button
 * copies its URL and file name into built_url and filename. askPermission then either starts
 * DownloadDocumentManager at once or asks for storage permission, and onRequestPermissionsResult
 * starts the service from those same fields once the permission is granted.
 */
package com.zennetec;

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
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadDocumentManager;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadBidFormFragment extends Fragment {
    /**
     * JSON keys read from every entry of the "formdetails" array.
     */
    final String PARAMETER_BIDFORMDOC = "bidformdoc";
    final String PARAMETER_AUCTIONCODE = "auctioncode";

    View view;
    RecyclerView bidFormRecyclerView;
    private RecyclerView.Adapter adapter;
    ArrayList<FormDetail> formDetailList;
    TextView tvNoDataMsg;
    /**
     * Parallel to formDetailList: index i of each of the three lists describes the same form,
     * which the row click handler relies on.
     */
    ArrayList<String> downloadUrlList,fileNameList;
    ProgressDialog pd;
    boolean loaded = false;
    /**
     * path comes from the latest list reply and is used to build every download URL; filename is
     * overwritten by each row click.
     */
    String path,filename;
    /**
     * Sent as the "parameters" extra of every download intent; nothing in this class adds entries,
     * so it goes out empty unless filled elsewhere.
     */
    HashMap<String,String> downloadParams;
    /**
     * Request code for the storage permission; onRequestPermissionsResult acts only when it gets
     * this value back.
     */
    final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;
    /**
     * Holds the last clicked row's URL between askPermission and the permission result, since the
     * result arrives in a separate callback.
     */
    String built_url;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_download_bidform,container,false);
        bidFormRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        bidFormRecyclerView.setLayoutManager(linearLayoutManager);
        tvNoDataMsg = (TextView) view.findViewById(R.id.tv_no_data_available);
        // A new view has no list yet, so the next start fetches it again.
        loaded = false;
        formDetailList = new ArrayList<>();
        downloadUrlList = new ArrayList<>();
        fileNameList = new ArrayList<>();
        downloadParams = new HashMap<>();
        // A new dialog for each view; loadData shows it and the finally block of getFormList
        // closes it.
        pd = new ProgressDialog(getContext());
        tvNoDataMsg.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The loaded flag keeps a return to this screen from fetching the list again once it has
        // loaded.
        if(!loaded)
            loadData();

    }

    /**
     * The loaded check is repeated here so calls from outside onStart also do nothing once the
     * list is in. Without a connection only NoInternetDialog is shown and loaded stays false, so
     * the next start tries again.
     */
    public void loadData(){
        if(!loaded){
            if(ConnectionDetector.checkConnection(getContext())){
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();
                // The null map means the request carries no parameters; the reply text reaches
                // getFormList through Callback.getJSONData.
                new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getDownloadBidFormURL), null, new Callback() {
                    @Override
                    public void getJSONData(String jsonData) {
                        getFormList(jsonData);
                    }
                }).execute();
            } else {
                NoInternetDialog dialog = new NoInternetDialog();
                dialog.show(getActivity().getSupportFragmentManager(), "No Internet");
            }
        }
    }

    /**
     * Rebuilds the list from the server JSON, which must hold "path" and a "formdetails" array. A
     * missing key or bad JSON is told in a toast and leaves loaded unset, so the next start tries
     * again.
     */
    public void getFormList(String json){
        // Clearing all three lists first keeps them the same length and aligned; without it a
        // reload would append a second copy of every form.
        formDetailList.clear();
        fileNameList.clear();
        downloadUrlList.clear();
        tvNoDataMsg.setVisibility(View.GONE);
        try{
            JSONObject jsonObject = new JSONObject(json);
            path = jsonObject.getString("path");
            JSONArray jsonArray = jsonObject.getJSONArray("formdetails");
            if(jsonArray.length() > 0){
                for(int i=0;i< jsonArray.length();i++){
                    JSONObject details = jsonArray.getJSONObject(i);
                    // getString throws if either key is missing in any entry; the entries before
                    // it stay in the lists, but the catch skips the adapter, so they are never
                    // shown.
                    FormDetail formDetail = new FormDetail(details.getString(PARAMETER_BIDFORMDOC),details.getString(PARAMETER_AUCTIONCODE));
                    formDetailList.add(formDetail);
                    fileNameList.add(formDetail.getBidFormDoc());
                    // With base B, path "forms/" and document "b1.pdf" this gives B +
                    // "/forms/b1.pdf"; path is joined to the name as is, with no separator added.
                    downloadUrlList.add(getResources().getString(R.string.baseURL)+"/"+path+formDetail.getBidFormDoc());
                }
                // Each successful load installs a new adapter over the same formDetailList object.
                adapter = new FormDetailListAdapter(formDetailList);
                bidFormRecyclerView.setAdapter(adapter);
            }
            else {
                tvNoDataMsg.setVisibility(View.VISIBLE);
            }
            // Reached only when parsing succeeds, including an empty array, so an empty list is
            // not fetched again.
            loaded = true;
        }catch (Exception e){
            e.printStackTrace();
            Toast.makeText(getContext(),"Could not load, please try again",Toast.LENGTH_SHORT).show();
        }
        finally {
            // In finally so the dialog closes after both a good and a failed parse.
            if(pd.isShowing())
                pd.dismiss();
        }

    }
    class FormDetail{
        String bidFormDoc;
        String auctionCode;

        public FormDetail(String bidFormDoc, String auctionCode) {
            this.bidFormDoc = bidFormDoc;
            this.auctionCode = auctionCode;
        }

        public String getBidFormDoc() {
            return bidFormDoc;
        }

        public void setBidFormDoc(String bidFormDoc) {
            this.bidFormDoc = bidFormDoc;
        }

        public String getAuctionCode() {
            return auctionCode;
        }

        public void setAuctionCode(String auctionCode) {
            this.auctionCode = auctionCode;
        }
    }

    /**
     * The click handler reads the outer fragment's URL and file name lists by position, so those
     * lists must match the list given here.
     */
    class FormDetailListAdapter extends RecyclerView.Adapter<FormDetailListAdapter.ObjectHolder>{
        private ArrayList<FormDetail> formDetailList;
        public FormDetailListAdapter(ArrayList<FormDetail> formDetailList) {
            this.formDetailList = formDetailList;
        }

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_download_bidform,parent,false);
            return new ObjectHolder(view);
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, final int position) {
            final FormDetail formDetail = formDetailList.get(position);
            // The file name and URL lists are filled once per item with the list, so the click
            // handler finds this row's form at its adapter position.
            holder.tvFormName.setText(formDetail.getAuctionCode());
            holder.btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stored in fields rather than locals because onRequestPermissionsResult needs
                    // them after the permission dialog closes.
                    built_url = downloadUrlList.get(position);
                    filename = fileNameList.get(position);
                    Log.d("FILENAME",filename);
                    // An empty document name means there is nothing to fetch. The toast is shown
                    // instead, but built_url and filename have already been replaced by this row's
                    // values.
                    if(!formDetail.getBidFormDoc().equals("")){
                        if(ConnectionDetector.checkConnection(getActivity())){
                            askPermission();
                        } else {
                            NoInternetDialog dialog = new NoInternetDialog();
                            dialog.show(getActivity().getSupportFragmentManager(), "No Internet");
                        }
                    } else{
                        Toast.makeText(getContext(),"Bid form is not available",Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return formDetailList.size();
        }

        public class ObjectHolder extends RecyclerView.ViewHolder{

            TextView tvFormName;
            ImageButton btnDownload;
            public ObjectHolder(View itemView) {
                super(itemView);
                tvFormName = (TextView) itemView.findViewById(R.id.tv_bidform_formname);
                btnDownload = (ImageButton) itemView.findViewById(R.id.ib_download);

            }
        }
    }
    /**
     * Puts the row's URL, file name and downloadParams into the "url", "filename" and "parameters"
     * extras. Without the permission it only asks for it, and the download then starts from
     * onRequestPermissionsResult.
     */
    public void askPermission(){
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            // You can use the API that requires the permission.
            Log.d("PERMISSION","DOWNLOADING DOC");
            Intent intent = new Intent(getContext(),DownloadDocumentManager.class);
            intent.putExtra("url",built_url);
            intent.putExtra("filename",filename);
            intent.putExtra("parameters",downloadParams);
            Toast.makeText(getContext(),"Downloading File...",Toast.LENGTH_SHORT).show();
            Log.d("DOWNLOAD URL",built_url);
            getContext().startService(intent);
        } else {
            Log.d("PERMISSION","REQUEST PERMISSION");
            // You can directly ask for the permission.
            requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("AFTER PERMISSION","PERMISSION GRANTED");
                    // Builds the same intent as askPermission, from the fields set by the most
                    // recent row click.
                    Intent intent = new Intent(getContext(),DownloadDocumentManager.class);
                    intent.putExtra("url",built_url);
                    intent.putExtra("filename",filename);
                    intent.putExtra("parameters",downloadParams);
                    Toast.makeText(getContext(),"Downloading File...",Toast.LENGTH_SHORT).show();
                    Log.d("DOWNLOAD URL",built_url);
                    getContext().startService(intent);
                } else {
                    Log.d("AFTER PERMISSION","Permission Denied");
                }
                return;
            }
        }
    }
}
