/*
 * Lets the user change the account password that is kept in the app's config preferences. onCreate
 * binds the views and takes the map passed by the launching screen under "ChangePassInfo". onStart
 * fills updateParams with the stored username, password and bidder id, shows the username and
 * wires the update button. A click runs validation, which completes updateParams only when every
 * check passes; DownloadJSONData then sends the map and hands the reply to displayMsg. The error
 * code saved from that reply decides whether onBackPressed returns result code 200 or 201.
 */
package com.zennetec.myaccount.myprofile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.DownloadJSONData;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class ChangePassActivity extends AppCompatActivity {
    Pattern EMAIL_REGEX = Patterns.EMAIL_ADDRESS;
    Toolbar toolbar;
    /**
     * Kept as a field because validation captures it and displayMsg later saves it to preferences
     * once the server confirms the change.
     */
    String newpassword;
    /**
     * Holds the error code of the latest reply. It starts at 1, so leaving before any successful
     * reply reports 201.
     */
    int error=1;
    EditText etUsername,etOldPassword,etNewPassword;
    Button btnUpdate;
    HashMap<String,String> valueParams,updateParams;
    ProgressDialog pd;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pass);
        toolbar=(Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Change Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        etUsername=(EditText)findViewById(R.id.et_myprf_username);
        etOldPassword=(EditText)findViewById(R.id.et_myprf_oldpassword);
        etNewPassword=(EditText)findViewById(R.id.et_myprf_newpassword);
        updateParams=new HashMap<>();
        btnUpdate=(Button)findViewById(R.id.btn_update_changepass);

        // The launching screen must supply this map, because setValues reads its "username" key on
        // every start.
        valueParams=(HashMap<String, String>) getIntent().getSerializableExtra("ChangePassInfo");
        pd=new ProgressDialog(this);
    }
    @Override
    public void onStart() {
        super.onStart();
        SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),MODE_PRIVATE);
        // These values are re-read on every start, which resets txtPassword to the stored value.
        // validation overwrites it before any request is sent.
        updateParams.put("txtUsername",sharedPreferences.getString("username",""));
        updateParams.put("txtPassword",sharedPreferences.getString("password",""));
        updateParams.put("BidderId",sharedPreferences.getString("bidderid",""));

        setValues();
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validation passes, so the dialog and request never start
                // for a form that fails a check.
                if(validation()) {
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();
                    // The URL is the baseURL resource followed by the updatePasswordInfoURL
                    // resource, and the raw reply string goes to displayMsg.
                    new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.updatePasswordInfoURL), updateParams, new Callback() {
                        @Override
                        public void getJSONData(String result) {
                            displayMsg(result);
                        }
                    }).execute();
                }
            }
        });
    }

    public void setValues(){
        etUsername.setText(valueParams.get("username"));
    }

    public boolean validation() {
        String username = etUsername.getText().toString();
        String oldpassword = etOldPassword.getText().toString();
        newpassword = etNewPassword.getText().toString();

        etUsername.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etOldPassword.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etNewPassword.setBackgroundResource(R.drawable.rectangleboxwithborder);

        if (username.equals("")) {
            etUsername.setBackgroundResource(R.drawable.rectanglebox_redborder);
            // Posting the focus request queues it on the view, so it runs after the current click
            // has been handled.
            etUsername.post(new Runnable() {
                @Override
                public void run() {
                    etUsername.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Valid Username", Toast.LENGTH_SHORT).show();
            return false;
        }else if(!EMAIL_REGEX.matcher(username).matches()){
            etUsername.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etUsername.post(new Runnable() {
                @Override
                public void run() {
                    etUsername.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Valid Username", Toast.LENGTH_SHORT).show();
            return false;
        }else if (oldpassword.equals("")) {
            etOldPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etOldPassword.post(new Runnable() {
                @Override
                public void run() {
                    etOldPassword.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Valid Password", Toast.LENGTH_SHORT).show();
            return false;
        }else if(oldpassword.length()<8){
            etOldPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etOldPassword.post(new Runnable() {
                @Override
                public void run() {
                    etOldPassword.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Password must be at least 8 characters long", Toast.LENGTH_SHORT).show();
            return false;
        }else if(!oldpassword.equals(getSharedPreferences(getResources().getString(R.string.FILE_CONFIG),MODE_PRIVATE).getString("password",""))){
            etOldPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etOldPassword.post(new Runnable() {
                @Override
                public void run() {
                    etOldPassword.setText("");
                    etOldPassword.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Password doesn't match", Toast.LENGTH_SHORT).show();
            return false;
        } else if (newpassword.equals("")) {
            etNewPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etNewPassword.post(new Runnable() {
                @Override
                public void run() {
                    etNewPassword.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Confirm Password", Toast.LENGTH_SHORT).show();
            return false;
        }else if(newpassword.length()<8){
            etNewPassword.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etNewPassword.post(new Runnable() {
                @Override
                public void run() {
                    etNewPassword.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Password must be at least 8 characters long", Toast.LENGTH_SHORT).show();
            return false;
        }else {
            // The typed old password replaces the stored value, and the new one is added. Only
            // this branch makes the request map complete.
            updateParams.put("txtPassword", oldpassword);
            updateParams.put("txtNewpassword", newpassword);
            return true;
        }
    }

    /**
     * Expects a JSON reply with "msg" and "error". On error 0 it clears both password fields and
     * saves the new password, so later requests and old-password checks use it. If parsing fails,
     * the exception is logged and msg keeps whatever was read before the failure ("" if "msg" was
     * missing). The toast and the dialog dismissal in finally still run either way.
     */
    public void displayMsg(String result){
        String msg="";
        try {
            JSONObject rootObject=new JSONObject(result);
            msg=rootObject.getString("msg");
            error=rootObject.getInt("error");

            if(error==0){
                SharedPreferences sharedPreferences = getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), MODE_PRIVATE);
                etOldPassword.setText("");
                etNewPassword.setText("");
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // This is the value captured by the most recent validation call, which is the one
                // whose request produced this reply.
                editor.putString("password",newpassword);
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            if(pd.isShowing()){
                pd.dismiss();
            }
        }
    }

    @Override
    public void onBackPressed() {
        Intent resultIntent = new Intent();
        if(error==0){
            // The profile menu reloads its data only on 200. Any other code makes it keep what it
            // already holds.
            setResult(200, resultIntent);
        }else{
            setResult(201, resultIntent);
        }
        // finish is overridden below to add the exit animation, so the slide plays on both the
        // Back and Up paths.
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes through onBackPressed so that it sets the same result code as Back.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Must follow super.finish to take effect. It slides the screen out to the right, the
        // reverse of the animation used when the menu opened it.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
