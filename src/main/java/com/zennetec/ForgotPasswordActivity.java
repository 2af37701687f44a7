/*
 * Lets a user ask the server to reset the password for an email address. The submit button runs
 * forgotPassword, which checks the connection and email format, shows a blocking progress dialog
 * and sends the address through DownloadJSONData with this activity as the Callback. getJSONData
 * shows the server's message, or a fallback on any parse error, in the same text view used for
 * validation errors. The progress dialog's showing state links the two methods: a reply is
 * displayed only while it is up.
 */
package com.zennetec;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zennetec.utility.Callback;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.DownloadJSONData;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONObject;

/*
Screen opened after clicking on Forgot Password
*/

public class ForgotPasswordActivity extends AppCompatActivity implements Callback {

    Toolbar toolbar;
    EditText etUsername;
    TextView tvErrorMsg;
    Button btnSubmit;

    String username;
    /**
     * Created once in onCreate and reused for every request; while it is showing a request is
     * outstanding, and getJSONData displays a reply only then.
     */
    ProgressDialog pd;
    String msg;

    //Regex patterns used
    Pattern EMAIL_REGEX = Patterns.EMAIL_ADDRESS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        // initializing the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Forgot Password");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // initializing UI elements
        etUsername = (EditText) findViewById(R.id.et_username);
        tvErrorMsg = (TextView) findViewById(R.id.tv_error_msg);
        btnSubmit = (Button) findViewById(R.id.btn_submit);
        pd = new ProgressDialog(this);
        tvErrorMsg.setVisibility(View.GONE);
    }

    @Override
    public void onStart() {
        super.onStart();
        // setting listeners to required objects
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                forgotPassword();
            }
        });
    }

    // method to send a forgot password request for the entered email
    public void forgotPassword() {
        username = etUsername.getText().toString();
        // The error view is hidden before validation so an earlier error does not stay on screen
        // when this attempt passes.
        tvErrorMsg.setVisibility(View.GONE);
        // A server answer shown earlier is replaced, so a wrong email is told as such.
        tvErrorMsg.setText("Enter valid email");
        // checking connection
        if (ConnectionDetector.checkConnection(getBaseContext())) {
            // validating username
            if (username.length() == 0)
                tvErrorMsg.setVisibility(View.VISIBLE);
            else if (EMAIL_REGEX.matcher(username).matches() == false)
                tvErrorMsg.setVisibility(View.VISIBLE);
            else {
                // setting progress dialog
                pd.setMessage("Loading...");
                // Not cancelable, so the dialog stays up until getJSONData dismisses it, which
                // lets that method show the reply.
                pd.setCancelable(false);
                pd.show();
                // sending request to server
                HashMap<String, String> request = new HashMap<>();
                // The server reads the email under the key txtUserName.
                request.put("txtUserName", username);
                new DownloadJSONData(getResources().getString(R.string.baseURL) + getResources().getString(R.string.getForgotPasswordURL), request, this).execute();
            }
        }
    }

    // getting response JSON data
    @Override
    public void getJSONData(String json) {
        try {
            JSONObject object = new JSONObject(json);
            // The value is unused, but getBoolean throws when success is missing or not a boolean,
            // so such a reply gets the fallback message from the catch block.
            object.getBoolean("success");
            msg = object.getString("msg");
        } catch (Exception e) {
            e.printStackTrace();
            msg = "Could not send the request, please try again";
        } finally {
            // A reply that arrives when the dialog is not showing is not displayed; the error view
            // carries the server's message whether the request succeeded or not.
            if (pd.isShowing()) {
                tvErrorMsg.setVisibility(View.VISIBLE);
                tvErrorMsg.setText(msg);
                pd.dismiss();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish so closing slides out to the right, the reverse of the slide-in
        // LoginActivity uses to open this screen.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
