/*
 * Runs a six-step registration form and, when it is done, sends all collected data with two proof
 * files as one multipart POST. init fixes the order of the steps; each step writes its values into
 * the shared Bundle returned by getBundle. onStepperCompleted merges those maps, separates out the
 * file paths, and runs upload on a background thread inside an AsyncTask while a progress dialog
 * is shown. The server's JSON "success" value decides between an error toast, which for some
 * errors goes back to the contact step, and a success dialog that ends the activity. Back and Up
 * both lead to a quit confirmation, and finish applies a slide-out animation.
 */
package com.zennetec.registrationform;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.zennetec.R;
import com.zennetec.utility.ConnectionDetector;
import com.zennetec.utility.NoInternetDialog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.json.JSONObject;

public class RegistrationActivity extends progressMobileStepper {

    Toolbar toolbar;

    /**
     * The order of this list is the order of the steps; index 1 is ContactDetailFragment.
     */
    List<Class> stepperFragmentList = new ArrayList<>();
    /**
     * Null until a step calls getBundle; it holds every step's results until onStepperCompleted
     * reads them.
     */
    Bundle b;

    /**
     * Assigned in onStepperCompleted before the background task starts, because upload reads these
     * fields directly.
     */
    File idProof, addProof;

    ProgressDialog pd;
    HttpEntity resEntity;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("Registration Form");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        pd = new ProgressDialog(this);

    }

    @Override
    public List<Class> init() {
        stepperFragmentList.add(BasicDetailFragment.class);
        stepperFragmentList.add(ContactDetailFragment.class);
        stepperFragmentList.add(AddressFragment.class);
        stepperFragmentList.add(AccountDetailFragment.class);
        stepperFragmentList.add(NumismaticInterestFragment.class);
        stepperFragmentList.add(ReferenceFragment.class);

        return stepperFragmentList;
    }

    @Override
    public void onStepperCompleted() {
        super.onStepperCompleted();
        Log.d("Stepper", "Completed");
        // The keys must match exactly what each step stored, including the capital C in
        // "ContactParams". "referenceParams" comes from ReferenceFragment.
        HashMap<String, String> basicdetailParams = (HashMap<String, String>) b.getSerializable("basicdetailParams");
        HashMap<String, String> contactParams = (HashMap<String, String>) b.getSerializable("ContactParams");
        HashMap<String, String> addressParams = (HashMap<String, String>) b.getSerializable("addressParams");
        HashMap<String, String> accountParams = (HashMap<String, String>) b.getSerializable("accountParams");
        HashMap<String, String> referenceParams = (HashMap<String, String>) b.getSerializable("referenceParams");

        String hfInterestedCoins = b.getString("hfInterestedCoins");
        String txtInterests = b.getString("txtInterests");

        // Every step must have stored its map first, because HashMap.putAll throws on null. On
        // duplicate keys the later map wins, so referenceParams overrides the earlier maps.
        basicdetailParams.putAll(contactParams);
        basicdetailParams.putAll(addressParams);
        basicdetailParams.putAll(accountParams);
        basicdetailParams.putAll(referenceParams);
        basicdetailParams.put("hfInterestedCoins", hfInterestedCoins);
        basicdetailParams.put("txtInterests", txtInterests);

        // Read from the merged map, so the paths may come from any step.
        String idproof_path = basicdetailParams.get("identityProofPath");
        String addproof_path = basicdetailParams.get("addressProofPath");

        idProof = new File(String.valueOf(idproof_path));
        addProof = new File(String.valueOf(addproof_path));

        // A copy is made so that basicdetailParams keeps the paths for the log line below, while
        // the form fields sent to upload leave them out.
        HashMap<String, String> uploadFields = new HashMap<String, String>();

        uploadFields.putAll(basicdetailParams);

        // File paths are sent as file parts, not as form fields
        uploadFields.remove("identityProofPath");
        uploadFields.remove("addressProofPath");

        Log.d("PARAMETERS", basicdetailParams.toString());

        // With no connection, only the NoInternetDialog is shown and nothing is sent.
        if (ConnectionDetector.checkConnection(getBaseContext())) {
            new AsyncTask<Void, Void, Void>() {

                // Written in doInBackground on a worker thread and read in onPostExecute, which
                // AsyncTask runs afterwards on the UI thread.
                String response = "";
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    pd.setMessage("Registering...");
                    // Cannot be cancelled, so the user cannot dismiss it while the request is in
                    // progress.
                    pd.setCancelable(false);
                    pd.show();
                }

                @Override
                protected Void doInBackground(Void... voids) {
                    // The target URL is the base URL resource joined with the registration path
                    // resource.
                    response = upload(getResources().getString(R.string.baseURL) +
                            getResources().getString(R.string.getBidderRegistrationURL), uploadFields);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);

                    try {

                        Log.d("RESPONSE", response);
                        // upload returns "" on any failure, including a non-200 status. "" fails
                        // to parse, so control jumps to the catch, no message is shown, and the
                        // progress dialog is still closed below.
                        JSONObject jsonObject = new JSONObject(response);
                        String success = jsonObject.getString("success");

                        Log.d("SUCCESS",success);

                        // Compared as a string; org.json's getString also turns a boolean false
                        // into "false".
                        if (success.equals("false")){

                            String errmsg = jsonObject.getString("errormsg");

                            // Email is checked before Mobile, so a message that mentions both
                            // shows only the email toast. Both cases go back to index 1 of the
                            // step list.
                            if (errmsg.contains("Email")){
                                Toast.makeText(getBaseContext(), "Email Id already exists!", Toast.LENGTH_SHORT).show();
                                changeFragment(1);
                            }else if (errmsg.contains("Mobile")){
                                Toast.makeText(getBaseContext(), "Mobile Number already exists!", Toast.LENGTH_SHORT).show();
                                changeFragment(1);
                            }else{
                                Toast.makeText(getBaseContext(), "Registration failed!", Toast.LENGTH_SHORT).show();
                            }

                        }else{

                            // This dialog has only a positive button, so its OK button is the only
                            // way to dismiss it, and it also closes the activity.
                            new AlertDialog.Builder(RegistrationActivity.this)
                                    .setTitle("")
                                    .setMessage("Registration completed successfully!\n"+"Activation link is sent to your Email Id")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    })
                                    .create().show();

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Placed after the try/catch so the dialog closes whether or not parsing
                    // succeeded.
                    if (pd.isShowing())
                        pd.dismiss();
                }


            }.execute();

        } else {
            new NoInternetDialog().show(getSupportFragmentManager(), "No Internet");
        }

    }

    /**
     * Created on first use, so every step and onStepperCompleted share a single instance.
     */
    public Bundle getBundle() {
        if (b == null) {
            b = new Bundle();
        }
        return b;
    }

    /**
     * Builds a multipart body from one text part per map entry, then the identityproof and
     * addproof file parts taken from the idProof and addProof fields, then the closing boundary.
     * It returns the response body with its lines joined without separators, or "" after any
     * exception or a non-200 status. It makes blocking network calls, and Android rejects those on
     * the main thread.
     */
    public String upload(String urlString, HashMap parameters) {
        System.out.println(parameters.toString());
        try {
            HttpURLConnection conn = null;
            DataOutputStream dos = null;
            String lineEnd = "\r\n";
            String twoHyphens = "--";
            String boundary = "*****";
            int bytesRead1, bytesAvailable1, bufferSize1;
            byte[] buffer1;
            // Files are copied in chunks of at most 1024 bytes.
            int maxBufferSize1 = 1 * 1024;

            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            Set<String> fieldNames = parameters.keySet();

            // All text parts are built in memory first; their order follows the HashMap's key
            // order, not the order of insertion.
            StringBuilder textParts = new StringBuilder("");

            for (String fieldName : fieldNames) {
                // Setting up parameters that will carry additional details
                textParts.append(twoHyphens + boundary + lineEnd);
                textParts.append("Content-Disposition: form-data; name=\"" + fieldName + "\"" + lineEnd);
                textParts.append("Content-Type: text/plain; charset=UTF-8" + lineEnd);
                textParts.append(lineEnd);
                // Each value ends with CRLF, and the next part's delimiter begins right after it.
                textParts.append(parameters.get(fieldName) + lineEnd);
            }


            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");

            conn.setRequestProperty("Connection", "Keep-Alive");
            // This boundary must match the one used in every delimiter in the body.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="
                    + boundary);

            // The request method and headers must be set before this point, because
            // HttpURLConnection rejects changes to them once connected.
            dos = new DataOutputStream(conn.getOutputStream());

            // The text parts declare UTF-8, so their characters go out as UTF-8 bytes.
            dos.write(textParts.toString().getBytes("UTF-8"));

            // The file part carries only a Content-Disposition line, followed by a blank line,
            // with no Content-Type.
            FileInputStream fileInputStream = new FileInputStream(idProof);

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"identityproof\";filename=\""
                    + idProof.getName() + "\"" + lineEnd);

            dos.writeBytes(lineEnd);
            // The chunk size comes from available(), capped at 1024. For a 2500-byte file the
            // reads are 1024, 1024 and 452; then available() returns 0, the buffer size becomes 0,
            // read returns 0, and the loop ends.
            bytesAvailable1 = fileInputStream.available();
            bufferSize1 = Math.min(bytesAvailable1, maxBufferSize1);
            buffer1 = new byte[bufferSize1];
            bytesRead1 = fileInputStream.read(buffer1, 0, bufferSize1);

            while (bytesRead1 > 0) {
                dos.write(buffer1, 0, bufferSize1);
                bytesAvailable1 = fileInputStream.available();
                bufferSize1 = Math.min(bytesAvailable1, maxBufferSize1);
                bytesRead1 = fileInputStream.read(buffer1, 0, bufferSize1);
            }
            dos.writeBytes(lineEnd);
            fileInputStream.close();

            FileInputStream fileInputStream2 = new FileInputStream(addProof);

            dos.writeBytes(twoHyphens + boundary + lineEnd);
            dos.writeBytes("Content-Disposition: form-data; name=\"addproof\";filename=\""
                    + addProof.getName() + "\"" + lineEnd);

            dos.writeBytes(lineEnd);
            int bytesAvailable2 = fileInputStream2.available();
            int bufferSize2 = Math.min(bytesAvailable2, maxBufferSize1);
            byte[] buffer2 = new byte[bufferSize2];
            int bytesRead2 = fileInputStream2.read(buffer2, 0, bufferSize2);

            while (bytesRead2 > 0) {
                dos.write(buffer2, 0, bufferSize2);
                bytesAvailable2 = fileInputStream2.available();
                bufferSize2 = Math.min(bytesAvailable2, maxBufferSize1);
                bytesRead2 = fileInputStream2.read(buffer2, 0, bufferSize2);
            }

            // The first CRLF ends the file content; the second adds a blank line before the
            // closing "--*****--".
            dos.writeBytes(lineEnd);

            dos.writeBytes(lineEnd);
            dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);

            // getResponseCode sends the request and waits for the reply; any status other than 200
            // is thrown into the catch below, which returns "".
            int responseCode = conn.getResponseCode();
            StringBuilder responseBuilder = new StringBuilder();

            Log.d("RESPONSECODE", "" + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
            } else {
                throw new Exception();
            }

            InputStream in = new BufferedInputStream(conn.getInputStream());
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String inputLine;

            // readLine drops line terminators, so the lines are concatenated directly.
            while ((inputLine = reader.readLine()) != null) {
                responseBuilder.append(inputLine);
            }

            in.close();
            System.out.println("Uploaded");
            fileInputStream2.close();
            dos.flush();
            dos.close();
            Log.d("Response : ", responseBuilder.toString());
            return responseBuilder.toString();

        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The Up arrow goes through the same quit confirmation as the Back key.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {

        // super.onBackPressed is never called, so only Yes in this dialog leaves the form.
        new AlertDialog.Builder(RegistrationActivity.this)
                .setTitle("")
                .setMessage("Are you sure you want to quit Registration Form? Your all progress will be lost!")
                .setNegativeButton(android.R.string.no, null)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                        dialog.dismiss();
                    }
                })
                .create().show();

    }

    @Override
    public void finish() {
        super.finish();
        // Runs on every finish, including after a successful registration, so leaving always
        // slides out to the right.
        overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
    }
}
