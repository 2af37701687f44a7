/*
 * Downloads news descriptions and lists them in a RecyclerView with alternating row backgrounds.
 * onCreateView resets the loaded flag, and onStart sets up the list and calls loadNews when no
 * list has loaded and no request is pending. loadNews shows a blocking progress dialog and starts
 * DownloadJSONData with this fragment as the callback. getJSONData parses the newsdetails array,
 * then either shows the no-data message or fills newsDescriptions, attaches the adapter and
 * dismisses the dialog. The adapter reads that shared array for its count and rows.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsFragment extends Fragment implements Callback {

    RecyclerView recyclerView;
    String newsDescriptions[];
    View view;
    ProgressDialog progressDialog;
    /**
     * Set to true only once a non-empty list has been bound. An empty reply or a parse failure
     * leaves it false, so the next onStart downloads again.
     */
    boolean loaded=false;

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState ) {
        view=inflater.inflate(R.layout.layout_recyclerview,container,false);
        // A new view has a new list with no adapter, so the news is loaded again.
        loaded=false;
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The layout manager is rebuilt on every onStart, but the download runs only until a list
        // has loaded, and not again while one is still waiting for its reply.
        recyclerView=(RecyclerView)view.findViewById(R.id.recyclerview);
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        if(!loaded && (progressDialog == null || !progressDialog.isShowing()))
            loadNews();

    }

    void loadNews()
    {
        // Without a connection, only the no-internet dialog is shown and loaded stays false, so
        // the next onStart tries again.
        if(ConnectionDetector.checkConnection(getActivity())) {
            progressDialog = new ProgressDialog( getActivity() );
            progressDialog.setMessage( "Loading..." );
            // The dialog cannot be cancelled, so it stays until getJSONData dismisses it.
            progressDialog.setCancelable( false );
            progressDialog.show();
            DownloadJSONData downloadJSONData = new DownloadJSONData( getResources().getString( R.string.baseURL )+getString( R.string.newsURL),null,this );
            downloadJSONData.execute();
        }
        else
        {
            new NoInternetDialog().show( getActivity().getSupportFragmentManager(),"No Internet" );
        }
    }

    @Override
    public void getJSONData( String json ) {
        try{
            JSONObject jsonObject=new JSONObject(json);
            // getJSONArray throws if the key is missing; the catch below handles that case and any
            // other parse error.
            JSONArray jsonArray=jsonObject.getJSONArray("newsdetails");
            TextView tvNoDataAvailable=(TextView)view.findViewById(R.id.tv_no_data_available);
            if(jsonArray.length()==0)
            {
                recyclerView.setVisibility(View.GONE);
                tvNoDataAvailable.setVisibility(View.VISIBLE);
            }
            else {
                newsDescriptions = new String[jsonArray.length()];
                recyclerView.setVisibility( View.VISIBLE );
                tvNoDataAvailable.setVisibility( View.GONE );
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject( i );
                    newsDescriptions[i] = object.getString( "description" );
                }
                NewsAdapter newsAdapter = new NewsAdapter();
                recyclerView.setAdapter( newsAdapter );
                loaded=true;
            }
        }catch ( Exception e )
        {
            e.printStackTrace();
        }
        finally {
            // The finally block dismisses the dialog whether parsing succeeded, failed or found an
            // empty list.
            if (progressDialog.isShowing())
                progressDialog.dismiss();
        }

    }

    class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.NewsViewHolder>
    {
        @Override
        public NewsViewHolder onCreateViewHolder( ViewGroup parent, int viewType ) {
            View view= getActivity().getLayoutInflater().inflate(R.layout.row_latest_news,parent,false);
            return new NewsViewHolder( view );
        }

        @Override
        public void onBindViewHolder( NewsViewHolder holder, int position ) {

            // A closing double quotation mark is appended after each description.
            holder.tvNewsDesc.setText( newsDescriptions[position]+" \u201D" );
            // Odd positions are tinted and even ones are white; for example, rows 0 and 2 are
            // white, and rows 1 and 3 use colorPrimaryAlpha. Both branches set a colour, so a
            // recycled holder never keeps its previous background.
            if(position%2!=0) {
                holder.llNews.setBackgroundResource( R.color.colorPrimaryAlpha );
            }
            else
            {
                holder.llNews.setBackgroundResource( R.color.white);
            }

        }

        @Override
        public int getItemCount() {
            // newsDescriptions is filled before the adapter is attached, so the array exists
            // whenever this is called.
            return newsDescriptions.length;
        }

        class NewsViewHolder extends RecyclerView.ViewHolder
        {
            TextView tvNewsDesc;
            LinearLayout llNews;
            NewsViewHolder( View itemView ) {
                super( itemView );
                tvNewsDesc=(TextView)itemView.findViewById( R.id.tv_news_desc );
                llNews=(LinearLayout)itemView.findViewById( R.id.ll_news );
            }
        }
    }


}
