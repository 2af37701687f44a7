/*
 * Collects the personal step of registration: title, names, company, birthdate, PAN, GSTIN and an
 * identity-proof file. onStart wires the file button, the title spinner and the birthdate picker.
 * The file button asks for storage read permission when needed and then opens a system chooser;
 * onActivityResult turns the chosen Uri into a filesystem path with getPath, rejects large files
 * and shows the file name. onNextButtonHandler checks the required fields in order, stopping at
 * the first gap, and on success stores every value and the path in the activity's bundle under
 * basicdetailParams. The path field carries the chosen file from the picker to the Next press.
 */
package com.zennetec.registrationform;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zennetec.R;

import java.io.File;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class BasicDetailFragment extends stepperFragment {

    EditText etFirstName,etMidName,etLastName,etCompanyName,etPanNo,etGSTIN;
    TextView tvFileName,tvBirthdate;
    Button btnChooseFile;
    /**
     * Empty until a file is accepted; reset to "" when the file is too large and left null when
     * getPath fails, which is why Next checks both.
     */
    String path = "";
    HashMap<String ,String > basicDetailparams;

    /**
     * Birthdate text format, e.g. 5 March 1990 becomes "05-03-1990"; this string is what gets
     * stored.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

    DatePickerDialog.OnDateSetListener dpBirthdate;
    /**
     * Starts as today and then keeps the last picked date, so the picker reopens on that date.
     */
    Calendar calendar;

    Spinner spTitles;

    /**
     * One-based title index: Mr 1, Mrs 2, Miss 3; stored as ddlFullName.
     */
    int nameTitle;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_reg_primary_detail, container, false);


        etFirstName = (EditText) view.findViewById(R.id.et_reg_firstname);
        etMidName = (EditText) view.findViewById(R.id.et_reg_midname);
        etLastName = (EditText) view.findViewById(R.id.et_reg_lastname);
        etCompanyName = (EditText) view.findViewById(R.id.et_reg_companyname);
        etPanNo = (EditText) view.findViewById(R.id.et_reg_panno);
        etGSTIN = (EditText) view.findViewById(R.id.et_reg_gstin);

        tvFileName = (TextView) view.findViewById(R.id.tv_reg_identityfilename);
        tvBirthdate = (TextView) view.findViewById(R.id.et_reg_birthdate);

        btnChooseFile = (Button) view.findViewById(R.id.btn_reg_idchoosefile);

        basicDetailparams = new HashMap<>();
        calendar = Calendar.getInstance();

        spTitles = (Spinner) view.findViewById(R.id.sp_titles);
        // The order of this array fixes the numbers that nameTitle takes.
        String[] titles = {"Mr","Mrs","Miss"};
        ArrayAdapter<String> titleAdapter = new ArrayAdapter<String>(getContext(),
                android.R.layout.simple_spinner_dropdown_item, titles);
        titleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spTitles.setAdapter(titleAdapter);

        return  view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();

        btnChooseFile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Request code 111 marks the permission request and 101 the file pick;
                        // onRequestPermissionsResult opens the picker once 111 is granted, so both
                        // branches end in openFile.
                        if(ContextCompat.checkSelfPermission(getActivity(),android.Manifest.permission.READ_EXTERNAL_STORAGE) !=
                                PackageManager.PERMISSION_GRANTED){

                            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},111);

                        }else{
                            openFile(101);
                        }
                    }
                });

        spTitles.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                nameTitle = position+1;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        tvBirthdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // dpBirthdate is read when the label is clicked, and by then onStart has assigned
                // it below.
                new DatePickerDialog(getContext(), dpBirthdate, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        dpBirthdate = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                // monthOfYear is zero-based like Calendar.MONTH, so it is set without adjustment.
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, monthOfYear);
                calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                tvBirthdate.setText(sdf.format(calendar.getTime()));
            }

        };

    }

    @Override
    public boolean onNextButtonHandler() {


        // midName, companyName and gstin are optional and are stored even when empty.
        String firstName, midName, lastName, companyName, panNo, gstin, birthdate;

        firstName = etFirstName.getText().toString();
        midName = etMidName.getText().toString();
        lastName = etLastName.getText().toString();
        companyName = etCompanyName.getText().toString();
        panNo = etPanNo.getText().toString();
        gstin = etGSTIN.getText().toString();
        birthdate = tvBirthdate.getText().toString();

        // Only the fields that can turn red are reset, so a previous failure's border clears
        // before the checks run again.
        etFirstName.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etLastName.setBackgroundResource(R.drawable.rectangleboxwithborder);
        etPanNo.setBackgroundResource(R.drawable.rectangleboxwithborder);
        tvBirthdate.setBackgroundResource(R.drawable.rectangleboxwithborder);

        Bundle bundle =((RegistrationActivity)getContext()).getBundle();

        // Required fields in order: first name, last name, birthdate, PAN, file; the first empty
        // one gets a red border and a toast and the method returns false.
        if(etFirstName.getText().toString().equals("")){
            etFirstName.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etFirstName.post(new Runnable() {
                @Override
                public void run() {
                    etFirstName.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter First Name", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(etLastName.getText().toString().equals("")){
            etLastName.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etLastName.post(new Runnable() {
                @Override
                public void run() {
                    etLastName.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter Last Name", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(tvBirthdate.getText().toString().equals("")){
            // The birthdate is a TextView filled by the picker, so it gets a red border but no
            // focus request.
            tvBirthdate.setBackgroundResource(R.drawable.rectanglebox_redborder);
            Toast.makeText(getContext(), "Enter Birthdate", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(etPanNo.getText().toString().equals("")){
            etPanNo.setBackgroundResource(R.drawable.rectanglebox_redborder);
            etPanNo.post(new Runnable() {
                @Override
                public void run() {
                    etPanNo.requestFocus();
                }
            });
            Toast.makeText(getContext(), "Enter PAN No", Toast.LENGTH_SHORT).show();
            return false;
        }
        if(path == null ||path.equals("")){
            Toast.makeText(getContext(), "Choose Identity Proof File", Toast.LENGTH_SHORT).show();
            return false;
        }
        else{
            Log.v("PAth",""+path);

        }

        // The same map is reused, so each successful press overwrites the earlier values before it
        // goes into the bundle.
        basicDetailparams.put("ddlFullName",String.valueOf(nameTitle));
        basicDetailparams.put("txtName",firstName);
        basicDetailparams.put("txtMiddleName",midName);
        basicDetailparams.put("txtSurname",lastName);
        basicDetailparams.put("txtDateOfBirth",birthdate);
        basicDetailparams.put("txtCompanyName",companyName);

        basicDetailparams.put("txtPanNo",panNo);
        basicDetailparams.put("txtGstin",gstin);
        basicDetailparams.put("identityProofPath",path);

        bundle.putSerializable("basicdetailParams",basicDetailparams);
        return true;
    }

    public void openFile(int code) {
        Intent intent = new Intent();
        // Any MIME type can be picked; size and path are checked in onActivityResult.
        intent.setType("*/*"); // Set the type here

        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select file to upload "), code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("basic detail","on activity result");

        if (resultCode == Activity.RESULT_OK) {

            Uri uri = data.getData();
            Log.d("file chosen", uri.toString());
            try {
                // A null path from getPath makes the lines below throw, so the catch shows the
                // toast and path stays null, which Next then rejects.
                path = getPath(getContext(), uri);

                Log.d("File Path: ", path);

                File file = new File(path);

                // Anything over 5 MB (5 x 1024 x 1024 bytes) is rejected, e.g. 5.9 MB.
                long filelengthb = file.length();

                if (filelengthb > 5 * 1024 * 1024) {
                    Toast.makeText(getActivity(), "File size is too large. Maximum file size is 5 MB", Toast.LENGTH_LONG).show();
                    path = "";
                } else {

                    // The shown name is the text after the last '/', e.g.
                    // "/storage/emulated/0/Download/id.pdf" shows "id.pdf".
                    String[] filenames = path.split("/");
                    Log.d("SPILT ", String.valueOf(filenames));

                    String name = filenames[filenames.length - 1];

                    tvFileName.setText(name);

                }

            } catch (Exception e) {
                Toast.makeText(getActivity(), "File not selected. Please try again", Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * For a content Uri it makes two queries: one for the document's id, then one for the DATA
     * column of the matching row in the external MediaStore files table. A file Uri returns its
     * path part. Any other scheme, or any failure in the queries, gives null.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {

        if ("content".equalsIgnoreCase(uri.getScheme())) {
            Cursor cursor = null;


            try {
                // A null projection returns every column, so the read below relies on column 0
                // holding the id string.
                cursor = context.getContentResolver().query(uri, null, null, null, null);
                cursor.moveToFirst();




                // Reads column 0 of the first row and treats the text after the last ':' as a
                // MediaStore _ID, e.g. "image:42" gives 42. The files table holds images, videos
                // and documents alike.
                String documentId = cursor.getString(0);

                // the media id is the part after the last ':'
                String mediaId = documentId.substring(documentId.lastIndexOf(":")+1);

                cursor.close();

                // The id is passed as a selection argument rather than joined into the where
                // clause.
                cursor = context.getContentResolver().query(
                        MediaStore.Files.getContentUri("external"),
                        null, MediaStore.Files.FileColumns._ID + " = ? ", new String[]{mediaId}, null);
                cursor.moveToFirst();

                String filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                cursor.close();



                return filePath;

            } catch (Exception e) {
                // Whichever cursor is open at the failure is closed before returning null.
                if (cursor != null)
                    cursor.close();
                e.printStackTrace();
                return null;
            }
        }
        else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }

        return null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d("IdentityProof","permission");
        // Only the storage request (111) is handled; a denial or cancellation returns without
        // opening the picker.
        switch (requestCode) {
            case 111: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Log.d("IdentityProof","permission granted");

                    openFile(101);

                }
                return;
            }
        }
    }

}
