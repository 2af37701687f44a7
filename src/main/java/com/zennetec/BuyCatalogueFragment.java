/*
 * Collects a request for a printed catalogue, checks it field by field and sends it to the server.
 * onStart finds the form's views and wires the listeners. Submit runs validation(), which stops at
 * the first bad field with a toast and focus on it, or else copies every value into
 * buyCatalogParams and clears the form. Submit then shows the progress dialog and starts
 * DownloadJSONData with those parameters, and its callback hands the reply to getMsg, which closes
 * the dialog and reports the outcome. Focus-loss checks on four numeric fields give early length
 * warnings with the same messages.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetec.utility.Callback;
import com.zennetec.utility.DownloadJSONData;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class BuyCatalogueFragment extends Fragment implements View.OnFocusChangeListener {

    View view;
    Button btnSubmit,btnReset;
    EditText etName,etAddress,etPincode,etCity,etState,etCountry,etMobNo,etStateCode,etllNumber,etEmail,etNote;
    /**
     * Form values keyed by the server's field names; recreated in each onStart and filled only
     * when validation() succeeds.
     */
    HashMap<String,String> buyCatalogParams;
    /**
     * Shared by the Submit handler, which shows it, and getMsg, which cancels it when the reply
     * arrives.
     */
    ProgressDialog pd;
    /**
     * Android's built-in email address pattern, used for the format check after the empty check.
     */
    final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view=inflater.inflate(R.layout.fragment_buycatalogue,container,false);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        buyCatalogParams=new HashMap<>();

        // Kept across restarts, so a request still waiting for its reply closes the dialog it showed.
        if (pd == null)
            pd=new ProgressDialog(getContext());
        etName=view.findViewById(R.id.et_cat_name);
        etAddress=view.findViewById(R.id.et_cat_address);
        etPincode=view.findViewById(R.id.et_cat_pincode);
        etCity=view.findViewById(R.id.et_cat_city);
        etState=view.findViewById(R.id.et_cat_state);
        etCountry=view.findViewById(R.id.et_cat_country);
        etMobNo=view.findViewById(R.id.et_cat_mobileno);
        etStateCode=view.findViewById(R.id.et_cat_statecode);
        etllNumber=view.findViewById(R.id.et_cat_llnumber);
        etEmail=view.findViewById(R.id.et_cat_email);
        etNote=view.findViewById(R.id.et_cat_note);
        btnSubmit=view.findViewById(R.id.btn_cat_submit);
        btnReset=view.findViewById(R.id.btn_cat_reset);

        // Only these four fields have length rules, so only they get the focus-loss check in
        // onFocusChange.
        etllNumber.setOnFocusChangeListener(this);
        etStateCode.setOnFocusChangeListener(this);
        etPincode.setOnFocusChangeListener(this);
        etMobNo.setOnFocusChangeListener(this);

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validation() has side effects: on success it fills buyCatalogParams and clears
                // the form before returning true.
                if ((validation())) {
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();

                    // The request is sent only after validation() has filled buyCatalogParams. The
                    // dialog is non-cancelable and is closed by getMsg when the reply arrives.
                    new DownloadJSONData(getResources().getString(R.string.baseURL)+getResources().getString(R.string.getBuyCatalogueURL),buyCatalogParams, new Callback() {
                        @Override
                        public void getJSONData(String jsonData) {
                            getMsg(jsonData);
                        }
                    }).execute();
                }
            }
        });


        etStateCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is tested, so one Enter press, which also sends ACTION_UP,
                // moves focus once.
                if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {

                    // Focus is posted so it runs after this key event is finished; returning false
                    // lets the field's default Enter handling run first.
                    etllNumber.post(new Runnable() {
                        @Override
                        public void run() {
                            etllNumber.requestFocus();
                        }
                    });

                }
                return false;
            }
        });

        etllNumber.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)) {

                    etEmail.post(new Runnable() {
                        @Override
                        public void run() {
                            etEmail.requestFocus();
                        }
                    });

                }
                return false;
            }
        });

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reset();
            }
        });

    }
    /**
     * Clears all eleven text fields and queues focus to the name field. Backgrounds are not
     * touched, so a red border stays until the next validation() resets it.
     */
    public void reset(){

        etName.setText("");
        etAddress.setText("");
        etPincode.setText("");
        etState.setText("");
        etCountry.setText("");
        etCity.setText("");
        etEmail.setText("");
        etllNumber.setText("");
        etStateCode.setText("");
        etMobNo.setText("");
        etNote.setText("");

        etName.post(new Runnable() {
            @Override
            public void run() {
                etName.requestFocus();
            }
        });
    }

    /**
     * Checks fields in a fixed order and reports only the first failure: name, address, pincode,
     * state, country, mobile, the state code and number pair, email, then note. City is never
     * checked and is sent as typed, even when empty.
     */
    public boolean validation(){

        // Every border except the city's is set back to normal first, so only the field failing on
        // this run is marked red.
        etName.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etAddress.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etPincode.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etState.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etCountry.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etMobNo.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etllNumber.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etStateCode.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etEmail.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNote.setBackgroundResource(R.drawable.rectangleboxwithborder);


        String name,address,pincode,city,state,country,mobno,statecode,llNumber,email,note;
        name=etName.getText().toString();
        address=etAddress.getText().toString();
        pincode=etPincode.getText().toString();
        city=etCity.getText().toString();
        state=etState.getText().toString();
        country=etCountry.getText().toString();
        mobno=etMobNo.getText().toString();
        statecode=etStateCode.getText().toString();
        llNumber=etllNumber.getText().toString();
        email=etEmail.getText().toString();
        note=etNote.getText().toString();

        // Character counts of the four numeric fields, used for the length ranges below.
        int ppl,pm,psc,pll;
        ppl=etPincode.getText().length();
        pm=etMobNo.getText().length();
        psc=etStateCode.getText().length();
        pll=etllNumber.getText().length();

        if (name.equals("")){
            etName.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Name", Toast.LENGTH_SHORT).show();
            etName.post(new Runnable() {
                @Override
                public void run() {
                    etName.requestFocus();
                }
            });

            return false;
        }
        else if(address.equals("")){
            etAddress.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Address", Toast.LENGTH_SHORT).show();
            etAddress.post(new Runnable() {
                @Override
                public void run() {
                    etAddress.requestFocus();
                }
            });
            return false;
        }
        else if(pincode.equals("")){
            etPincode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Pincode", Toast.LENGTH_SHORT).show();
            etPincode.post(new Runnable() {
                @Override
                public void run() {
                    etPincode.requestFocus();
                }
            });
            return false;
        }
        else if(ppl>0 && ppl<6){
            Toast.makeText(getContext(), "Pincode must be 6 digits long", Toast.LENGTH_SHORT).show();
            etPincode.post(new Runnable() {
                @Override
                public void run() {
                    etPincode.requestFocus();
                }
            });
            return false;
        }

        else if(state.equals("")){
            etState.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter State", Toast.LENGTH_SHORT).show();
            etState.post(new Runnable() {
                @Override
                public void run() {
                    etState.requestFocus();
                }
            });
            return false;
        }
        else if(country.equals("")){
            etCountry.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Country", Toast.LENGTH_SHORT).show();
            etCountry.post(new Runnable() {
                @Override
                public void run() {
                    etCountry.requestFocus();
                }
            });
            return false;
        }
        else if(mobno.equals("")){
            etMobNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            etMobNo.post(new Runnable() {
                @Override
                public void run() {
                    etMobNo.requestFocus();
                }
            });
            return false;
        }
        else if(pm>0 && pm<10){
            Toast.makeText(getContext(), "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
            etMobNo.post(new Runnable() {
                @Override
                public void run() {
                    etMobNo.requestFocus();
                }
            });
            return false;
        }
        else if(psc==0 && pll!=0){

            etStateCode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter State Code", Toast.LENGTH_SHORT).show();
            etStateCode.post(new Runnable() {
                @Override
                public void run() {
                    etStateCode.requestFocus();
                }
            });
            return false;
        }
        else if(psc!=0 && pll==0){

            etllNumber.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Number", Toast.LENGTH_SHORT).show();
            etllNumber.post(new Runnable() {
                @Override
                public void run() {
                    etllNumber.requestFocus();
                }
            });
            return false;
        }
        else if(!((psc<=4&&psc>=2)||psc==0)){
            Toast.makeText(getContext(), "State code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
            etStateCode.post(new Runnable() {
                @Override
                public void run() {
                    etStateCode.requestFocus();
                }
            });
            return false;
        }
        else if(!((pll<=8&&pll>=6)||pll==0)){
            Toast.makeText(getContext(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
            etllNumber.post(new Runnable() {
                @Override
                public void run() {
                    etllNumber.requestFocus();
                }
            });
            return false;

        }
        else if(email.equals("")){
            etEmail.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Email", Toast.LENGTH_SHORT).show();
            etEmail.post(new Runnable() {
                @Override
                public void run() {
                    etEmail.requestFocus();
                }
            });
            return false;
        }
        else if(!(EMAIL_PATTERN.matcher(email).matches())){
            etEmail.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Valid Email", Toast.LENGTH_SHORT).show();
            etEmail.post(new Runnable() {
                @Override
                public void run() {
                    etEmail.requestFocus();
                }
            });
            return false;
        }

        else if(note.equals("")) {
            etNote.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Note", Toast.LENGTH_SHORT).show();
            etNote.post(new Runnable() {
                @Override
                public void run() {
                    etNote.requestFocus();
                }
            });
            return false;
        }

        else {
            // The parts are joined with no separator: "022" and "12345678" give "02212345678", and
            // two empty fields give an empty landline value.
            String landlineNo=statecode.concat(llNumber);

            buyCatalogParams.put("txtFullName",name);
            buyCatalogParams.put("txtAddress",address);
            buyCatalogParams.put("txtPinCode",pincode);
            buyCatalogParams.put("txtCity",city);
            buyCatalogParams.put("txtState",state);
            buyCatalogParams.put("txtCountry",country);
            buyCatalogParams.put("txtMobileNo",mobno);
            buyCatalogParams.put("txtLandlineNo",landlineNo);
            buyCatalogParams.put("txtEmail",email);
            buyCatalogParams.put("txtNote",note);

            // The form is cleared only after the values are copied into the map, so the request
            // still carries what was entered.
            reset();
            return true;
        }


    }

    /**
     * b is true when the view gains focus, and checks run only when it loses focus. A bad length
     * shows a toast and posts focus back to the field; an empty field always passes, since length
     * 0 is allowed.
     */
    @Override
    public void onFocusChange(View view, boolean b) {
        switch(view.getId()){
            case R.id.et_cat_pincode:
                int p=etPincode.getText().length();
                if(p>0 && p<6 && !b) {
                    Toast.makeText(getContext(), "Pincode must be 6 digits long", Toast.LENGTH_SHORT).show();
                    etPincode.post(new Runnable() {
                        @Override
                        public void run() {
                            etPincode.requestFocus();
                        }
                    });
                }
                break;
            case R.id.et_cat_mobileno:
                int pm=etMobNo.getText().length();
                if(pm>0 && pm<10 && !b) {
                    Toast.makeText(getContext(), "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
                    etMobNo.post(new Runnable() {
                        @Override
                        public void run() {
                            etMobNo.requestFocus();
                        }
                    });
                }
                break;
            case R.id.et_cat_statecode:
                int psc=etStateCode.getText().length();
                if(!((psc<=4&&psc>=2)||psc==0)&& !b) {
                    Toast.makeText(getContext(), "State code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
                    etStateCode.post(new Runnable() {
                        @Override
                        public void run() {
                            etStateCode.requestFocus();
                        }
                    });
                }
                break;
            case R.id.et_cat_llnumber:
                int pll=etllNumber.getText().length();
                if(!((pll<=8&&pll>=6)||pll==0)&& !b) {
                    Toast.makeText(getContext(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
                    etllNumber.post(new Runnable() {
                        @Override
                        public void run() {
                            etllNumber.requestFocus();
                        }
                    });
                }
                break;
        }

    }
    /**
     * Reads the "success" field from the server reply and closes the progress dialog. If the JSON
     * cannot be parsed, or the field is not "true", the user is told that the request failed.
     */
    public void getMsg(String json){

        String message= null;
        try {
            // getString throws if the reply is not JSON or has no "success" key, and the catch
            // leaves message null; it also turns a boolean true into "true".
            message=new JSONObject(json).getString("success");
        } catch (Exception e) {
            e.printStackTrace();
        }

        finally {
            // In finally, so the dialog is closed whether or not parsing succeeded.
            pd.cancel();
            // The constant comes first so that a null message selects the failure toast.
            if ("true".equals(message)){
                Toast.makeText(getContext(), "Thank you for requesting printed buying catalogue", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(getContext(), "Could not send the request, please try again", Toast.LENGTH_SHORT).show();
            }

        }

    }
}
