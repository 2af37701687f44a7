/*
 * Collects the final registration step: up to three references (name, city, number) plus agreement
 * to the terms. Views are bound in onCreateView, and the terms link is wired in onStart.
 * onNextButtonHandler checks reference 1 and 2 field by field and stops at the first empty one;
 * reference 3 is optional. When every check passes, the nine values go into one map, which is
 * stored under "referenceParams" in the Bundle shared through RegistrationActivity.getBundle,
 * where onStepperCompleted later reads it back.
 */
package com.zennetec.registrationform;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.TermsAndConditionActivity;

import java.util.HashMap;

public class ReferenceFragment extends stepperFragment {

    /**
     * Three sets of name, city and number inputs; only sets 1 and 2 are required, and set 3 is
     * passed on even when empty.
     */
    EditText etNameRef1, etNameRef2, etNameRef3, etCityRef1, etCityRef2, etCityRef3, etNumRef1, etNumRef2, etNumRef3;
    TextView tvTermsConditions;
    CheckBox cbTerms;
    /**
     * Filled only when validation passes; the same map is reused on every Next press, so later
     * values overwrite earlier ones under the same keys.
     */
    HashMap<String, String> refParams;
    /**
     * Fetched again from the host activity on every Next press rather than kept from creation.
     */
    Bundle bundle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_reg_reference, container, false);

        tvTermsConditions = (TextView) rootView.findViewById(R.id.tv_reg_termsandconditions);
        etNameRef1 = (EditText) rootView.findViewById(R.id.et_reg_ref1_name);
        etNameRef2 = (EditText) rootView.findViewById(R.id.et_reg_ref2_name);
        etNameRef3 = (EditText) rootView.findViewById(R.id.et_reg_ref3_name);
        etCityRef1 = (EditText) rootView.findViewById(R.id.et_reg_ref1_city);
        etCityRef2 = (EditText) rootView.findViewById(R.id.et_reg_ref2_city);
        etCityRef3 = (EditText) rootView.findViewById(R.id.et_reg_ref3_city);
        etNumRef1 = (EditText) rootView.findViewById(R.id.et_reg_ref1_number);
        etNumRef2 = (EditText) rootView.findViewById(R.id.et_reg_ref2_number);
        etNumRef3 = (EditText) rootView.findViewById(R.id.et_reg_ref3_number);
        cbTerms = (CheckBox) rootView.findViewById(R.id.cb_reg_terms);
        // Created together with the view, so a recreated view starts with an empty map.
        refParams = new HashMap<>();

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView runs before onStart, so tvTermsConditions is already bound here; the
        // listener is set again on every start.
        tvTermsConditions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TermsAndConditionActivity.class);
                startActivity(intent);
                // Must follow startActivity so the new screen slides in from the right.
                getActivity().overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onNextButtonHandler() {
        Log.d("IN", "ON NEXT METHOD");

        // The cast requires the host to be RegistrationActivity, and getBundle creates the Bundle
        // on first use, so every step writes into the same instance.
        bundle = ((RegistrationActivity) getContext()).getBundle();

        // Borders are reset before checking so that a field turned red on an earlier attempt
        // clears once it is filled; reference 3 fields are never marked, so they are not reset.
        etNameRef1.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etCityRef1.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNameRef2.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etCityRef2.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNumRef1.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNumRef2.setBackgroundResource(R.drawable.rectangleboxwithborder);

        String nameRef1 = etNameRef1.getText().toString();
        String nameRef2 = etNameRef2.getText().toString();
        String nameRef3 = etNameRef3.getText().toString();
        String cityRef1 = etCityRef1.getText().toString();
        String cityRef2 = etCityRef2.getText().toString();
        String cityRef3 = etCityRef3.getText().toString();
        String numRef1 = etNumRef1.getText().toString();
        String numRef2 = etNumRef2.getText().toString();
        String numRef3 = etNumRef3.getText().toString();

        // The first empty required field wins, in the order name1, city1, number1, name2, city2,
        // number2, then the checkbox. For example, with city1 and number2 both empty, only city1
        // turns red and gets a toast. Empty means exactly "", so text made only of spaces passes.
        if (nameRef1.equals("")) {
            etNameRef1.setBackgroundResource(R.drawable.rectanglebox_redborder);
            // The focus request is posted to the view's message queue, so it runs after the
            // current click handling has finished.
            etNameRef1.post(new Runnable() {
                @Override
                public void run() {
                    etNameRef1.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Reference1 Name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (cityRef1.equals("")) {
            etCityRef1.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etCityRef1.post(new Runnable() {
                @Override
                public void run() {
                    etCityRef1.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Reference1 City", Toast.LENGTH_SHORT).show();
            return false;
        } else if (numRef1.length() == 0) {
            etNumRef1.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etNumRef1.post(new Runnable() {
                @Override
                public void run() {
                    etNumRef1.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Reference1 Number", Toast.LENGTH_SHORT).show();
            return false;
        } else if (nameRef2.equals("")) {
            etNameRef2.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etNameRef2.post(new Runnable() {
                @Override
                public void run() {
                    etNameRef2.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Reference2 Name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (cityRef2.equals("")) {
            etCityRef2.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etCityRef2.post(new Runnable() {
                @Override
                public void run() {
                    etCityRef2.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Reference2 City", Toast.LENGTH_SHORT).show();
            return false;
        } else if (numRef2.length() == 0) {
            etNumRef2.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etNumRef2.post(new Runnable() {
                @Override
                public void run() {
                    etNumRef2.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Reference2 Number", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!cbTerms.isChecked()) {
            Toast.makeText(getContext(), "You must agree to the Terms and Conditions", Toast.LENGTH_SHORT).show();
            return false;
        } else {

            // These keys become multipart form field names once RegistrationActivity merges this
            // map and passes it to upload.
            refParams.put("txtReferenceName1", nameRef1);
            refParams.put("txtReferenceName2", nameRef2);
            refParams.put("txtReferenceName3", nameRef3);
            refParams.put("txtReferenceCity1", cityRef1);
            refParams.put("txtReferenceCity2", cityRef2);
            refParams.put("txtReferenceCity3", cityRef3);
            refParams.put("txtReferenceContactNo1", numRef1);
            refParams.put("txtReferenceContactNo2", numRef2);
            refParams.put("txtReferenceContactNo3", numRef3);

            // Stored under the exact key that onStepperCompleted reads back.
            bundle.putSerializable("referenceParams", refParams);
        }

        // true tells the stepper that this step may advance.
        return true;

    }

}
