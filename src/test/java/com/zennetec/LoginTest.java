/*
 * Drives the login screen under Robolectric against StandInServer. A test launches the app, fills
 * the username and password fields by id and taps the button labelled Login. It then checks one
 * outcome: the dashboard with the bidder's name in the drawer header, a field error, a toast, or
 * no next activity. Tests that change the server's data, such as the blank surname, do it before
 * signing in so the reply carries the change.
 */
package com.zennetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

public class LoginTest extends AppTestCase {

    @Test
    public void startShowsLoginScreen() throws Exception {
        Activity start = launch(null);
        // With no session to resume, the first screen is LoginActivity, and its username field
        // must be visible, not merely present.
        assertTrue(start instanceof LoginActivity);
        assertTrue(start.findViewById(R.id.et_login_username).isShown());
    }

    @Test
    public void demoSignInOpensDashboardWithName() throws Exception {
        MainActivity main = signIn();
        android.view.View header = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Arjun", text(header, R.id.nav_header_firstname));
        assertEquals("Mehta", text(header, R.id.nav_header_surname));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertTrue(shown instanceof HomeFragment);
    }

    @Test
    public void nameWithoutSurnameOpensDashboard() throws Exception {
        // Blanking the stored surname before signing in checks that an empty surname still opens
        // the dashboard and shows as an empty header field.
        StandInServer.store().user(DEMO_USER).put("lastname", "");
        MainActivity main = signIn();
        android.view.View header = ((android.support.design.widget.NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Arjun", text(header, R.id.nav_header_firstname));
        assertEquals("", text(header, R.id.nav_header_surname));
    }

    @Test
    public void emptyFieldsShowTheirErrors() throws Exception {
        Activity login = launch(null);
        // With both fields empty only the username is flagged; the password error appears only
        // after a username is typed and Login is tapped again, so the checks run in that order.
        clickText(login.getWindow().getDecorView(), "Login");
        assertEquals("Enter Username", ((EditText) login.findViewById(R.id.et_login_username)).getError().toString());
        type(login, R.id.et_login_username, DEMO_USER);
        clickText(login.getWindow().getDecorView(), "Login");
        assertEquals("Enter Password", ((EditText) login.findViewById(R.id.et_login_password)).getError().toString());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        Activity login = launch(null);
        type(login, R.id.et_login_username, DEMO_USER);
        type(login, R.id.et_login_password, "Wrong@1234");
        clickText(login.getWindow().getDecorView(), "Login");
        EditText password = (EditText) login.findViewById(R.id.et_login_password);
        // The error is set only after the server answers, so the test waits for it before reading
        // it; a null next activity shows that no screen was opened.
        waitFor(() -> password.getError() != null);
        assertEquals("Enter Valid Username or Password", password.getError().toString());
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void inactiveAccountIsTold() throws Exception {
        Activity login = launch(null);
        type(login, R.id.et_login_username, "inactive@coinhouse.test");
        type(login, R.id.et_login_password, "Inactive@1234");
        clickText(login.getWindow().getDecorView(), "Login");
        // An inactive account is refused with a toast rather than a field error, and nothing is
        // started.
        waitFor(() -> "Your Account is Inactive".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void rememberMeSignsInOnNextStart() throws Exception {
        // The last argument sets remember me, so a fresh launch goes straight to MainActivity with
        // nothing typed.
        signIn(launch(null), DEMO_USER, DEMO_PASSWORD, true);
        Activity again = launch(null);
        next(again, MainActivity.class, true);
    }
}
