package com.zennetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.zennetec.registrationform.RegistrationActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.StandInServer;

/** Forgotten password and the six-step registration, from the login screen. */
public class RegistrationTest extends AppTestCase {

    /**
     * Username for every new registration. knownEmailIsRefusedAndTheContactStepShown asserts that
     * the store still has no user under it after its refusal.
     */
    static final String NEW_USER = "ravi.kumar@example.test";

    /**
     * Holds the proof files. newFile fails on a name already used, so each test gives any one name
     * to file() only once.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void forgotPasswordChecksTheEmailAndShowsTheServerAnswer() throws Exception {
        Activity login = launch(null);
        login.findViewById(R.id.tv_forgot_password).performClick();
        ForgotPasswordActivity forgot = next(login, ForgotPasswordActivity.class, false);
        View error = forgot.findViewById(R.id.tv_error_msg);
        View submit = forgot.findViewById(R.id.btn_submit);
        assertEquals(View.GONE, error.getVisibility());
        submit.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        // With nothing typed, the screen shows its own error text.
        assertEquals("Enter valid email", text(forgot, R.id.tv_error_msg));
        // A string with no @ is refused the same way, and the error stays visible.
        type(forgot, R.id.et_username, "demo.coinhouse.test");
        submit.performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        type(forgot, R.id.et_username, DEMO_USER);
        submit.performClick();
        waitFor(() -> text(forgot, R.id.tv_error_msg).startsWith("A link to reset your password has been sent"));
        type(forgot, R.id.et_username, "nobody@coinhouse.test");
        submit.performClick();
        waitFor(() -> text(forgot, R.id.tv_error_msg).contains("is not registered"));
        type(forgot, R.id.et_username, "nobody.coinhouse.test");
        submit.performClick();
        assertEquals("Enter valid email", text(forgot, R.id.tv_error_msg));
    }

    @Test
    public void sixStepsRegisterAnInactiveBidderWithBothFiles() throws Exception {
        // Each file holds its word plus " proof" in UTF-8, and those bytes are compared with the
        // stored uploads at the end.
        File id = file("id-proof.pdf", "identity"), address = file("address-proof.jpg", "address");
        RegistrationActivity reg = openRegistration();
        // The stored title is the int the form sends as ddlFullName, which registerBidder reads
        // with intParam; for "Mrs" the test expects 2.
        choose(reg.getWindow().getDecorView(), R.id.sp_titles, "Mrs");
        basicStep(reg, id);
        assertEquals("id-proof.pdf", text(reg, R.id.tv_reg_identityfilename));
        nextStep(reg, "Step 2 of 6");
        contactStep(reg, NEW_USER);
        nextStep(reg, "Step 3 of 6");
        // Billing in India, shipping in Nepal: each side keeps its own states.
        type(reg, R.id.et_reg_billaddress1, "12 Marine Drive");
        type(reg, R.id.et_reg_billpincode, "400001");
        pick(reg, R.id.billing_sp_coutry, "India", R.id.billing_sp_state);
        pick(reg, R.id.billing_sp_state, "Maharashtra", R.id.billing_sp_city);
        pick(reg, R.id.billing_sp_city, "Mumbai", 0);
        type(reg, R.id.et_reg_shipaddress1, "4 दरबार मार्ग");
        type(reg, R.id.et_reg_shippincode, "446000");
        pick(reg, R.id.shipping_sp_country, "Nepal", R.id.shipping_sp_state);
        pick(reg, R.id.shipping_sp_state, "Bagmati", R.id.shipping_sp_city);
        pick(reg, R.id.shipping_sp_city, "Kathmandu", 0);
        chooseFile(reg, R.id.btn_reg_addchoosefile, address);
        assertEquals("address-proof.jpg", text(reg, R.id.tv_reg_addfilename));
        nextStep(reg, "Step 4 of 6");
        accountStep(reg, NEW_USER);
        nextStep(reg, "Step 5 of 6");
        interestStep(reg);
        nextStep(reg, "Step 6 of 6");
        referenceStep(reg);
        reg.findViewById(R.id.tv_reg_termsandconditions).performClick();
        TermsAndConditionActivity terms = next(reg, TermsAndConditionActivity.class, false);
        // The terms link opens a WebView on the configured base URL plus /pages/terms.
        assertEquals(app.getString(R.string.baseURL) + "/pages/terms",
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());
        // Next on the last step is refused while the terms box is unticked.
        reg.findViewById(R.id.btn_stepper_next).performClick();
        assertEquals("You must agree to the Terms and Conditions", ShadowToast.getTextOfLatestToast());
        ((CheckBox) reg.findViewById(R.id.cb_reg_terms)).setChecked(true);
        reg.findViewById(R.id.btn_stepper_next).performClick();

        // This dialog comes only after the multipart registration is accepted, and confirming it
        // closes the form.
        AlertDialog done = waitForDialog("Registration completed successfully!");
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(reg::isFinishing);
        JSONObject user = StandInServer.store().user(NEW_USER);
        // registerBidder stores every new bidder with isactive false.
        assertFalse(user.getBoolean("isactive"));
        assertEquals(2, user.getInt("title"));
        // The date set in basicStep, formatted by the form, reaches the store unchanged.
        assertEquals("12-05-1985", user.getString("dateofbirth"));
        // The state ids come through ddlState and ddlShippingState. The test expects the store to
        // hold 1 for Maharashtra and 4 for Bagmati.
        assertEquals(1, user.getInt("fkstateid"));
        assertEquals(4, user.getInt("fkshipstateid"));
        // The Devanagari shipping line must pass through the multipart form without change.
        assertEquals("4 दरबार मार्ग", user.getString("shipaddress1"));
        // Select-all ticks every coin, sent as hfInterestedCoins. The expected string assumes the
        // store's interest ids are 1 to 7, joined with commas.
        assertEquals("1,2,3,4,5,6,7", user.getString("interestedcoins"));
        assertArrayEquals(Files.readAllBytes(id.toPath()), StandInServer.store().uploadedFile(NEW_USER, "identityproof"));
        assertArrayEquals(Files.readAllBytes(address.toPath()), StandInServer.store().uploadedFile(NEW_USER, "addproof"));

        Activity login = launch(null);
        type(login, R.id.et_login_username, NEW_USER);
        type(login, R.id.et_login_password, "Coin@2024x");
        clickText(login.getWindow().getDecorView(), "Login");
        waitFor(() -> "Your Account is Inactive".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void basicStepRefusesMissingFieldsAndLargeFilesAndQuittingAsks() throws Exception {
        RegistrationActivity reg = openRegistration();
        // Nothing is typed yet, so the first field asked for is the first name.
        refused(reg, "Enter First Name", "Step 1 of 6");
        // Fills every basic field except the identity file.
        basicStep(reg, null);
        refused(reg, "Choose Identity Proof File", "Step 1 of 6");
        File large = folder.newFile("large.pdf");
        try (RandomAccessFile raf = new RandomAccessFile(large, "rw")) {
            // 6 × 1024 × 1024 = 6,291,456 bytes, above the 5 MB limit named in the toast.
            // setLength sizes the file without writing content.
            raf.setLength(6 * 1024 * 1024);
        }
        chooseFile(reg, R.id.btn_reg_idchoosefile, large);
        assertEquals("File size is too large. Maximum file size is 5 MB", ShadowToast.getTextOfLatestToast());
        // The oversized file is not kept, so Next still asks for an identity file.
        assertEquals("No file chosen", text(reg, R.id.tv_reg_identityfilename));
        refused(reg, "Choose Identity Proof File", "Step 1 of 6");

        // Both the toolbar home item and the back key ask before quitting, and the negative answer
        // must leave the form open.
        shadowOf(reg).clickMenuItem(android.R.id.home);
        AlertDialog ask = waitForDialog("Are you sure you want to quit");
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> !ask.isShowing());
        assertFalse(reg.isFinishing());
        reg.onBackPressed();
        waitForDialog("Are you sure you want to quit").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(reg::isFinishing);
    }

    @Test
    public void contactStepRefusesANumberWithoutStateCode() throws Exception {
        // passSteps(1, …) fills only step 1, so its email argument is not used here.
        RegistrationActivity reg = passSteps(1, null);
        // A home number with no state code, which Next must refuse on step 2.
        type(reg, R.id.et_reg_homephone, "2345678");
        refused(reg, "Enter State Code", "Step 2 of 6");
    }

    @Test
    public void contactStepRefusesAFaxLongerThanElevenDigits() throws Exception {
        RegistrationActivity reg = passSteps(1, null);
        contactStep(reg, NEW_USER);
        // Twelve digits, one more than eleven. Only the unchanged step label is checked after
        // settle, not a toast.
        type(reg, R.id.et_reg_faxno, "022123456789");
        reg.findViewById(R.id.btn_stepper_next).performClick();
        settle();
        assertEquals("Step 2 of 6", stepShown(reg));
    }

    @Test
    public void addressStepRefusesAnEmptyAddress() throws Exception {
        RegistrationActivity reg = passSteps(2, NEW_USER);
        waitFor(() -> ((Spinner) reg.findViewById(R.id.billing_sp_coutry)).getCount() > 1);
        refused(reg, "Enter Billing Address", "Step 3 of 6");
    }

    @Test
    public void addressStepWithoutCountriesRefusesNext() throws Exception {
        StandInServer.breakPath("/api/countries");
        RegistrationActivity reg = passSteps(2, NEW_USER);
        waitFor(() -> !dialogShown());
        refused(reg, "Select Billing Country", "Step 3 of 6");
    }

    @Test
    public void addressStepKeepsItsChoicesWhenPagedBackTo() throws Exception {
        RegistrationActivity reg = passSteps(2, NEW_USER);
        pick(reg, R.id.billing_sp_coutry, "India", R.id.billing_sp_state);
        pick(reg, R.id.billing_sp_state, "Maharashtra", R.id.billing_sp_city);
        pick(reg, R.id.billing_sp_city, "Mumbai", 0);
        // Paging back to step 2 and forward again must keep the country and city already chosen.
        reg.findViewById(R.id.btn_stepper_back).performClick();
        nextStep(reg, "Step 3 of 6");
        settle();
        assertEquals("India", ((Spinner) reg.findViewById(R.id.billing_sp_coutry)).getSelectedItem());
        assertEquals("Mumbai", ((Spinner) reg.findViewById(R.id.billing_sp_city)).getSelectedItem());
    }

    @Test
    public void addressStepTakesADocumentPickedThroughTheDocumentsProvider() throws Exception {
        RegistrationActivity reg = passSteps(2, NEW_USER);
        // MediaFiles answers for both authorities, with this file as document 42.
        MediaFiles.picked = file("address-proof.pdf", "address");
        Robolectric.setupContentProvider(MediaFiles.class, "com.android.providers.media.documents");
        Robolectric.setupContentProvider(MediaFiles.class, MediaStore.AUTHORITY);
        // The encoded segment decodes to document:42. The documents authority echoes it as
        // document_id, and the MediaStore query for 42 answers with the file's path.
        chooseFile(reg, R.id.btn_reg_addchoosefile, Uri.parse("content://com.android.providers.media.documents/document/document%3A42"));
        assertEquals("address-proof.pdf", text(reg, R.id.tv_reg_addfilename));
    }

    @Test
    public void accountStepRefusesATakenUsername() throws Exception {
        RegistrationActivity reg = passSteps(3, NEW_USER);
        // validUsername looks the username up among stored emails, so the demo user's email counts
        // as taken and the reply is validusername 0.
        accountStep(reg, DEMO_USER);
        reg.findViewById(R.id.btn_stepper_next).performClick();
        waitFor(() -> ShadowToast.showedToast("Username already exists!"));
        assertEquals("Step 4 of 6", stepShown(reg));
    }

    @Test
    public void accountStepKeepsTheScreenFreeWhileTheUsernameIsChecked() throws Exception {
        RegistrationActivity reg = passSteps(3, NEW_USER);
        accountStep(reg, NEW_USER);
        CountDownLatch answer = new CountDownLatch(1);
        AtomicBoolean asked = new AtomicBoolean();
        // From here, every AsyncTask runs on its own thread, which waits for the latch (or up to
        // five seconds) before running the task.
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(() -> {
            try {
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            asked.set(true);
            task.run();
        }).start());
        reg.findViewById(R.id.btn_stepper_next).performClick();
        // Right after the click the check has not run, yet the progress dialog is up, so the click
        // returned without waiting for the answer.
        assertFalse(asked.get());
        assertTrue(dialogShown());
        // Releasing the latch lets the check answer. NEW_USER is free, so the form moves to step
        // 5.
        answer.countDown();
        waitFor(() -> "Step 5 of 6".equals(stepShown(reg)));
    }

    @Test
    public void interestStepRefusesAnEmptyInterest() throws Exception {
        refused(passSteps(4, NEW_USER), "Enter Your Collecting Interest", "Step 5 of 6");
    }

    @Test
    public void referenceStepRefusesAMissingReference() throws Exception {
        refused(passSteps(5, NEW_USER), "Enter Reference1 Name", "Step 6 of 6");
    }

    @Test
    public void knownEmailIsRefusedAndTheContactStepShown() throws Exception {
        // The demo user's email goes in on step 2, and the step 4 username check passes because
        // NEW_USER is free. So the email is refused only at the final submit.
        RegistrationActivity reg = passSteps(5, DEMO_USER);
        referenceStep(reg);
        ((CheckBox) reg.findViewById(R.id.cb_reg_terms)).setChecked(true);
        reg.findViewById(R.id.btn_stepper_next).performClick();
        // registerBidder checks the email before anything else it stores, and here it answers
        // "Email Id already exists". The form shows it and returns to the contact step.
        waitFor(() -> "Email Id already exists!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Step 2 of 6", stepShown(reg));
        // The refused registration stored nothing under the new username.
        assertNull(StandInServer.store().user(NEW_USER));
    }

    // ---------------------------------------------------------------- steps

    private RegistrationActivity openRegistration() throws Exception {
        Activity login = launch(null);
        clickText(login.getWindow().getDecorView(), "Register");
        return next(login, RegistrationActivity.class, false);
    }

    /** Opens the form and passes its first `count` steps with valid input (contact email as given). */
    private RegistrationActivity passSteps(int count, String email) throws Exception {
        RegistrationActivity reg = openRegistration();
        // Each pass fills step n and waits for the label "Step n+1 of 6", so count 5 leaves the
        // form on the references step. The final else serves step 5.
        for (int step = 1; step <= count; step++) {
            if (step == 1)
                basicStep(reg, file("id.pdf", "id"));
            else if (step == 2)
                contactStep(reg, email);
            else if (step == 3)
                addressStep(reg);
            else if (step == 4)
                accountStep(reg, NEW_USER);
            else
                interestStep(reg);
            nextStep(reg, "Step " + (step + 1) + " of 6");
        }
        return reg;
    }

    private void basicStep(RegistrationActivity reg, File idProof) {
        type(reg, R.id.et_reg_firstname, "Ravi");
        type(reg, R.id.et_reg_lastname, "Kumar");
        type(reg, R.id.et_reg_panno, "ABCDE1234F");
        reg.findViewById(R.id.et_reg_birthdate).performClick();
        // The birth date field opens a DatePickerDialog, which is the latest dialog right after
        // the click.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so 4 is May, and the field must read 12-05-1985.
        picker.updateDate(1985, 4, 12);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(reg, R.id.et_reg_birthdate).equals("12-05-1985"));
        // Null leaves the identity proof unchosen, as the missing-file test needs.
        if (idProof != null)
            chooseFile(reg, R.id.btn_reg_idchoosefile, idProof);
    }

    private void contactStep(RegistrationActivity reg, String email) {
        type(reg, R.id.et_reg_mobileno, "9876543210");
        // Only step 2 uses the email, so callers stopping before it may pass null.
        type(reg, R.id.et_reg_emailid, email);
    }

    private void addressStep(RegistrationActivity reg) throws Exception {
        type(reg, R.id.et_reg_billaddress1, "12 Marine Drive");
        type(reg, R.id.et_reg_billpincode, "400001");
        pick(reg, R.id.billing_sp_coutry, "India", R.id.billing_sp_state);
        pick(reg, R.id.billing_sp_state, "Maharashtra", R.id.billing_sp_city);
        pick(reg, R.id.billing_sp_city, "Mumbai", 0);
        ((CheckBox) reg.findViewById(R.id.cb_reg_sameaddress)).setChecked(true);
        // Ticking same-address copies the billing side into shipping. Waiting for the shipping
        // city to read Mumbai lets its spinner chain finish loading.
        Spinner shippingCity = (Spinner) reg.findViewById(R.id.shipping_sp_city);
        waitFor(() -> "Mumbai".equals(shippingCity.getSelectedItem()));
        assertEquals("12 Marine Drive", text(reg, R.id.et_reg_shipaddress1));
        chooseFile(reg, R.id.btn_reg_addchoosefile, file("address.pdf", "address"));
    }

    private void accountStep(RegistrationActivity reg, String username) {
        type(reg, R.id.et_reg_username, username);
        type(reg, R.id.et_reg_password, "Coin@2024x");
        type(reg, R.id.et_reg_confpassword, "Coin@2024x");
    }

    private void interestStep(RegistrationActivity reg) {
        TableLayout table = (TableLayout) reg.findViewById(R.id.table_cointypes);
        // Coin rows appear only after the interests load, so select-all waits for the table to
        // have rows.
        waitFor(() -> table.getChildCount() > 0);
        ((CheckBox) reg.findViewById(R.id.cb_reg_selectall)).setChecked(true);
        type(reg, R.id.et_reg_coll_interest, "Mughal silver");
    }

    private void referenceStep(RegistrationActivity reg) {
        type(reg, R.id.et_reg_ref1_name, "Anil Shah");
        type(reg, R.id.et_reg_ref1_city, "Pune");
        type(reg, R.id.et_reg_ref1_number, "9822012345");
        type(reg, R.id.et_reg_ref2_name, "Meera Iyer");
        type(reg, R.id.et_reg_ref2_city, "Chennai");
        type(reg, R.id.et_reg_ref2_number, "9840012345");
    }

    // ---------------------------------------------------------------- helpers

    private File file(String name, String content) throws Exception {
        File file = folder.newFile(name);
        // The " proof" suffix keeps every file non-empty.
        Files.write(file.toPath(), (content + " proof").getBytes("UTF-8"));
        return file;
    }

    /** Picks a file with the step's chooser button, answered as the system chooser does. */
    private void chooseFile(Activity reg, int button, File file) {
        chooseFile(reg, button, Uri.fromFile(file));
    }

    private void chooseFile(Activity reg, int button, Uri picked) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        reg.findViewById(button).performClick();
        // The chooser intent is taken from the activity's started-for-result record and answered
        // RESULT_OK with the Uri as data, the way a system pick returns.
        Intent chooser = shadowOf(reg).getNextStartedActivityForResult().intent;
        shadowOf(reg).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
    }

    /** The media documents provider and the MediaStore, which hold one picked document as file 42. */
    public static class MediaFiles extends ContentProvider {
        /**
         * Set by the test before the providers are registered, and read only when MediaStore is
         * queried for document 42.
         */
        static File picked;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // A query on the documents authority gets one row with the Uri's last segment as
            // document_id and no path. MediaStore answers only the external Files Uri with 42 as
            // first selection argument; anything else gets an empty cursor.
            MatrixCursor rows = new MatrixCursor(new String[]{"document_id", "_data"});
            if (!MediaStore.AUTHORITY.equals(uri.getAuthority()))
                rows.addRow(new Object[]{uri.getLastPathSegment(), null});
            else if (uri.equals(MediaStore.Files.getContentUri("external")) && "42".equals(args[0]))
                rows.addRow(new Object[]{"42", picked.getPath()});
            return rows;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Chooses a spinner entry once its list is there, and waits for the list it loads (dependent 0: none). */
    private void pick(Activity reg, int spinner, String entry, int dependent) {
        // Counts include the placeholder entry, so more than one means the list has loaded.
        waitFor(() -> ((Spinner) reg.findViewById(spinner)).getCount() > 1);
        choose(reg.getWindow().getDecorView(), spinner, entry);
        // Zero marks the last spinner of a chain, after which nothing is waited for.
        if (dependent != 0)
            waitFor(() -> ((Spinner) reg.findViewById(dependent)).getCount() > 1);
    }

    private void nextStep(RegistrationActivity reg, String expected) {
        reg.findViewById(R.id.btn_stepper_next).performClick();
        waitFor(() -> expected.equals(stepShown(reg)));
    }

    private void refused(RegistrationActivity reg, String toast, String step) {
        // Clearing earlier toasts keeps an old toast from satisfying the wait below.
        ShadowToast.reset();
        reg.findViewById(R.id.btn_stepper_next).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        assertEquals(step, stepShown(reg));
    }

    private String stepShown(RegistrationActivity reg) {
        return text(reg.getWindow().getDecorView(), R.id.tv_stepper_step);
    }

    private AlertDialog waitForDialog(String message) {
        // A one-slot array lets the lambda hand back the dialog it matched.
        AlertDialog[] dialog = new AlertDialog[1];
        // ProgressDialog extends AlertDialog, so a loading dialog can be the latest one and is
        // passed over. A match also needs the message to start with the given text.
        waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && !(dialog[0] instanceof ProgressDialog)
                && shadowOf(dialog[0]).getMessage().toString().startsWith(message));
        return dialog[0];
    }
}
