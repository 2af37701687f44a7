/*
 * Collects the account step of a registration stepper: an email-form username, a password and its
 * confirmation. On Next, onNextButtonHandler copies the three fields into the username, password
 * and confPassword fields and fetches the activity's bundle. With a connection it posts the
 * username to a lookup URL through DownloadJSONData behind a progress dialog, and getJSONData
 * later runs validation and advances the stepper. Without one it runs validation directly.
 * validation reads the strings and bundle that onNextButtonHandler sets, so it must run after that
 * method.
 */
package com.zennetec.registrationform;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AccountDetailFragment extends stepperFragment implements Callback{

    EditText etUsername,etPassword,etConfPassword;

    final Pattern EMAIL_REGEX = Patterns.EMAIL_ADDRESS;
    /**
     * One map reused across presses; each successful validation overwrites both keys and puts the
     * same map into the bundle again.
     */
    HashMap<String,String> accountParams;
    Bundle bundle;

    String username, password, confPassword;
    DownloadJSONData usernameCheck;
    ProgressDialog pd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reg_accounting_detail, container, false);


        etUsername = (EditText) view.findViewById(R.id.et_reg_username);
        etPassword = (EditText) view.findViewById(R.id.et_reg_password);
        etConfPassword = (EditText) view.findViewById(R.id.et_reg_confpassword);

        accountParams = new HashMap<>();

        // Built once per view and reused for every lookup; getJSONData dismisses it.
        pd = new ProgressDialog(getContext());

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, giving that field a red
     * border, focus and a toast. Only when all pass does it store username and password, but not
     * the confirmation, under txtUserName and txtPassword and put the map into the activity bundle
     * as accountParams.
     */
    public boolean validation(){

        if(username.equals("")){
            etUsername.setBackgroundResource(R.drawable.rectanglebox_redborder);
            // Focus is requested through post, so it runs on a later pass of the UI queue rather
            // than inside the current handler.
            etUsername.post(new Runnable() {
                @Override
                public void run() {
                    etUsername.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Valid Username", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!EMAIL_REGEX.matcher(username).matches()){
            etUsername.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etUsername.post(new Runnable() {
                @Override
                public void run() {
                    etUsername.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Valid Username", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(password.equals("")){
            etPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPassword.post(new Runnable() {
                @Override
                public void run() {
                    etPassword.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Valid Password", Toast.LENGTH_SHORT).show();
            return false;
        }
        // A short password gets its own message here before the pattern check, e.g. "ab@1".
        if(password.length()<8){
            etPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPassword.post(new Runnable() {
                @Override
                public void run() {
                    etPassword.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Password must be at least 8 digits long", Toast.LENGTH_SHORT).show();
            return false;
        }
        // An eight-character password with no special character, such as "abc12345", stops here.
        if(!validatePassword(password)){
            etPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPassword.post(new Runnable() {
                @Override
                public void run() {
                    etPassword.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Password should contain at least one alphabet, one number and one special character.", Toast.LENGTH_LONG).show();
            return false;
        }
        if(confPassword.equals("")){
            etConfPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etConfPassword.post(new Runnable() {
                @Override
                public void run() {
                    etConfPassword.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Confirm Password", Toast.LENGTH_SHORT).show();
            return false;
        }
        // Exact, case-sensitive comparison: "Abc@1234" and "abc@1234" do not match.
        if(!confPassword.equals(password)){
            etConfPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etConfPassword.post(new Runnable() {
                @Override
                public void run() {
                    etConfPassword.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Password doesn't match", Toast.LENGTH_SHORT).show();
            return false;
        }

        accountParams.put("txtUserName",username);
        accountParams.put("txtPassword",password);

        bundle.putSerializable("accountParams",accountParams);
        return true;
    }

    /**
     * Needs a digit, an ASCII letter, one of @#$%^&+=, no whitespace and at least eight
     * characters: "abc@1234" passes, "abc 1@234" fails on the space. The ^ and $ anchors make
     * find() cover the whole input. The pattern is compiled again on every call.
     */
    public boolean validatePassword( final String password ){

        Pattern pattern;
        Matcher matcher;

        String PASSWORD_PATTERN = "^(?=.*[0-9])(?=.*[a-zA-Z])(?=.*[@#$%^&+=])(?=\\S+$).{8,}$";

        pattern = Pattern.compile(PASSWORD_PATTERN);
        matcher = pattern.matcher(password);

        if(matcher.find()){
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onNextButtonHandler() {

        // The host must be a RegistrationActivity or this cast throws; the bundle is shared
        // through it.
        bundle =((RegistrationActivity)getContext()).getBundle();

        username = etUsername.getText().toString();
        password = etPassword.getText().toString();
        confPassword = etConfPassword.getText().toString();

        // Each press first restores the normal border on all three fields, so only the field that
        // fails this time ends up red.
        etUsername.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etPassword.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etConfPassword.setBackgroundResource(R.drawable.rectangleboxwithborder);


        HashMap<String ,String > map = new HashMap<>();
        map.put("txtUserName",username);

        if (ConnectionDetector.checkConnection(getContext())) {
            try {
                pd.setMessage("Loading...");
                pd.setCancelable(false);
                pd.show();

                usernameCheck = new DownloadJSONData(
                        getResources().getString(R.string.baseURL)+getResources().getString(R.string.getValidUsernameURL), map, this);
                // The reply goes to getJSONData, which moves on once the username is free.
                usernameCheck.execute();
                // Returns false as soon as the request starts; whether the step changes is settled
                // later in getJSONData.
                return false;

            } catch (Exception e) {
                // If building or starting the request throws, control falls through to the local
                // validation below.
                e.printStackTrace();
            }
        } else {
            NoInternetDialog noInternetDialog = new NoInternetDialog();
            noInternetDialog.show(getActivity().getSupportFragmentManager(), "No Internet");
        }

        // Offline, only the local validation runs.
        return validation();
    }

    @Override
    public void getJSONData(String response) {
        // The server's answer: 0 means the username is taken, any other number lets validation
        // run.
        int validUsername = 0;
        try {

            JSONObject object = new JSONObject(response);
            validUsername = object.getInt("validusername");
            if (validUsername == 0) {

                etUsername.setBackgroundResource(R.drawable.rectanglebox_redborder);
                etUsername.post(new Runnable() {
                    @Override
                    public void run() {
                        etUsername.requestFocus();
                        Toast.makeText(getContext(), "Username already exists!", Toast.LENGTH_SHORT).show();
                    }
                });

            } else if (validation()) {
                // The username is free and the fields are valid: the stepper moves on, as its Next does.
                RegistrationActivity activity = (RegistrationActivity) getContext();
                activity.changeFragment(activity.current + 1);
            }

        } catch (Exception e) {
            // Unparseable JSON or a missing validusername key lands here, and the step does not
            // advance.
            Toast.makeText(getContext(), "Could not load, please try again", Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        } finally {

            // Runs on every outcome, so the non-cancelable dialog closes after any reply.
            if (pd.isShowing())
                pd.dismiss();
        }


    }

}
