/*
 * Collects a name, email and mobile number, checks them, and posts them to a subscribe URL, then
 * shows the server's "msg" in a toast and clears the form. `validation` both checks the fields
 * and, only on success, writes them into `subscribeParams`, which the request then sends, so it
 * must run before each request. The `pd` dialog is shared between the click handler, which shows
 * it, and `getMsg`, which dismisses it when the reply arrives.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetec.utility.Callback;
import com.zennetec.utility.DownloadJSONData;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SubscribeNowFragment extends Fragment {
    EditText etName,etMobileNo, etEmail;
    /**
     * Written only by a successful `validation`, which replaces the three keys with the current
     * field values.
     */
    HashMap<String, String> subscribeParams;
    Button btnSubscribe;
    ProgressDialog pd;
    View view;
    /**
     * Android's built-in email address pattern; `matches()` needs the whole text to fit it.
     */
    final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_subscribenow,container,false);
        return  view;
    }
    @Override
    public void onStart() {
        super.onStart();
        // This runs on every onStart, so the views, the listeners and the params map are set up
        // again each time; the dialog is kept, so a reply still in flight closes the one it showed.
        etName          = (EditText)  view.findViewById(R.id.et_sub_name);
        etEmail         = (EditText)  view.findViewById(R.id.et_sub_email);
        etMobileNo      = (EditText)  view.findViewById(R.id.et_sub_mobileno);
        btnSubscribe     = (Button)  view.findViewById(R.id.btn_subscribe);
        subscribeParams = new HashMap<>();
        if (pd == null)
            pd          = new ProgressDialog(getContext());
        // When focus leaves the mobile field holding 1 to 9 characters, a toast warns and focus is
        // sent back. The `requestFocus` is posted so it runs after the current focus change has
        // finished. An empty field is not flagged here.
        etMobileNo.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                int len = etMobileNo.getText().length();
                if (len > 0  && len < 10 && !hasFocus){
                    Toast.makeText(getContext(),"Mobile Number must be 10 digits long",Toast.LENGTH_SHORT).show();
                    etMobileNo.post(new Runnable() {
                        @Override
                        public void run() {
                            etMobileNo.requestFocus();
                        }
                    });
                }
            }
        });


        btnSubscribe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a passing `validation` shows the dialog and starts the request, so
                // `subscribeParams` always holds the fields as they were at that click.
                if(validation()) {
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();
                    new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getSubscribeNowURL),
                            subscribeParams, new Callback() {
                        @Override
                        public void getJSONData(String json) {
                            // The screen was left before the reply came.
                            if (getActivity() == null)
                                return;
                            // `getMsg` closes the dialog and shows the reply before `reset`
                            // empties the fields.
                            getMsg(json);
                            reset();
                        }
                    }).execute();
                }
            }
        });

    }

    /**
     * Checks the fields in order and stops at the first failure: empty name, empty email, email
     * pattern, empty mobile, then a mobile length of 1 to 9. Each failure marks its field red,
     * shows a toast and posts a focus request. All three borders are reset first, so only the
     * failing field stays red.
     */
    public boolean validation(){
        int len = etMobileNo.getText().length();
        etName.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etEmail.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etMobileNo.setBackgroundResource(R.drawable.rectangleboxwithborder);
        String name = etName.getText().toString();
        String email = etEmail.getText().toString();
        String mobileNo = etMobileNo.getText().toString();
        if(name.equals("")) {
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
        else if(email.equals("")) {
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
        if(!EMAIL_PATTERN.matcher(email).matches())
        {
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
        if (mobileNo.equals("")){
            etMobileNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            etMobileNo.post(new Runnable() {
                @Override
                public void run() {
                    etMobileNo.requestFocus();
                }
            });
            return false;
        } else {
            // `len` was measured at the start. For example, "98765" has length 5 and is rejected,
            // while any length of 10 or more passes.
            if (len > 0  && len < 10){
                etMobileNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
                Toast.makeText(getContext(),"Mobile Number must be 10 digits long",Toast.LENGTH_SHORT).show();
                etMobileNo.post(new Runnable() {
                    @Override
                    public void run() {
                        etMobileNo.requestFocus();
                    }
                });
                return false;
            }
        }
        // Reached only when every check has passed; these keys are what the request sends.
        subscribeParams.put("txtName",name);
        subscribeParams.put("txtEmail",email);
        subscribeParams.put("txtMobileNo",mobileNo);
        return true;
    }


    /**
     * Clears all three fields and posts focus back to the name field, ready for another entry.
     */
    public void reset(){
        etName.setText("");
        etMobileNo.setText("");
        etEmail.setText("");
        etName.post(new Runnable() {
            @Override
            public void run() {
                etName.requestFocus();
            }
        });
    }

    /**
     * If parsing fails, the toast says the subscription could not be sent. The dialog is dismissed
     * only if it is showing.
     */
    public void getMsg(String jsonData){
        // Ends up holding either the server's "msg" value or, if parsing throws, the fallback
        // text, so the toast always has something to show.
        String msg = null;
        try{
            JSONObject jsonObject = new JSONObject(jsonData);
            msg = jsonObject.getString("msg");
        }
        catch (Exception ex){
            ex.printStackTrace();
            msg = "Could not subscribe, please try again";
        }
        finally {
            // The dialog is closed only if it is showing.
            if(pd.isShowing()){
                pd.dismiss();
            }
            Toast.makeText(getContext(),msg,Toast.LENGTH_SHORT).show();
            hideKeyboard();
        }
    }
    /**
     * Asks the input method to hide the keyboard once for each field's window token.
     */
    private void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(etMobileNo.getWindowToken(),0);
        inputManager.hideSoftInputFromWindow(etEmail.getWindowToken(),0);
        inputManager.hideSoftInputFromWindow(etName.getWindowToken(),0);

    }
}
