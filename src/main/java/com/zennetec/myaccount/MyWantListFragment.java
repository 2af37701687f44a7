/*
 * Sends the text the user typed as the bidder's want list and shows the server's reply message.
 * onCreateView builds the views and reads the shared preferences, and onStart attaches the submit
 * handler. That handler posts the stored credentials with the text through DownloadJSONData, and
 * loadMsg turns the reply into a toast.
 */
package com.zennetec.myaccount;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.DownloadJSONData;

import java.util.HashMap;

import org.json.JSONObject;

public class MyWantListFragment extends Fragment
{
    View view;
    Button btnSubmit;
    EditText etWantList;
    SharedPreferences sp;

    /**
     * Reused for every submit; each submit overwrites the same four keys.
     */
    HashMap<String, String> wantListMap;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        view = inflater.inflate(R.layout.fragment_mywantlist, container, false);
        etWantList = (EditText) view.findViewById(R.id.et_wantlist);
        btnSubmit = (Button) view.findViewById(R.id.btn_wantlist_submit);
        wantListMap = new HashMap<>();
        // Read here, not on click, so the preferences are available once the view exists.
        sp = getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);

        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String wantListText = etWantList.getText().toString();
                // Empty text sends no request and only shows a prompt.
                if(!wantListText.equals(""))
                {
                    wantListMap.put("txtUserName", sp.getString("username", ""));
                    wantListMap.put("txtPassword", sp.getString("password", ""));
                    wantListMap.put("BidderId", sp.getString("bidderid", ""));
                    wantListMap.put("txtWantList", wantListText);
                    // The reply is handled in loadMsg; no progress dialog is shown while the
                    // request runs.
                    DownloadJSONData downloadJSONData = new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getMyWantListURL), wantListMap, new Callback() {
                        @Override
                        public void getJSONData(String jsonData)
                        {
                            loadMsg(jsonData);
                        }
                    });
                    downloadJSONData.execute();
                } else {
                    Toast.makeText(getContext(), "Enter text in WantList field", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    public void loadMsg(String jsonData)
    {
        String msg = null;
        // When the fragment is detached the reply is dropped before any toast.
        if (!isAdded())
            return;
        try {
            JSONObject jsonObject = new JSONObject(jsonData);
             msg = jsonObject.getString("msg");
            // The field is cleared only after a reply that parses and contains "msg".
            etWantList.setText("");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "Could not save, please try again";
        } finally {
            // Shows either the server's message or the fallback set in the catch, for an
            // unparsable reply or one missing "msg".
            Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
        }
    }

}
