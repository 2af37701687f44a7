/*
 * Collects and checks the contact step of a multi-step registration form: two landline numbers,
 * each split into a state code and a number, plus mobile, fax, email and website. Length rules are
 * enforced in two places. onFocusChange pulls focus back to a field left with a bad length.
 * onNextButtonHandler repeats every check in a fixed order and stops at the first failure. Only
 * when every check passes are the joined values put into a map and stored in the host activity's
 * shared bundle. Later steps read that bundle. The views must exist, so onCreateView runs first
 * and onStart then wires the listeners.
 */
package com.zennetec.registrationform;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetec.R;

import java.util.HashMap;
import java.util.regex.Pattern;

/**
 * One instance serves as the focus listener for six fields, and onFocusChange tells them apart by
 * view id.
 */
public class ContactDetailFragment extends stepperFragment implements View.OnFocusChangeListener {

    /**
     * The website field is read and stored but never validated; all the others are checked by
     * length or pattern.
     */
    EditText etScHome, etScWork, etNumHome, etNumWork, etMobileNo, etFaxNo, etEmail, etWebsite;
    /**
     * Created in onCreateView and filled only on a fully successful next press. The same map
     * object is then put into the shared bundle.
     */
    HashMap<String, String> contactParams;
    Bundle bundle;

    /**
     * Android's stock email pattern; it does not match an empty string, so the email field is
     * effectively required.
     */
    final Pattern EMAIL_REGEX = Patterns.EMAIL_ADDRESS;


    @Override
    public boolean onNextButtonHandler() {


        // The bundle is owned by the host activity and shared across steps; the cast requires this
        // fragment to be hosted by RegistrationActivity.
        bundle = ((RegistrationActivity) getContext()).getBundle();
        final String txtMobileno, txtEmailId, txtPhoneHome, txtPhoneWork, txtWebsite, txtFaxNo;
        txtMobileno = etMobileNo.getText().toString();
        txtEmailId = etEmail.getText().toString();
        txtPhoneHome = etNumHome.getText().toString();
        String txtPHomesc = etScHome.getText().toString();
        txtPhoneWork = etNumWork.getText().toString();
        String txtPWorksc = etScWork.getText().toString();

        txtWebsite = etWebsite.getText().toString();
        txtFaxNo = etFaxNo.getText().toString();

        // Every validated border is reset to normal first, so a red border left by an earlier
        // failed attempt clears and only the field failing now turns red again.
        etEmail.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etMobileNo.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etScHome.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etScWork.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNumHome.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNumWork.setBackgroundResource(R.drawable.rectangleboxwithborder);

        final int mlength, flength, nHlength, nWlength, scWlength, scHlength;

        // Lengths are taken once up front and reused by the range checks below.
        mlength = etMobileNo.getText().length();
        flength = etFaxNo.getText().length();
        nHlength = etNumHome.getText().length();
        nWlength = etNumWork.getText().length();
        scWlength = etScWork.getText().length();
        scHlength = etScHome.getText().length();


        // an 11-digit fax number is sent as XXX-XXXXXXXX
        String faxNo;
        // Only an exactly 11-character fax is formatted, e.g. 02212345678 becomes 022-12345678;
        // any other length leaves an empty string.
        if (txtFaxNo.length() == 11) {
            faxNo = txtFaxNo.substring(0, 3) + "-" + txtFaxNo.substring(3, 11);
            Log.d("FaxNO", faxNo);
        } else faxNo = "";

        String phoneHome;
        // Code and number are joined only when both are filled, e.g. 022 and 12345678 give
        // 022-12345678; when both are empty the stored value is an empty string.
        if (txtPHomesc.length() != 0 && txtPhoneHome.length() != 0) {
            phoneHome = txtPHomesc + "-" + txtPhoneHome;
        } else phoneHome = "";

        String phoneWork;
        if (txtPWorksc.length() != 0 && txtPhoneWork.length() != 0) {
            phoneWork = txtPWorksc + "-" + txtPhoneWork;
        } else phoneWork = "";


        // A number without a code, or a code without a number, is rejected. Both being empty is
        // allowed, because the home phone is optional.
        if (txtPHomesc.length() == 0 && txtPhoneHome.length() != 0) {
            etScHome.setBackgroundResource(R.drawable.rectanglebox_redborder);
            // The focus request is posted to the view's queue so it runs after the current click
            // handling finishes rather than being overridden by it.
            etScHome.post(new Runnable() {
                @Override
                public void run() {
                    etScHome.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter State Code", Toast.LENGTH_SHORT).show();
            return false;

        } else if (txtPHomesc.length() != 0 && txtPhoneHome.length() == 0) {
            etNumHome.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etNumHome.post(new Runnable() {
                @Override
                public void run() {
                    etNumHome.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Phone Number", Toast.LENGTH_SHORT).show();
            return false;

        } else {

            // The code must be 2 to 4 characters or empty, e.g. length 1 or 5 fails. Here the
            // toast is also shown from the posted runnable.
            if (!((scHlength >= 2 && scHlength <= 4) || scHlength == 0)) {
                etScHome.setBackgroundResource(R.drawable.rectanglebox_redborder);
                etScHome.post(new Runnable() {
                    @Override
                    public void run() {

                        Toast.makeText(getContext(), "State Code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
                        etScHome.requestFocusFromTouch();
                        etScHome.requestFocus();
                    }
                });
                return false;
            }

            // The home number must be 6 to 8 characters or empty, e.g. 1234567 (7) passes and
            // 12345 (5) fails.
            if (!((nHlength >= 6 && nHlength <= 8) || nHlength == 0)) {
                etNumHome.setBackgroundResource(R.drawable.rectanglebox_redborder);
                etNumHome.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
                        etNumHome.requestFocus();
                        etNumHome.requestFocusFromTouch();
                    }
                });
                return false;
            }


            // Same pairing rule as for home, applied to the work phone only after the home phone
            // has fully passed.
            if (txtPWorksc.length() == 0 && txtPhoneWork.length() != 0) {
                etScWork.setBackgroundResource(R.drawable.rectanglebox_redborder);
                etScWork.post(new Runnable() {
                    @Override
                    public void run() {
                        etScWork.requestFocus();
                    }
                });
                Toast.makeText(getContext(), "Enter State Code", Toast.LENGTH_SHORT).show();
                return false;

            } else if (txtPWorksc.length() != 0 && txtPhoneWork.length() == 0) {
                etNumWork.setBackgroundResource(R.drawable.rectanglebox_redborder);
                etNumWork.post(new Runnable() {
                    @Override
                    public void run() {
                        etNumWork.requestFocus();
                    }
                });
                Toast.makeText(getContext(), "Enter Phone Number", Toast.LENGTH_SHORT).show();
                return false;

            } else {

                // Work state code range check, identical to the home one: 2 to 4 characters or
                // empty.
                if (!((scWlength >= 2 && scWlength <= 4) || scWlength == 0)) {
                    etScWork.setBackgroundResource(R.drawable.rectanglebox_redborder);
                    etScWork.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "State Code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
                            etScWork.requestFocusFromTouch();
                            etScWork.requestFocus();
                        }
                    });
                    return false;
                }

                // Work number range check: 6 to 8 characters or empty.
                if (!((nWlength >= 6 && nWlength <= 8) || nWlength == 0)) {
                    etNumWork.setBackgroundResource(R.drawable.rectanglebox_redborder);
                    etNumWork.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
                            etNumWork.requestFocus();
                            etNumWork.requestFocusFromTouch();
                        }
                    });
                    return false;
                }
                // Mobile is the only phone field that must not be empty.
                if (txtMobileno.equals("")) {
                    etMobileNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
                    etMobileNo.post(new Runnable() {
                        @Override
                        public void run() {
                            etMobileNo.requestFocus();
                        }
                    });
                    Toast.makeText(getContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
                    return false;
                } else if (!(mlength == 10 || mlength <= 0)) {
                    etMobileNo.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
                            etMobileNo.requestFocusFromTouch();
                            etMobileNo.requestFocus();
                        }
                    });
                    return false;
                } else if (!(flength == 11 || flength <= 0)) {
                    etFaxNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
                    etFaxNo.post(new Runnable() {
                        @Override
                        public void run() {
                            etFaxNo.requestFocusFromTouch();
                            etFaxNo.requestFocus();
                        }
                    });
                    return false;


                } else if (!EMAIL_REGEX.matcher(txtEmailId).matches()) {
                    // Reached only after every phone and fax rule has passed, so the email is
                    // checked last.
                    etEmail.setBackgroundResource(R.drawable.rectanglebox_redborder);
                    etEmail.post(new Runnable() {
                        @Override
                        public void run() {
                            etEmail.requestFocus();
                        }
                    });
                    Toast.makeText(getContext(), "Email is not valid", Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    // The keys are the names later steps expect. Fax and phones are sent in their
                    // joined or empty form, not as the raw field text.
                    contactParams.put("txtMobileNo", txtMobileno);
                    contactParams.put("txtEmailId", txtEmailId);
                    contactParams.put("txtWebSite", txtWebsite);
                    contactParams.put("txtFaxNo", faxNo);
                    contactParams.put("txtPhoneHome", phoneHome);
                    contactParams.put("txtPhoneWork", phoneWork);
                    // The map is stored under ContactParams only here, so a failed attempt leaves
                    // any earlier stored value untouched.
                    bundle.putSerializable("ContactParams", contactParams);
                }
            }
        }
        // Only reached when every branch above has passed; each failure has already returned
        // false.
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without attaching to the container; the fragment manager adds the view itself.
        View view = inflater.inflate(R.layout.fragment_reg_contact_detail, container, false);
        etScHome = (EditText) view.findViewById(R.id.et_reg_home_statecode);
        etScWork = (EditText) view.findViewById(R.id.et_reg_work_statecode);
        etNumHome = (EditText) view.findViewById(R.id.et_reg_homephone);
        etNumWork = (EditText) view.findViewById(R.id.et_reg_workphone);
        etMobileNo = (EditText) view.findViewById(R.id.et_reg_mobileno);
        etFaxNo = (EditText) view.findViewById(R.id.et_reg_faxno);
        etEmail = (EditText) view.findViewById(R.id.et_reg_emailid);
        etWebsite = (EditText) view.findViewById(R.id.et_reg_website);
        // A fresh map per view creation, so values from a previous view instance are not carried
        // over.
        contactParams = new HashMap<>();

        return view;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Listeners are attached in onStart, which runs after onCreateView, so every field
        // reference is already set.
        etMobileNo.setOnFocusChangeListener(this);
        etNumWork.setOnFocusChangeListener(this);
        etNumHome.setOnFocusChangeListener(this);
        etScHome.setOnFocusChangeListener(this);
        etScWork.setOnFocusChangeListener(this);
        etFaxNo.setOnFocusChangeListener(this);

        // Pressing Enter moves focus along a fixed chain: home code, home number, work code, work
        // number.
        etScHome.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    etNumHome.post(new Runnable() {
                        @Override
                        public void run() {
                            etNumHome.requestFocus();
                        }
                    });
                }
                // Returning false leaves the key event unconsumed, so the field's default key
                // handling still runs.
                return false;
            }
        });

        etNumHome.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    etScWork.post(new Runnable() {
                        @Override
                        public void run() {
                            etScWork.requestFocus();
                        }
                    });
                }
                return false;
            }
        });

        etScWork.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    etNumWork.post(new Runnable() {
                        @Override
                        public void run() {
                            etNumWork.requestFocus();
                        }
                    });
                }
                return false;
            }
        });


    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Each case checks its field's length only when that field loses focus. An empty field
        // always passes, so the user can leave a field blank and move on.
        switch (v.getId()) {

            case R.id.et_reg_faxno:
                int flength = etFaxNo.getText().length();
                // Fax lengths other than 0 and 11 trigger a refocus on blur, matching the rule in
                // onNextButtonHandler.
                if (!(flength == 11 || flength <= 0) && !hasFocus) {

                    etFaxNo.post(new Runnable() {
                        @Override
                        public void run() {
                            etFaxNo.requestFocusFromTouch();
                            etFaxNo.requestFocus();
                        }
                    });


                }
                break;

            case R.id.et_reg_mobileno:
                int mlength = etMobileNo.getText().length();
                if (!(mlength == 10 || mlength <= 0) && !hasFocus) {

                    etMobileNo.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
                            etMobileNo.requestFocusFromTouch();
                            etMobileNo.requestFocus();
                        }
                    });


                }
                break;

            case R.id.et_reg_home_statecode:
                int scHlength = etScHome.getText().length();
                // The runnable is posted through the work state code view, but it shows the toast
                // and refocuses the home state code.
                if (!((scHlength >= 2 && scHlength <= 4) || scHlength == 0) && !hasFocus) {

                    etScWork.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getContext(), "State Code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
                            etScHome.requestFocusFromTouch();
                            etScHome.requestFocus();
                        }
                    });


                }
                break;

            case R.id.et_reg_homephone:
                int nlength = etNumHome.getText().length();
                // The home number must be 6 to 8 characters or empty. getActivity is used for the
                // toast here, whereas the other cases use getContext.
                if (!((nlength >= 6 && nlength <= 8) || nlength == 0) && !hasFocus) {

                    etNumHome.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
                            etNumHome.requestFocus();
                            etNumHome.requestFocusFromTouch();
                        }
                    });


                }
                break;

            case R.id.et_reg_workphone:
                int nwlength = etNumWork.getText().length();
                if (!((nwlength >= 6 && nwlength <= 8) || nwlength == 0) && !hasFocus) {

                    etNumWork.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getContext(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
                            etNumWork.requestFocus();
                            etNumWork.requestFocusFromTouch();
                        }
                    });


                }
                break;

            case R.id.et_reg_work_statecode:
                int scWlength = etScWork.getText().length();
                if (!((scWlength >= 2 && scWlength <= 4) || scWlength == 0) && !hasFocus) {

                    etScWork.post(new Runnable() {
                        @Override
                        public void run() {

                            Toast.makeText(getContext(), "State Code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
                            etScWork.requestFocusFromTouch();
                            etScWork.requestFocus();
                        }
                    });


                }
                break;
        }
    }


}
