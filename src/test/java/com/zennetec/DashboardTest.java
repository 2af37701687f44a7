/*
 * Robolectric tests of the screen MainActivity shows after sign-in. They cover the banner slider
 * and the welcome text shown when there are no banners, and the dialog of current and upcoming
 * auctions with its catalogue view and download. They also cover the help overlay, the navigation
 * drawer and its two menus, logout, the back-button exit prompt, launches from a notification and
 * forwarding of the push token. Each test starts from signIn(), or from a controller built on a
 * signed-in activity's intent, then drives the views and waits for StandInServer's replies. The
 * test empties the server's store or holds its lock to shape or delay those replies.
 */
package com.zennetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;
import com.zennetec.auction.AuctionCategoryDetailActivity;
import com.zennetec.auction.AuctionItemDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

public class DashboardTest extends AppTestCase {

    @Test
    public void bannersShowInTheSliderAndCycle() throws Exception {
        MainActivity main = signIn();
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.sliderlayout);
        ViewPagerEx pager = (ViewPagerEx) slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager);
        InfinitePagerAdapter slides = (InfinitePagerAdapter) pager.getAdapter();
        waitFor(() -> slides.getRealCount() == 3);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Slide i must load bannerN.png with N = i + 1. Slot 0 expects baseURL +
        // /files/images/banner1.png and slot 2 expects .../banner3.png, so the slides must keep
        // that order.
        for (int i = 0; i < 3; i++)
            assertEquals(app.getString(R.string.baseURL) + "/files/images/banner" + (i + 1) + ".png", slides.getRealAdapter().getSliderView(i).getUrl());
        // Captures the URL on screen now and then waits for a different one, which passes only if
        // the slider moves on by itself.
        String shown = slider.getCurrentSlider().getUrl();
        waitFor(() -> !shown.equals(slider.getCurrentSlider().getUrl()));
    }

    @Test
    public void restartBeforeTheBannersArriveLoadsThemOnce() throws Exception {
        // The controller reuses the intent of a signed-in MainActivity, so the rebuilt screen
        // starts the same way.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn().getIntent());
        // The stand-in answers nothing while the test holds its store, so the reply comes after the restart.
        synchronized (StandInServer.store()) {
            // setup sends the screen's start-up requests, and the full pause/stop/start/resume
            // cycle runs before any of them can be answered.
            controller.setup().pause().stop().start().resume();
        }
        MainActivity main = controller.get();
        SliderLayout slider = (SliderLayout) main.findViewById(R.id.sliderlayout);
        InfinitePagerAdapter slides = (InfinitePagerAdapter) ((ViewPagerEx) slider.findViewById(com.daimajia.slider.library.R.id.daimajia_slider_viewpager)).getAdapter();
        waitFor(() -> slides.getRealCount() > 0);
        // settle lets any second delivery of the banners land too, so the exact count of 3 shows
        // the restart did not add them twice.
        settle();
        assertEquals(3, slides.getRealCount());
        // A restart must not stack a second auctions dialog in the fragment manager.
        assertEquals(1, main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof UpcomingOrCurrentAuctionDialog).count());
        // Once both replies are handled, no progress indicator may be left on screen.
        assertFalse(anyProgressShown());
    }

    @Test
    public void withoutBannersTheWelcomeShows() throws Exception {
        // Emptying the banners collection before sign-in makes the dashboard's banner request come
        // back with nothing.
        StandInServer.store().clear("banners");
        MainActivity main = signIn();
        waitFor(() -> main.findViewById(R.id.tv_welcome_msg).getVisibility() == View.VISIBLE);
        // The expected welcome joins a greeting, a title and the demo user's name.
        assertEquals("Welcome, Mr Arjun Mehta", text(main.findViewById(R.id.frame), R.id.tv_welcome_msg));
        // The slider is GONE, not merely empty, so the welcome message takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.sliderlayout).getVisibility());
    }

    @Test
    public void auctionsDialogShowsCurrentAndUpcomingAndOpensCatalogue() throws Exception {
        MainActivity main = signIn();
        RecyclerView list = auctionsDialogList(main);
        // Rows 0 and 2 are checked here. Row 1 is used by the download test, where it has no
        // catalogue file.
        assertEquals(3, list.getAdapter().getItemCount());
        View current = list.getChildAt(0);
        assertEquals("Current Auction A101", text(current, R.id.tv_auction_code));
        // The regex requires a day name, a comma with no space after it, a two-digit day, a month
        // word, a four-digit year, and a time whose minutes and seconds are 00 with AM or PM.
        assertTrue(text(current, R.id.tv_online_bidding_starts_at).matches("\\w+,\\d\\d \\w+ \\d{4}, \\d\\d:00:00 [AP]M"));
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_download_catalogue).getVisibility());
        View upcoming = list.getChildAt(2);
        assertEquals("Upcoming Auction A102", text(upcoming, R.id.tv_auction_code));
        assertTrue(text(upcoming, R.id.tv_viewtext).startsWith("Online bidding opens on"));
        // Only the current auction offers a catalogue download, so the upcoming row hides the
        // icon.
        assertEquals(View.GONE, upcoming.findViewById(R.id.iv_download_catalogue).getVisibility());

        current.findViewById(R.id.iv_view_catalogue).performClick();
        // Robolectric records the started activity instead of running it, so its intent can be
        // inspected here.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AuctionCategoryDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("auctionId"));
        assertEquals("currentitemsearch", intent.getStringExtra("type"));
    }

    @Test
    public void auctionsDialogDownloadsTheCataloguePdf() throws Exception {
        // With the storage permission granted up front, the download click goes straight to the
        // download instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signIn();
        RecyclerView list = auctionsDialogList(main);
        // Row 1 has no catalogue file. Its click must show a toast and start no service.
        list.getChildAt(1).findViewById(R.id.iv_download_catalogue).performClick();
        assertEquals("File is not available!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        list.getChildAt(0).findViewById(R.id.iv_download_catalogue).performClick();
        // download takes the started service intent and the expected file name and yields the
        // saved file. Its bytes must equal the PDF under stubs/files/catalogues.
        File saved = download(shadowOf(app).getNextStartedService(), "A101.pdf");
        assertArrayEquals(Files.readAllBytes(new File("stubs/files/catalogues/A101.pdf").toPath()), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void catalogueDownloadAllowedAfterARecreationStillStarts() throws Exception {
        // No permission is granted yet, so the click asks for it. The request code is kept so the
        // answer can be given after the recreation.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn().getIntent()).setup();
        auctionsDialogList(controller.get()).getChildAt(0).findViewById(R.id.iv_download_catalogue).performClick();
        int request = shadowOf(controller.get()).getLastRequestedPermission().requestCode;
        // recreate destroys and rebuilds the activity, so the permission result reaches an
        // instance that did not make the request. The download must still start.
        controller.recreate();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The grant is delivered by calling onRequestPermissionsResult on the new instance with
        // the saved request code.
        controller.get().onRequestPermissionsResult(request, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(download(shadowOf(app).getNextStartedService(), "A101.pdf").length() > 0);
    }

    @Test
    public void closedAuctionsDialogStaysClosedUntilTheAppStartsAgain() throws Exception {
        MainActivity main = signIn();
        auctionsDialogList(main);
        // The dashboard adds the auctions dialog under the tag UPCOMING AUCTIONS, and every lookup
        // in these tests uses that tag.
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UPCOMING AUCTIONS");
        dialog.getDialog().findViewById(R.id.iv_close).performClick();
        // Removing the fragment is a pending transaction, so settle lets it complete before the
        // check.
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("UPCOMING AUCTIONS"));

        // Opening the dashboard again from the drawer, in the same run, must not bring the dialog
        // back.
        openDrawerItem(main, R.id.nav_dashboard);
        assertNull(main.getSupportFragmentManager().findFragmentByTag("UPCOMING AUCTIONS"));

        // A second signIn counts as the app starting again here, and the dialog does return.
        MainActivity again = signIn();
        assertNotNull(auctionsDialogList(again));
    }

    @Test
    public void helpOverlayShowsUntilContinue() throws Exception {
        MainActivity main = signIn();
        // The help overlay is a fragment in its own container, instruction_frame, separate from
        // the main frame.
        Fragment help = main.getSupportFragmentManager().findFragmentById(R.id.instruction_frame);
        assertTrue(help instanceof DashboardHelpFragment);
        clickText(help.getView(), "Continue");
        settle();
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.instruction_frame));

        // Unlike the auctions dialog, the overlay stays dismissed both when the dashboard reopens
        // and after a new sign-in.
        openDrawerItem(main, R.id.nav_dashboard);
        assertNull(main.getSupportFragmentManager().findFragmentById(R.id.instruction_frame));
        MainActivity again = signIn();
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.instruction_frame));
    }

    @Test
    public void headerSwapsMenusAndEveryItemOpensItsScreen() throws Exception {
        MainActivity main = signIn();
        // The first title is Dashboard. openEach checks each later title against the title of its
        // menu item.
        assertEquals("Dashboard", ((Toolbar) main.findViewById(R.id.toolbar)).getTitle().toString());
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        View header = nav.getHeaderView(0);
        // Each pair is a menu item id and the fragment class that item must put into R.id.frame.
        // Three auction items share AuctionListFragment.
        Object[][] mainItems = {{R.id.nav_dashboard, HomeFragment.class}, {R.id.nav_e_cumfloor, com.zennetec.auction.AuctionListFragment.class},
                {R.id.nav_e_auction, com.zennetec.auction.AuctionListFragment.class}, {R.id.nav_auctionarchive, com.zennetec.auction.AuctionListFragment.class},
                {R.id.nav_price_realisation, PriceRealisationFragment.class}, {R.id.nav_errata, ErrataFragment.class},
                {R.id.nav_bid_incremental, BidIncrementalSlabFragment.class}, {R.id.nav_dlbidform, DownloadBidFormFragment.class},
                {R.id.nav_buycatalogue, BuyCatalogueFragment.class}, {R.id.nav_subscribe, SubscribeNowFragment.class},
                {R.id.nav_newsevents, NewsFragment.class}, {R.id.nav_bankdetail, BankDetailFragment.class},
                {R.id.nav_aboutus, AboutUsFragment.class}, {R.id.nav_contactus, ContactUsFragment.class}};
        // Items of the account menu, which is reachable only after the header swaps the menus.
        Object[][] accountItems = {{R.id.nav_profile, com.zennetec.myaccount.myprofile.MyProfileMenuItemsFragment.class},
                {R.id.nav_bidding, com.zennetec.myaccount.MyBiddingFragment.class}, {R.id.nav_watchlist, com.zennetec.myaccount.MyWatchListFragment.class},
                {R.id.nav_creditlimit, com.zennetec.myaccount.MyCreditLimitFragment.class}, {R.id.nav_invoice, com.zennetec.myaccount.MyInvoiceFragment.class},
                {R.id.nav_wantlist, com.zennetec.myaccount.MyWantListFragment.class}, {R.id.nav_prevwantlist, com.zennetec.myaccount.PreviousWantListFragment.class}};
        // openEach runs on the main menu first, because the account items are not in the drawer
        // until the header is clicked.
        openEach(main, mainItems);

        // Clicking the user area of the header replaces the main menu with the account menu, so
        // the dashboard item can no longer be found.
        header.findViewById(R.id.ll_nav_user).performClick();
        assertNull(nav.getMenu().findItem(R.id.nav_dashboard));
        openEach(main, accountItems);

        // The menu-change button swaps back, and the main menu returns with the dashboard as its
        // first item.
        header.findViewById(R.id.ib_menu_change).performClick();
        assertNull(nav.getMenu().findItem(R.id.nav_profile));
        assertEquals(R.id.nav_dashboard, nav.getMenu().getItem(0).getItemId());
    }

    /**
     * The title is read before each click because the toolbar must show exactly that title
     * afterwards. An id missing from the menu makes findItem return null and fails with a
     * NullPointerException.
     */
    private void openEach(MainActivity main, Object[][] items) {
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        for (Object[] item : items) {
            CharSequence title = menu.findItem((Integer) item[0]).getTitle();
            openDrawerItem(main, (Integer) item[0]);
            assertEquals(item[1], main.getSupportFragmentManager().findFragmentById(R.id.frame).getClass());
            assertEquals(title, ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        }
    }

    @Test
    public void logOutReturnsToLoginAndForgetsRememberMe() throws Exception {
        // Signs in with remember-me set to true, so logout has a saved login to forget.
        MainActivity main = signIn(launch(null), DEMO_USER, DEMO_PASSWORD, true);
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ll_nav_user).performClick();
        openDrawerItem(main, R.id.nav_logout);
        assertTrue(main.isFinishing());
        LoginActivity login = next(main, LoginActivity.class, false);
        settle();
        // The test expects a stored remember-me to make the login screen start the next activity
        // by itself. Nothing being started shows it was cleared.
        assertNull(shadowOf(login).getNextStartedActivity());
        Activity restart = launch(null);
        settle();
        // A fresh launch likewise starts nothing.
        assertNull(shadowOf(restart).getNextStartedActivity());
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        MainActivity main = signIn();
        // Back opens a confirmation AlertDialog instead of finishing at once.
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you really want to exit?", shadowOf(dialog).getMessage().toString());
        assertFalse(main.isFinishing());
        // Only the positive button finishes the activity, once pending work has been settled.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void notificationStartOpensTheLotAsked() throws Exception {
        // The bundle travels in the launch intent under notificationBundle. After sign-in,
        // MainActivity opens the item detail for auction 2, lot 5.
        Bundle notification = new Bundle();
        notification.putString("auctionid", "2");
        notification.putString("lotno", "5");
        notification.putInt("isEAuction", 0);
        MainActivity main = signIn(launch(new Intent().putExtra("notificationBundle", notification)), DEMO_USER, DEMO_PASSWORD, false);
        AuctionItemDetailActivity detail = next(main, AuctionItemDetailActivity.class, false);
        // The lot number comes from the server, so the test waits until the field has text.
        waitFor(() -> text(detail.getWindow().getDecorView(), R.id.tv_lotno).length() > 0);
        assertEquals("Lot No. 5", text(detail.getWindow().getDecorView(), R.id.tv_lotno));
    }

    @Test
    public void pushTokenIsForwardedToTheServer() throws Exception {
        // The support library's LocalBroadcastManager is a process-wide singleton whose handler
        // would still run on an earlier test's main looper.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        MainActivity main = signIn();
        // commit writes the preferences synchronously, so they hold the token before the broadcast
        // goes out.
        PreferenceManager.getDefaultSharedPreferences(main).edit()
                .putBoolean("sentTokenToServer", true).putString("regToken", "token-42").commit();
        // The wait ends once the store lists token-42 among the push tokens of user 101.
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("registrationComplete"));
        waitFor(() -> StandInServer.store().pushTokens("101").contains("token-42"));
    }

    /** The list of the auctions dialog that the dashboard opens, laid out. */
    private RecyclerView auctionsDialogList(MainActivity main) {
        // The dialog appears only after the server replies, so the fragment is waited for before
        // the cast. laidOut lays out the list so its rows exist as children for getChildAt.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("UPCOMING AUCTIONS") != null);
        DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("UPCOMING AUCTIONS");
        return laidOut((RecyclerView) dialog.getDialog().findViewById(R.id.recyclerview));
    }
}
