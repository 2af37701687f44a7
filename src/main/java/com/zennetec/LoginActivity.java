package com.zennetec;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.registrationform.RegistrationActivity;
import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;
import com.zennetec.utility.NoInternetDialog;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
Login screen of the app
Also leads the user to registration and forgot password screens
*/
public class LoginActivity extends AppCompatActivity implements Callback {

    // declare elements of the layout
    Button btnRegister;
    EditText etPassword, etUsername;
    CheckBox chkShowPass;
    TextView tvForgotPassword;
    Toolbar toolbar;

    // variables
    String password, username;
    ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // initializing elements of the layout
        btnRegister = (Button) findViewById(R.id.btn_register);
        etPassword = (EditText) findViewById(R.id.et_login_password);
        etUsername = (EditText) findViewById(R.id.et_login_username);
        tvForgotPassword = (TextView) findViewById(R.id.tv_forgot_password);
        chkShowPass = (CheckBox) findViewById(R.id.chk_show_pass);
    }

    @Override
    public void onStart() {
        super.onStart();

        tvForgotPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(getBaseContext(), ForgotPasswordActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), RegistrationActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        });

        // when chkShowPass is toggled, showing or hiding the password text
        chkShowPass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b)
                    etPassword.setTransformationMethod(null);
                else
                    etPassword.setTransformationMethod(new PasswordTransformationMethod());
            }
        });

        // code to execute if remember me option was previously clicked
        SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
        boolean rememberMe = sharedPreferences.getBoolean("rememberme", false);

        // removing shared preference: showUpcomingDialog
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("showUpcomingDialog");
        editor.commit();

        if (rememberMe) {
            username = sharedPreferences.getString("username", "");
            password = sharedPreferences.getString("password", "");
            etUsername.setText(username);
            etPassword.setText(password);
            onClickLoginButton(null);
        }
    }

    /*
    Method triggered on clicking login button
    Checks if the username and password fields are blank or not
    If blank, an error is shown on the empty field
    Otherwise sends the credentials to
    server through submitLoginDetails()
     */
    public void onClickLoginButton(View view) {
        // obtaining data from the userdata fields
        username = etUsername.getText().toString();
        password = etPassword.getText().toString();

        // showing an error when either of the fields is empty
        if (username.equals("")) {
            etUsername.setError("Enter Username");
        } else if (password.equals("")) {
            etPassword.setError("Enter Password");
        } else {
            submitLoginDetails();
        }
    }


    /*
    Method called from onClickLoginButton
    Takes credentials entered by user and submits them to server
     */
    void submitLoginDetails() {
        Log.d("MEthod", "" + ConnectionDetector.checkConnection(getBaseContext()));
        if (ConnectionDetector.checkConnection(getBaseContext())) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Signing in...");
            progressDialog.show();
            // creating hashmap to store info for request
            HashMap<String, String> userData = new HashMap<>();
            userData.put("txtUsername", username);
            userData.put("txtPassword", password);
            new DownloadJSONData(getString(R.string.baseURL) + getString(R.string.loginURL), userData, this).execute();
        } else {
            NoInternetDialog d = new NoInternetDialog();
            d.show(getSupportFragmentManager(), "No Internet");
        }
    }

    // method responsible for interpreting JSON response from server
    @Override
    public void getJSONData(String json) {
        try {
            Log.d("response", json);
            JSONObject jsonObject = new JSONObject(json);
            JSONArray jsonArray = jsonObject.getJSONArray("logindetails");
/*          an array containing basic details about user like fullname, bidderid, isactive
            if array is empty it means that the user is not valid so an error is shown
            otherwise the SharedPreferences is saved with some user details like fullname,
            bidderid, username, password
             */
            if (jsonArray.length() == 0) {
                etPassword.setError("Enter Valid Username or Password");
            } else {
                jsonObject = jsonArray.getJSONObject(0);
                // checking if user is active
                boolean isactive = jsonObject.getBoolean("isactive");
                String fullname = jsonObject.getString("fullname");
                String bidderid = jsonObject.getString("bidderid");

                if (isactive) {
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.FILE_CONFIG), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("username", username);
                    editor.putString("password", password);
                    editor.putString("bidderid", bidderid);
                    editor.putString("fullname", fullname);
                    boolean rememberMe = ((CheckBox) findViewById(R.id.chk_remember_me)).isChecked();
                    if (rememberMe) {
                        editor.putBoolean("rememberme", true);
                    }
                    editor.commit();
                    Intent intent = new Intent(this, MainActivity.class);
                    if (getIntent().hasExtra("notificationBundle")) {
                        intent.putExtra("notificationBundle", getIntent().getBundleExtra("notificationBundle"));
                    }
                    startActivity(intent);
                    finish();
                } else {
                    Toast.makeText(getBaseContext(), "Your Account is Inactive", Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getBaseContext(), "Could not sign in, please try again", Toast.LENGTH_SHORT).show();
        } finally {
            progressDialog.dismiss();
        }
    }
}
