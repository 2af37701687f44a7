/*
 * Shows the signed-in bidder's account details in an editable form and sends the edited values
 * back to the server. The details arrive as a string map in the launching intent, and setValues
 * copies them into the views on the first start. Pressing update runs validation, which either
 * highlights and focuses the first bad field or copies every field into updateParams. That map,
 * plus the credentials from shared preferences, is handed to DownloadJSONData, whose callback
 * passes the reply to displayMsg. displayMsg records whether an update succeeded, which
 * onBackPressed turns into result code 200 or 201 for the caller.
 */
package com.zennetec.myaccount.myprofile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.Callback;
import com.zennetec.utility.DownloadJSONData;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Use for displaying and updating the {@link AccountInfoActivity}.
 */
public class AccountInfoActivity extends AppCompatActivity {
    Toolbar toolbar;
    TextView tvCustomerCode;
    EditText etFirstName, etMiddleName, etSurname, etCompanyName, etStateCode, etPhoneNo, etMobileNo, etEmailId, etPanNo, etGSTIN;
    Button btnUpdate;
    /**
     * 1-based title code: 1, 2 and 3 match positions 0, 1 and 2 of titles. It is set from the
     * intent in setValues, updated by the spinner listener and sent as ddlFullName.
     */
    int nameTitle;
    Spinner spTitle;
    SharedPreferences sp;
    /**
     * valueParams holds the intent's account data, read only by setValues. updateParams is rebuilt
     * in onStart and filled by validation only when every check passes.
     */
    private HashMap<String, String> valueParams, updateParams;
    ProgressDialog pd;
    /**
     * Written by displayMsg. success stays true once an update has succeeded, so the caller reloads
     * what was saved; it is read later by onBackPressed.
     */
    String msg = "";
    boolean success = false;
    /**
     * The order of these entries fixes the numeric title code sent to the server, so reordering
     * them changes what each code means.
     */
    String[] titles = {"Mr", "Mrs", "Miss"};
    final Pattern EMAIL_REGEX = Patterns.EMAIL_ADDRESS;

    // Displays screen UI.
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_info);
        // The extra must be a HashMap holding every key that setValues reads; a missing extra or
        // key surfaces later as a NullPointerException.
        valueParams = (HashMap<String, String>) getIntent().getSerializableExtra("AccInfo");
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Account Information");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        tvCustomerCode = (TextView) findViewById(R.id.tv_myprf_bidcode);
        etFirstName = (EditText) findViewById(R.id.et_myprf_firstname);
        etMiddleName = (EditText) findViewById(R.id.et_myprf_midname);
        etSurname = (EditText) findViewById(R.id.et_myprf_lastname);
        etCompanyName = (EditText) findViewById(R.id.et_myprf_companyname);
        etStateCode = (EditText) findViewById(R.id.et_myprf_statecode);
        etPhoneNo = (EditText) findViewById(R.id.et_myprf_number);
        etMobileNo = (EditText) findViewById(R.id.et_myprf_mobileno);
        etEmailId = (EditText) findViewById(R.id.et_myprf_emailid);
        etPanNo = (EditText) findViewById(R.id.et_myprf_panno);
        etGSTIN = (EditText) findViewById(R.id.et_myprf_gstin);
        spTitle = (Spinner) findViewById(R.id.sp_titles);
        btnUpdate = (Button) findViewById(R.id.btn_update_accinfo);
        // The preferences file supplies username, password and bidderid, each falling back to an
        // empty string when absent.
        sp = getSharedPreferences(getResources().getString(R.string.FILE_CONFIG), MODE_PRIVATE);
        pd = new ProgressDialog(this);
    }

    // Fills the form, wires the input listeners and sends the values to the backend server on update.
    @Override
    public void onStart() {
        super.onStart();
        Log.d("ACC INFO", "ONSTART");
        // onStart runs each time the activity becomes visible. The adapter and the form contents
        // are filled from the intent values on the first start only, so a later start keeps what
        // the user typed or saved; the listeners and updateParams are rebuilt on every start.
        if (spTitle.getAdapter() == null) {
            ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, titles);
            spTitle.setAdapter(adapter);
            // Must run before the spinner listener is attached and before txtCustomerCode is read
            // below, because that value is taken from the text setValues puts in tvCustomerCode.
            setValues();
        }
        spTitle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Converts the 0-based spinner position into the 1-based title code, so choosing
                // "Mrs" at position 1 gives 2.
                nameTitle = i + 1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        etStateCode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down half of Enter is handled, so one press moves focus once.
                // Posting the focus change queues it to run after the current key event has been
                // processed.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            etPhoneNo.post(new Runnable() {
                                public void run() {
                                    etPhoneNo.requestFocus();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
                // Returning false leaves the key event unconsumed, so the view's default key
                // handling still runs.
                return false;
            }
        });
        etPhoneNo.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                            etMobileNo.post(new Runnable() {
                                public void run() {
                                    etMobileNo.requestFocus();
                                }
                            });
                            break;
                        default:
                            break;
                    }
                }
                return false;
            }
        });
        // Credentials and the bidder id go in once per start; validation adds the form fields on
        // each successful update.
        updateParams = new HashMap<>();
        updateParams.put("txtUsername", sp.getString("username", ""));
        updateParams.put("txtPassword", sp.getString("password", ""));
        updateParams.put("BidderId", sp.getString("bidderid", ""));
        updateParams.put("txtCustomerCode", tvCustomerCode.getText().toString());
        btnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent when a check fails. The progress dialog is non-cancelable, and
                // displayMsg dismisses it when the reply arrives.
                if (validation()) {
                    pd.setMessage("Loading...");
                    pd.setCancelable(false);
                    pd.show();

                    // Send the update request
                    new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getUpdateAccountURL), updateParams, new Callback() {
                        @Override
                        public void getJSONData(String data) {
                            displayMsg(data);
                        }
                    }).execute();
                }
            }
        });
    }

    // Validate the entries made by the user.
    public boolean validation() {

        String firstName = etFirstName.getText().toString();
        String middleName = etMiddleName.getText().toString();
        String surname = etSurname.getText().toString();
        String companyName = etCompanyName.getText().toString();
        String mobileNo = etMobileNo.getText().toString();
        String emailId = etEmailId.getText().toString();
        String panNo = etPanNo.getText().toString();
        String gstin = etGSTIN.getText().toString();
        String stateCode = etStateCode.getText().toString();
        String phoneNo = etPhoneNo.getText().toString();

        // Every border is reset first, so after this run only the field that failed the first
        // check is outlined in red.
        etFirstName.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etSurname.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etEmailId.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etMobileNo.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etStateCode.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etPhoneNo.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etPanNo.setBackgroundResource(R.drawable.rectangleboxwithborder);

        // Both parts are needed. For example, "022" and "2345678" give "022-2345678", while a
        // missing part gives an empty contact number.
        String contactNo = (stateCode.length() == 0 || phoneNo.length() == 0) ? "" : stateCode + "-" + phoneNo;

        // Checks run in a fixed order and the method returns at the first failure. Middle name,
        // company name and GSTIN are never checked.
        if (firstName.equals("")) {
            etFirstName.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etFirstName.post(new Runnable() {
                public void run() {
                    etFirstName.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter First Name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (surname.equals("")) {
            etSurname.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etSurname.post(new Runnable() {
                public void run() {
                    etSurname.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Last Name", Toast.LENGTH_SHORT).show();
            return false;
        } else if (stateCode.length() == 0 && phoneNo.length() != 0) {
            etStateCode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etStateCode.post(new Runnable() {
                public void run() {
                    etStateCode.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter State Code", Toast.LENGTH_SHORT).show();
            return false;
        } else if (stateCode.length() != 0 && phoneNo.length() == 0) {
            etPhoneNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPhoneNo.post(new Runnable() {
                public void run() {
                    etPhoneNo.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Phone Number", Toast.LENGTH_SHORT).show();
            return false;

        } else if (!(stateCode.length() >= 2 && stateCode.length() <= 4) && stateCode.length() != 0) {
            etStateCode.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etStateCode.post(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "State Code must be 2 to 4 digits long", Toast.LENGTH_SHORT).show();
                    etStateCode.requestFocusFromTouch();
                    etStateCode.requestFocus();
                }
            });
            return false;

        } else if (!(phoneNo.length() >= 6 && phoneNo.length() <= 8) && phoneNo.length() != 0) {
            etPhoneNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPhoneNo.post(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "Number must be 6 to 8 digits long", Toast.LENGTH_SHORT).show();
                    etPhoneNo.requestFocus();
                    etPhoneNo.requestFocusFromTouch();
                }
            });
            return false;

        } else if (mobileNo.equals("")) {
            etMobileNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etMobileNo.post(new Runnable() {
                public void run() {
                    etMobileNo.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter Mobile Number", Toast.LENGTH_SHORT).show();
            return false;
        } else if (mobileNo.length() < 10 && mobileNo.length() > 0) {
            etMobileNo.post(new Runnable() {
                public void run() {
                    Toast.makeText(getBaseContext(), "Mobile Number must be 10 digits long", Toast.LENGTH_SHORT).show();
                    etMobileNo.requestFocusFromTouch();
                    etMobileNo.requestFocus();
                }
            });
            return false;
        } else if (emailId.equals("")) {
            etEmailId.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etEmailId.post(new Runnable() {
                public void run() {
                    etEmailId.requestFocus();
                }
            });
            Toast.makeText(this, "Enter Email Id", Toast.LENGTH_SHORT).show();
            return false;
        } else if (!EMAIL_REGEX.matcher(emailId).matches()) {
            etEmailId.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etEmailId.post(new Runnable() {
                public void run() {
                    etEmailId.requestFocus();
                }
            });
            Toast.makeText(this, "Email is not valid", Toast.LENGTH_SHORT).show();
            return false;
        } else if (panNo.equals("")) {
            etPanNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPanNo.post(new Runnable() {
                public void run() {
                    etPanNo.requestFocus();
                }
            });
            Toast.makeText(getBaseContext(), "Enter PAN No", Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // Reached only when every check passes, so a failed attempt sends nothing. Repeated
            // puts overwrite the values from the previous update.
            updateParams.put("ddlFullName", String.valueOf(nameTitle));
            updateParams.put("txtFirstName", firstName);
            updateParams.put("txtMiddleName", middleName);
            updateParams.put("txtLastName", surname);
            updateParams.put("txtCompanyName", companyName);
            updateParams.put("txtContactNo", contactNo);
            updateParams.put("txtMobileNo", mobileNo);
            updateParams.put("txtEmailId", emailId);
            updateParams.put("txtPanNo", panNo);
            updateParams.put("txtGstin", gstin);

            return true;
        }
    }

    // Fill the UI components with the account data passed in the intent.
    public void setValues() {
        String stateCode = "";
        String phoneNo = "";
        // A non-empty phoneno must contain a hyphen. For example, "022-2345678" splits into "022"
        // and "2345678"; a value without a hyphen makes phoneparts[1] throw.
        if (!valueParams.get("phoneno").equals("")) {
            String[] phoneparts = valueParams.get("phoneno").split("-");
            stateCode = phoneparts[0];
            phoneNo = phoneparts[1];
        }
        tvCustomerCode.setText(valueParams.get("customercode"));
        etFirstName.setText(valueParams.get("firstname"));
        etMiddleName.setText(valueParams.get("middlename"));
        etSurname.setText(valueParams.get("surname"));
        etStateCode.setText(stateCode);
        etPhoneNo.setText(phoneNo);
        etMobileNo.setText(valueParams.get("mobileno"));
        etEmailId.setText(valueParams.get("emailid"));
        etCompanyName.setText(valueParams.get("companyname"));
        etPanNo.setText(valueParams.get("panno"));
        etGSTIN.setText(valueParams.get("gstin"));

        // The title must be a numeric string from 1 to 3, since it is parsed with Integer.valueOf
        // and then used as a spinner position after subtracting 1.
        nameTitle = Integer.valueOf(valueParams.get("title"));
        spTitle.setSelection(nameTitle - 1);
    }

    // Displays the success/error after updation of user-data.
    public void displayMsg(String data) {
        try {
            // The reply must be a JSON object with a string "msg" and a boolean "success". A reply
            // that cannot be parsed is told to the user as a failed update.
            JSONObject object = new JSONObject(data);
            msg = object.getString("msg");
            success = object.getBoolean("success") || success;
        } catch (Exception e) {
            e.printStackTrace();
            msg = "Could not update, please try again";
        } finally {
            // Because this is in finally, the toast always shows and the dialog always closes,
            // even when the reply cannot be parsed.
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
            pd.dismiss();
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void onBackPressed() {
        Intent i = new Intent();
        // The caller receives 200 if an update reported success and 201 otherwise. setResult
        // has to come before finish for the code to be delivered.
        if (success)
            setResult(200, i);
        else
            setResult(201, i);
        finish();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow goes through onBackPressed, so it returns the same result
                // code as the back key.
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after every finish, so leaving the screen always uses the in-from-left and
        // out-to-right animation pair.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
