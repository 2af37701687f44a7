package com.zennetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.view.ViewGroup;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zennetec.auction.AuctionCategoryDetailActivity;
import com.zennetec.auction.AuctionItemDetailActivity;
import com.zennetec.auction.AuctionItemListActivity;
import com.zennetec.utility.DownloadDocumentManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Runs the app in Robolectric against the stand-in server, which starts once and is reset before
 * each test, and holds the steps that every test takes: start, sign in, wait for replies.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    public static final String DEMO_USER = "demo@coinhouse.test";
    public static final String DEMO_PASSWORD = "Demo@1234";

    protected Application app;

    @Before
    public void startStandIn() {
        app = RuntimeEnvironment.getApplication();
        StandInServer.start(Uri.parse(app.getString(R.string.baseURL)).getPort());
        StandInServer.reset();
    }

    /** Starts the activity that the launcher icon starts. */
    protected Activity launch(Intent extras) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (extras != null)
            intent.putExtras(extras);
        Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Signs in from the login screen and returns the main screen it opens. */
    protected MainActivity signIn(Activity login, String user, String password, boolean remember) {
        type(login, R.id.et_login_username, user);
        type(login, R.id.et_login_password, password);
        if (remember)
            login.findViewById(R.id.chk_remember_me).performClick();
        clickText(login.getWindow().getDecorView(), "Login");
        return next(login, MainActivity.class, true);
    }

    protected MainActivity signIn() throws Exception {
        return signIn(launch(null), DEMO_USER, DEMO_PASSWORD, false);
    }

    /** Opens a drawer item as a tap on it does, and waits for its screen's replies. */
    protected static void openDrawerItem(MainActivity main, int itemId) {
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        settle();
    }

    /** Swaps the drawer to the account menu as a tap on its header does, opens the item and returns its screen. */
    protected static View openAccountItem(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ll_nav_user).performClick();
        openDrawerItem(main, itemId);
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    /** Waits until the condition holds, running the main looper meanwhile. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                fail("condition not met in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets pending requests finish and their replies reach the screen. */
    public static void settle() {
        for (int i = 0; i < 15; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity that `from` starts, checks its class and starts it. */
    public static <T extends Activity> T next(Activity from, Class<T> cls, boolean wait) {
        final Intent[] started = new Intent[1];
        if (wait)
            waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        else
            started[0] = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", started[0]);
        assertEquals(cls.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(cls, started[0]).setup().get();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Clicks the clickable view whose text is `text`. */
    public static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view with text " + text, view);
        view.performClick();
    }

    public static View findText(View root, String text) {
        if (root instanceof TextView && root.isClickable() && text.contentEquals(((TextView) root).getText()))
            return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The view of the adapter's row at position, bound as the list binds it. */
    @SuppressWarnings("unchecked")
    public static View row(RecyclerView list, int position) {
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.onBindViewHolder(holder, position);
        return holder.itemView;
    }

    /** Lays the list out on a tall screen, so that its rows are its children. */
    public static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 6000);
        return list;
    }

    /** Selects the spinner entry with this text. */
    public static void choose(View screen, int spinnerId, String text) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++)
            if (text.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        throw new AssertionError("no " + text + " in the spinner");
    }

    /** The body that the stand-in serves at url. */
    public static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    /** Runs the download service on the intent that the app started, and returns the saved file. */
    public File download(Intent started, String name) {
        assertEquals(DownloadDocumentManager.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(DownloadDocumentManager.class, started).create().startCommand(0, 1);
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
        waitFor(() -> saved.exists() && String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(name));
        return saved;
    }

    /** Opens the drawer's auction list and waits for its rows. */
    protected static RecyclerView auctionList(MainActivity main, int item) {
        openDrawerItem(main, item);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.frame).findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /** Opens the catalogue of the auction list's row and waits for it to load. */
    protected static AuctionCategoryDetailActivity catalogue(MainActivity main, int item, int position) {
        row(auctionList(main, item), position).performClick();
        AuctionCategoryDetailActivity catalogue = next(main, AuctionCategoryDetailActivity.class, false);
        waitFor(() -> catalogue.getSupportActionBar().getTitle() != null && !dialogShown());
        return catalogue;
    }

    /** Opens the lot at position among all the lots of the catalogue of the auction list's row. */
    protected AuctionItemDetailActivity lotDetail(int item, int auction, int position) throws Exception {
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), item, auction);
        catalogue.findViewById(R.id.iv_catalogue_image).performClick();
        AuctionItemListActivity list = next(catalogue, AuctionItemListActivity.class, false);
        RecyclerView lots = (RecyclerView) list.findViewById(R.id.recyclerview);
        waitFor(() -> lots.getAdapter().getItemCount() > position);
        row(lots, position).findViewById(R.id.ll_auctionitem).performClick();
        return next(list, AuctionItemDetailActivity.class, false);
    }

    /** Whether any progress dialog the app showed is still up, not only the latest. */
    protected static boolean anyProgressShown() {
        return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
    }

    /** Takes the device's network away, as when it has no connection. */
    protected static void offline() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(null);
    }

    /** Whether a progress dialog is up, as while the app waits for the server. */
    protected static boolean dialogShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog instanceof ProgressDialog;
    }
}
