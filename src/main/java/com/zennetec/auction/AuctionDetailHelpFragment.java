/*
 * Help overlay placed over the auction detail screen while the 'helpauctioncheck' preference is
 * false. Tapping the overlay area or the continue button records that flag in the shared config
 * preferences and removes the fragment. onDestroy records the same flag, so the overlay counts as
 * seen however it goes away.
 */
package com.zennetec.auction;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.zennetec.R;

public class AuctionDetailHelpFragment extends Fragment {

    View view;
    RelativeLayout llInstructions;
    Button btnContinue;
    SharedPreferences sp;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view =  inflater.inflate(R.layout.fragment_help_auctiondetail, container, false);
        llInstructions = (RelativeLayout)view.findViewById(R.id.ll_instructions);
        btnContinue = (Button)view.findViewById(R.id.btn_continue);
        // Preferences are fetched here, so onDestroy and closeFragment depend on onCreateView
        // having run first.
        sp =getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),Context.MODE_PRIVATE);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        llInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeFragment();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("CLICK->","ON CLICK");
                closeFragment();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences.Editor spEdit=sp.edit();
        spEdit.putBoolean("helpauctioncheck",true);
        spEdit.apply();
    }

    /**
     * Writes the flag before removing itself. apply saves in the background, so the removal does
     * not wait on storage.
     */
    private void closeFragment(){

        SharedPreferences.Editor spEdit=sp.edit();
        spEdit.putBoolean("helpauctioncheck",true);
        spEdit.apply();

        getActivity().getSupportFragmentManager().beginTransaction().remove(AuctionDetailHelpFragment.this).commit();
    }
}
