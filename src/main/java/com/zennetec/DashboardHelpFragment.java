/*
 * Shows a one-time help overlay on the dashboard and dismisses it on a tap. Tapping either the
 * instructions area or the Continue button calls closeFragment, which stores helpmenucheck as true
 * in the app's config preferences and then removes this fragment in its own transaction.
 */
package com.zennetec;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

public class DashboardHelpFragment extends Fragment {
    View view;
    RelativeLayout llInstructions;
    Button btnContinue;
    SharedPreferences sp;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_help_dashboard,container,false);
        llInstructions=view.findViewById(R.id.ll_instructions);
        btnContinue=view.findViewById(R.id.btn_continue);
        sp =getContext().getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        return view;

    }

    @Override
    public void onStart() {
        super.onStart();

        llInstructions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Log.d("Layout", "ON CLICK");
                closeFragment();
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("CLICK->", "ON CLICK");

                closeFragment();
            }
        });
    }

    /**
     * apply() saves the flag in the background, and the fragment is removed right away without
     * waiting for that write to finish.
     */
    private void closeFragment(){

        SharedPreferences.Editor e = sp.edit();
        e.putBoolean("helpmenucheck", true);
        e.apply();

        FragmentManager fm=getActivity().getSupportFragmentManager();
        fm.beginTransaction().remove(DashboardHelpFragment.this).commit();

    }

}
