/*
 * Tests the Profile screen of the account menu and the four activities it starts, against
 * StandInServer. openProfile signs in, opens Profile and waits for its progress dialog to close.
 * tap clicks a menu entry and takes the start-for-result request Robolectric recorded, which
 * openScreen builds into a live activity whose controller is kept for leaveAndReturn. back hands
 * that screen's result to MainActivity and waits for the profile to reload, so tap must precede
 * back and openScreen must precede leaveAndReturn. saved reads the stored user to check what an
 * update wrote.
 */
package com.zennetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;

import com.zennetec.myaccount.myprofile.AccountInfoActivity;
import com.zennetec.myaccount.myprofile.BillingInfoActivity;
import com.zennetec.myaccount.myprofile.ChangePassActivity;
import com.zennetec.myaccount.myprofile.ShippingInfoActivity;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import standin.StandInServer;

/** The account menu's profile: the bidder's details, and the four screens that edit them. */
public class ProfileTest extends AppTestCase {

    private MainActivity main;
    /**
     * The last tapped request, whose intent back uses to return the result.
     */
    private IntentForResult request;
    /**
     * Controller of the screen built last, driven by leaveAndReturn.
     */
    private ActivityController<? extends Activity> opened;

    /** Signs in, switches the drawer to the account menu with a tap on its header, opens Profile. */
    private void openProfile() throws Exception {
        main = signIn();
        openAccountItem(main, R.id.nav_profile);
        waitForProgress();
    }

    private static void waitForProgress() {
        // The wait ends when the newest dialog is a ProgressDialog that has closed; a dialog of
        // another type, or one still showing, keeps it waiting.
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            return latest instanceof ProgressDialog && !latest.isShowing();
        });
    }

    /** Taps a profile menu entry and returns what it asks Android to start. */
    private IntentForResult tap(int menuId, Class<? extends Activity> cls) {
        main.getSupportFragmentManager().findFragmentById(R.id.frame).getView().findViewById(menuId).performClick();
        request = shadowOf(main).getNextStartedActivityForResult();
        // Draining this queue too keeps a later assertNull on started activities from seeing this
        // tap.
        shadowOf(main).getNextStartedActivity(); // the same start, also listed there
        assertEquals(cls.getName(), request.intent.getComponent().getClassName());
        return request;
    }

    /** Taps a profile menu entry and starts the screen it asks for. */
    private <T extends Activity> T openScreen(int menuId, Class<T> cls) {
        // setup takes the activity through create, start and resume with the intent the tap
        // produced.
        ActivityController<T> screen = Robolectric.buildActivity(cls, tap(menuId, cls).intent).setup();
        opened = screen;
        return screen.get();
    }

    /** Leaves the screen opened last for another app, and comes back to it. */
    private void leaveAndReturn() {
        // Stop and start stand for leaving for another app; settle lets anything reloaded on
        // return finish.
        opened.pause().stop().start().resume();
        settle();
    }

    /** Leaves a screen with Back, hands its result to the profile as Android does, waits for a reload. */
    private void back(Activity screen) {
        screen.onBackPressed();
        // Passing the request's intent lets MainActivity match the result to the start it made,
        // along with the code and data the screen set.
        shadowOf(main).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        waitForProgress();
    }

    private static void update(Activity screen, String message) {
        clickText(screen.getWindow().getDecorView(), "Update");
        waitFor(() -> message.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static Spinner spinner(Activity screen, int id) {
        return (Spinner) screen.findViewById(id);
    }

    private static String selected(Activity screen, int id) {
        return String.valueOf(spinner(screen, id).getSelectedItem());
    }

    /** Picks an entry as a tap in the spinner's list does and waits for the list it loads. */
    private static void choose(Activity screen, int id, String name, int loadsId, String loaded) {
        Spinner spinner = spinner(screen, id);
        choose(screen.getWindow().getDecorView(), id, name);
        waitFor(() -> name.equals(spinner.getSelectedItem()));
        // A null loaded value means the pick fills no other list, so only the selection is
        // awaited.
        if (loaded == null)
            return;
        SpinnerAdapter list = spinner(screen, loadsId).getAdapter(); // its list is refilled in place
        // Index 1 is checked, so entry 0 plays no part in telling the refilled list has come.
        waitFor(() -> list.getCount() > 1 && loaded.equals(list.getItem(1)));
    }

    /** Opens an address screen and waits until it shows the saved address with its places selected. */
    private <T extends Activity> T openAddress(int menuId, Class<T> cls, String saved) {
        T screen = openScreen(menuId, cls);
        // The address, the three selected places and the pincode are joined into one line, such as
        // "22 Residency Road, Bengaluru, Karnataka, India 560025", so the wait ends only when
        // every cascaded list has loaded and selected the saved place.
        waitFor(() -> saved.equals(text(screen, R.id.et_myprf_shipaddress1) + ", "
                + selected(screen, R.id.shipping_sp_city) + ", " + selected(screen, R.id.shipping_sp_state) + ", "
                + selected(screen, R.id.shipping_sp_coutry) + " " + text(screen, R.id.et_myprf_shippincode)));
        return screen;
    }

    private static void updateAddress(Activity screen, String address, String pincode, String message) {
        type(screen, R.id.et_myprf_shipaddress1, address);
        type(screen, R.id.et_myprf_shippincode, pincode);
        update(screen, message);
    }

    /** What the stand-in holds for the demo bidder under these keys, joined by spaces. */
    private static String saved(String... keys) {
        JSONObject user = StandInServer.store().user(DEMO_USER);
        StringBuilder values = new StringBuilder();
        for (String key : keys)
            values.append(values.length() > 0 ? " " : "").append(user.optString(key));
        return values.toString();
    }

    @Test
    public void menuOpensEachScreenWithItsPartOfTheDetails() throws Exception {
        openProfile();
        assertEquals("Arjun", extra(tap(R.id.menu_accinfo, AccountInfoActivity.class), "AccInfo").get("firstname"));
        assertEquals("14 Kala Ghoda Lane", extra(tap(R.id.menu_billingadd, BillingInfoActivity.class), "BillingInfo").get("billingadd1"));
        assertEquals("4", extra(tap(R.id.menu_shippingadd, ShippingInfoActivity.class), "ShippingInfo").get("shipcityid"));
        // The password screen gets only the username in its map.
        assertEquals("{username=" + DEMO_USER + "}", extra(tap(R.id.menu_changepass, ChangePassActivity.class), "ChangePassInfo").toString());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> extra(IntentForResult request, String name) {
        // Each screen's details come as a serializable map of strings, so the cast is unchecked.
        return (Map<String, String>) request.intent.getSerializableExtra(name);
    }

    @Test
    public void profileThatFailedToLoadOpensNoScreenAndLoadsWhenShownAgain() throws Exception {
        StandInServer.breakPath("/api/accountDetails");
        openProfile();
        // After a failed load the menu entries start nothing.
        assertEquals("Could not load, please try again", ShadowToast.getTextOfLatestToast());
        main.getSupportFragmentManager().findFragmentById(R.id.frame).getView().findViewById(R.id.menu_accinfo).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        StandInServer.reset(); // the server answers again
        Instrumentation device = InstrumentationRegistry.getInstrumentation();
        // Stopping and starting MainActivity brings Profile back into view, and it loads again
        // from the server that now answers.
        device.callActivityOnStop(main);
        device.callActivityOnStart(main);
        waitForProgress();
        assertEquals("Arjun", extra(tap(R.id.menu_accinfo, AccountInfoActivity.class), "AccInfo").get("firstname"));
    }

    @Test
    public void accountInformationIsUpdatedAndShownAfterTheReload() throws Exception {
        openProfile();
        AccountInfoActivity screen = openScreen(R.id.menu_accinfo, AccountInfoActivity.class);
        assertEquals("B101", text(screen, R.id.tv_myprf_bidcode));
        // The phone shows as code and number in two fields, but is stored joined by a hyphen,
        // "022-24567890".
        assertEquals("022 24567890", text(screen, R.id.et_myprf_statecode) + " " + text(screen, R.id.et_myprf_number));
        assertEquals("Mr", selected(screen, R.id.sp_titles));
        type(screen, R.id.et_myprf_firstname, "Arvind");
        update(screen, "Account information updated successfully");
        assertEquals("Arvind", saved("firstname"));
        assertEquals("022-24567890", saved("officephone"));
        // An email that another account already uses is refused by the server.
        type(screen, R.id.et_myprf_emailid, "inactive@coinhouse.test");
        update(screen, "Email Id already exists");
        StandInServer.breakPath("/api/updateAccount");
        update(screen, "Could not update, please try again");

        // After Back the profile reloads, so the screen opened again shows the saved Arvind.
        back(screen);
        screen = openScreen(R.id.menu_accinfo, AccountInfoActivity.class);
        assertEquals("Arvind", text(screen, R.id.et_myprf_firstname));
    }

    @Test
    public void accountInformationChecksRunInTheirOrder() throws Exception {
        openProfile();
        AccountInfoActivity screen = openScreen(R.id.menu_accinfo, AccountInfoActivity.class);
        // Each row holds a field id, a bad value, a good value and the message the bad value
        // brings. All fields start bad, and each Update names the first bad field, which is then
        // fixed, so the messages must come in this order. The last fix is never submitted, so the
        // stored PAN is the value the store held before.
        Object[][] fields = {
                {R.id.et_myprf_firstname, "", "Arjun", "Enter First Name"},
                {R.id.et_myprf_lastname, "", "Mehta", "Enter Last Name"},
                {R.id.et_myprf_statecode, "0", "022", "State Code must be 2 to 4 digits long"},
                {R.id.et_myprf_number, "2456", "24567890", "Number must be 6 to 8 digits long"},
                {R.id.et_myprf_mobileno, "", "9820012345", "Enter Mobile Number"},
                {R.id.et_myprf_emailid, "demo@", DEMO_USER, "Email is not valid"},
                {R.id.et_myprf_panno, "", "ABCPM1234K", "Enter PAN No"}};
        for (Object[] field : fields)
            type(screen, (Integer) field[0], (String) field[1]);
        for (Object[] field : fields) {
            update(screen, (String) field[3]);
            type(screen, (Integer) field[0], (String) field[2]);
        }
        assertEquals("ABCPM1234K", saved("panno"));
    }

    @Test
    public void editedFormsAreKeptWhenTheScreenReturns() throws Exception {
        openProfile();
        AccountInfoActivity account = openScreen(R.id.menu_accinfo, AccountInfoActivity.class);
        // The first name is saved; the surname and title that follow are unsaved edits that must
        // survive leaving and returning.
        type(account, R.id.et_myprf_firstname, "Arvind");
        update(account, "Account information updated successfully");
        type(account, R.id.et_myprf_lastname, "Shah");
        choose(account.getWindow().getDecorView(), R.id.sp_titles, "Mrs");
        leaveAndReturn();
        assertEquals("Mrs Arvind Shah", selected(account, R.id.sp_titles) + " "
                + text(account, R.id.et_myprf_firstname) + " " + text(account, R.id.et_myprf_lastname));

        ShippingInfoActivity shipping = openAddress(R.id.menu_shippingadd, ShippingInfoActivity.class,
                "22 Residency Road, Bengaluru, Karnataka, India 560025");
        type(shipping, R.id.et_myprf_shipaddress1, "3 Brigade Road");
        leaveAndReturn();
        assertEquals("3 Brigade Road", text(shipping, R.id.et_myprf_shipaddress1));
    }

    @Test
    public void shippingAddressIsPreselectedCascadesAndIsStored() throws Exception {
        openProfile();
        ShippingInfoActivity screen = openAddress(R.id.menu_shippingadd, ShippingInfoActivity.class,
                "22 Residency Road, Bengaluru, Karnataka, India 560025");
        // The places cascade: Nepal refills the states with Bagmati first, Bagmati refills the
        // cities with Kathmandu first, and the city pick loads nothing.
        choose(screen, R.id.shipping_sp_coutry, "Nepal", R.id.shipping_sp_state, "Bagmati");
        choose(screen, R.id.shipping_sp_state, "Bagmati", R.id.shipping_sp_city, "Kathmandu");
        choose(screen, R.id.shipping_sp_city, "Lalitpur", 0, null);
        updateAddress(screen, "3 Durbar Marg", "446600", "Shipping address updated successfully");
        // Country, state and city are stored as ids rather than names, between the address and the
        // pincode.
        assertEquals("3 Durbar Marg 2 4 10 446600", saved("shipaddress1", "fkshipcountryid", "fkshipstateid", "fkshipcityid", "shippincode"));
        StandInServer.breakPath("/api/updateShippingAddress");
        update(screen, "Could not update, please try again");
    }

    @Test
    public void shippingAddressChecksStopTheUpdate() throws Exception {
        openProfile();
        ShippingInfoActivity screen = openAddress(R.id.menu_shippingadd, ShippingInfoActivity.class,
                "22 Residency Road, Bengaluru, Karnataka, India 560025");
        type(screen, R.id.et_myprf_shipaddress1, "");
        // Checks run address, then pincode length, then state; none of the refused updates changes
        // the stored pincode.
        update(screen, "Enter Billing Address");
        type(screen, R.id.et_myprf_shipaddress1, "22 Residency Road");
        type(screen, R.id.et_myprf_shippincode, "5600");
        update(screen, "Pincode must be 6 characters long");
        choose(screen, R.id.shipping_sp_state, "--Select State--", 0, null);
        update(screen, "Select Billing State");
        assertEquals("560025", saved("shippincode"));
    }

    @Test
    public void shippingAddressWithoutItsPlaceListAsksForThePlace() throws Exception {
        openProfile();
        StandInServer.breakPath("/api/cities");
        ShippingInfoActivity screen = openScreen(R.id.menu_shippingadd, ShippingInfoActivity.class);
        // With the city list failing the state is still selected, and Update asks for a city.
        waitFor(() -> "Karnataka".equals(selected(screen, R.id.shipping_sp_state)) && !dialogShown());
        update(screen, "Select Billing City");

        // Cities stay broken while countries break too, so the second screen has no places and
        // asks for a country; the stored address is unchanged.
        StandInServer.breakPath("/api/countries");
        ShippingInfoActivity noCountries = openScreen(R.id.menu_shippingadd, ShippingInfoActivity.class);
        waitForProgress();
        update(noCountries, "Select Billing Country");
        assertEquals("22 Residency Road 4 560025", saved("shipaddress1", "fkshipcityid", "shippincode"));
    }

    @Test
    public void billingAddressIsPreselectedAndStoredApartFromShipping() throws Exception {
        openProfile();
        BillingInfoActivity screen = openAddress(R.id.menu_billingadd, BillingInfoActivity.class,
                "14 Kala Ghoda Lane, Mumbai, Maharashtra, India 400001");
        // The billing screen uses the same field ids as shipping; only the city changes, and the
        // stored shipping address stays as it was.
        choose(screen, R.id.shipping_sp_city, "Pune", 0, null);
        updateAddress(screen, "7 FC Road", "411004", "Billing address updated successfully");
        assertEquals("7 FC Road 1 1 2 411004", saved("address1", "fkcountryid", "fkstateid", "fkcityid", "pincode"));
        assertEquals("22 Residency Road 4 560025", saved("shipaddress1", "fkshipcityid", "shippincode"));
    }

    @Test
    public void passwordChangeIsKeptAndSigningInTakesTheNewOneOnly() throws Exception {
        openProfile();
        ChangePassActivity screen = openScreen(R.id.menu_changepass, ChangePassActivity.class);
        assertEquals(DEMO_USER, text(screen, R.id.et_myprf_username));
        type(screen, R.id.et_myprf_oldpassword, DEMO_PASSWORD);
        type(screen, R.id.et_myprf_newpassword, "Fresh@5678");
        update(screen, "Password changed successfully");
        // The old password is now stale, so the second change is refused and the store keeps
        // Fresh@5678; the next change, made with the right old password, is kept.
        type(screen, R.id.et_myprf_oldpassword, DEMO_PASSWORD);
        type(screen, R.id.et_myprf_newpassword, "Third@9012");
        update(screen, "Password doesn't match");
        assertEquals("Fresh@5678", saved("password"));
        type(screen, R.id.et_myprf_oldpassword, "Fresh@5678");
        update(screen, "Password changed successfully");
        // The app also keeps the new password in its shared preferences under "password".
        assertEquals("Third@9012", app.getSharedPreferences(app.getString(R.string.FILE_CONFIG), 0).getString("password", ""));

        // Signing in again refuses the first password and accepts only the newest one.
        Activity login = launch(null);
        type(login, R.id.et_login_username, DEMO_USER);
        type(login, R.id.et_login_password, DEMO_PASSWORD);
        clickText(login.getWindow().getDecorView(), "Login");
        EditText password = (EditText) login.findViewById(R.id.et_login_password);
        waitFor(() -> password.getError() != null);
        assertEquals("Enter Valid Username or Password", password.getError().toString());
        signIn(login, DEMO_USER, "Third@9012", false);
    }

    @Test
    public void passwordChecksRunInTheirOrder() throws Exception {
        openProfile();
        ChangePassActivity screen = openScreen(R.id.menu_changepass, ChangePassActivity.class);
        type(screen, R.id.et_myprf_username, "");
        // "Demo@12" has seven characters, so once a username is given the old password fails the
        // eight-character rule before it is compared.
        type(screen, R.id.et_myprf_oldpassword, "Demo@12");
        type(screen, R.id.et_myprf_newpassword, "Fresh@5678");
        update(screen, "Enter Valid Username");
        type(screen, R.id.et_myprf_username, DEMO_USER);
        update(screen, "Password must be at least 8 characters long");
        type(screen, R.id.et_myprf_oldpassword, "Wrong@1234");
        update(screen, "Password doesn't match");
        assertEquals(DEMO_PASSWORD, saved("password"));
    }
}
