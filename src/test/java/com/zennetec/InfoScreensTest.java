/*
 * Robolectric tests of the drawer's information screens. They cover news, the about and contact
 * pages, bank details, the bid increment slabs, bid form downloads, errata and price realisation
 * searches, and the buy-catalogue and subscribe forms. Most tests call open to sign in and show a
 * screen, wait for the StandInServer reply, and then read rows, table cells or toasts. Tests named
 * for restarts hold the store's lock so a request stays unanswered while the activity stops and
 * starts again; they check that replies are applied once and that no progress dialog stays up.
 * Form tests check validation toasts in order and the records the store keeps.
 */
package com.zennetec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

import standin.StandInServer;

/** The information screens of the drawer, against the stand-in server. */
public class InfoScreensTest extends AppTestCase {

    @Test
    public void newsListsTheNews() throws Exception {
        View screen = open(R.id.nav_newsevents);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("The price realisation of auction A98 is now published in the app. \u201D",
                text(row(list, 3), R.id.tv_news_desc));
    }

    @Test
    public void noNewsShowsNoData() throws Exception {
        // Clearing the news makes the screen show its no-data message and hide the list.
        StandInServer.store().clear("news");
        View screen = open(R.id.nav_newsevents);
        waitFor(() -> screen.findViewById(R.id.tv_no_data_available).isShown());
        assertEquals(View.GONE, screen.findViewById(R.id.recyclerview).getVisibility());
    }

    @Test
    public void newsRestartedBeforeItsReplyLeavesNoDialogUp() throws Exception {
        // The news request is made while the store is locked, so its reply lands after the
        // restart. The wait passes only when the list has an adapter and no progress dialog is
        // still showing.
        MainActivity main = restartedDuring(m -> openDrawerItem(m, R.id.nav_newsevents));
        RecyclerView list = (RecyclerView) main.findViewById(R.id.frame).findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null && !anyProgressShown());
    }

    @Test
    public void aboutUsLoadsTheAboutPage() throws Exception {
        // page also checks that the WebView loads the about URL before returning the served HTML.
        assertTrue(page(R.id.nav_aboutus, R.string.aboutUsURL).contains("Coin House Auctions holds public auctions"));
    }

    @Test
    public void contactUsLoadsTheContactDetails() throws Exception {
        // Three distinct pieces of the contact details must all appear in the HTML the server
        // returns.
        String html = page(R.id.nav_contactus, R.string.contactUsURL);
        assertTrue(html.contains("12 Mint Road, Fort, Mumbai 400001"));
        assertTrue(html.contains("Phone: 022-24567890"));
        assertTrue(html.contains("info@coinhouse.test"));
    }

    @Test
    public void bankDetailsShowOneCardPerAccount() throws Exception {
        View screen = open(R.id.nav_bankdetail);
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null);
        // Two accounts give two cards. The second card is checked field by field.
        assertEquals(2, list.getAdapter().getItemCount());
        View card = row(list, 1);
        assertEquals("HDFC Bank", text(card, R.id.tv_bankdetail_name));
        assertEquals("50200012345678", text(card, R.id.tv_bankdetail_accno));
        assertEquals("HDFC0000060", text(card, R.id.tv_bankdetail_rnicode));
    }

    @Test
    public void bidIncrementSlabShowsOneRowPerSlab() throws Exception {
        View screen = open(R.id.nav_bid_incremental);
        TableLayout table = (TableLayout) screen.findViewById(R.id.table_bid_slab);
        // The table must reach five children. Child 2 holds three cells, 10000, 49999 and 1000.
        waitFor(() -> table.getChildCount() == 5);
        assertArrayEquals(new String[]{"10000", "49999", "1000"}, cells((TableRow) table.getChildAt(2)));
    }

    @Test
    public void bidIncrementSlabRestartedBeforeItsReplyShowsEachSlabOnce() throws Exception {
        MainActivity main = restartedDuring(m -> openDrawerItem(m, R.id.nav_bid_incremental));
        TableLayout table = (TableLayout) main.findViewById(R.id.table_bid_slab);
        // The test waits for at least five rows, then settles so that a duplicate reply would have
        // time to add more. Exactly five shows each slab was added once.
        waitFor(() -> table.getChildCount() >= 5);
        settle();
        assertEquals(5, table.getChildCount());
    }

    @Test
    public void bidFormDownloadSavesTheServedFile() throws Exception {
        // Row 0 is A101, which has a bid form. The saved file must match the stub PDF byte for
        // byte.
        clickBidForm(0, "A101");
        File saved = download(shadowOf(app).getNextStartedService(), "A101_bidform.pdf");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/bidforms/A101_bidform.pdf")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void rowWithoutBidFormSaysSo() throws Exception {
        // Row 1, E21, has no form, so the click shows a toast and starts no service.
        clickBidForm(1, "E21");
        assertEquals("Bid form is not available", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void bidFormRowDownloadsItsOwnFormAfterScrollingBack() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = signIn();
        // Adds 30 auctions, B1 to B30, each with its own bid form name, so the list is long enough
        // to recycle row views.
        for (int i = 1; i <= 30; i++)
            StandInServer.store().add("auctions", new JSONObject().put("auctionid", 100 + i).put("auctioncode", "B" + i).put("bidformdoc", "B" + i + ".pdf"));
        openDrawerItem(main, R.id.nav_dlbidform);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.frame).findViewById(R.id.recyclerview);
        waitFor(() -> list.getChildCount() > 0);
        // Scrolling down, back up and then further down rebinds recycled rows. The click on the
        // first visible row must then download the form named in that same row, not one bound
        // earlier.
        list.scrollBy(0, 1000);
        list.scrollBy(0, -1000);
        list.scrollBy(0, 3000);
        View row = list.getChildAt(0);
        row.findViewById(R.id.ib_download).performClick();
        // The service intent's filename extra is the row's form name plus .pdf.
        assertEquals(text(row, R.id.tv_bidform_formname) + ".pdf", shadowOf(app).getNextStartedService().getStringExtra("filename"));
    }

    @Test
    public void errataPageThroughAnAuction() throws Exception {
        View screen = errata();
        choose(screen, R.id.sp_errata_search, "A98");
        clickText(screen, "Search");
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        // dialogShown turns false once the progress dialog closes, so the rows are read only after
        // loading ends.
        waitFor(() -> list.getAdapter() != null && !dialogShown());
        // Page 1 has 10 rows of a total of 2 pages, and page 2 has 3 rows, so A98 has 10 + 3 = 13
        // errata.
        assertEquals(10, list.getAdapter().getItemCount());
        assertEquals("/ 2", text(screen, R.id.tv_totalpage));
        assertEquals("The weight is 7.62 g, not 7.26 g.", text(row(list, 0), R.id.tv_erratatext));
        // Next loads page 2 and puts 2 in the page field. Previous returns to 10 rows. Typing 2
        // and pressing Go reaches the same page by number.
        screen.findViewById(R.id.btn_nextPage).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3 && !dialogShown());
        assertEquals("2", text(screen, R.id.et_pageno));
        assertEquals("12", text(row(list, 2), R.id.tv_lotNo));
        screen.findViewById(R.id.btn_previousPage).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 10 && !dialogShown());
        type(screen, R.id.et_pageno, "2");
        clickText(screen, "Go");
        waitFor(() -> list.getAdapter().getItemCount() == 3 && !dialogShown());
        assertEquals("The denomination is one rupee.", text(row(list, 0), R.id.tv_erratatext));
    }

    @Test
    public void errataNeedAnAuctionAndAValidPage() throws Exception {
        View screen = errata();
        // Searching with no auction chosen only shows a toast.
        assertEquals("Select Auction", toastAfter(screen, "Search"));
        choose(screen, R.id.sp_errata_search, "A98");
        clickText(screen, "Search");
        // Waiting for the total-pages label of / 2 gives Go a page count to compare with, and 3 is
        // past the last page.
        waitFor(() -> "/ 2".contentEquals(((TextView) screen.findViewById(R.id.tv_totalpage)).getText()) && !dialogShown());
        type(screen, R.id.et_pageno, "3");
        assertEquals("Invalid Page Number", toastAfter(screen, "Go"));
    }

    @Test
    public void priceRealisationShowsTwoLotsARow() throws Exception {
        View screen = priceRealisation();
        choose(screen, R.id.sp_auction, "A98");
        clickText(screen, "Go");
        TableLayout table = (TableLayout) screen.findViewById(R.id.table_price_realiation);
        waitFor(() -> table.getChildCount() > 1);
        // Children 1 to 5 each hold two lots as a lot number then a price, and a price can read
        // Inquire. Row 5 has only lot 12, so its second pair of cells is empty.
        assertEquals(6, table.getChildCount());
        assertArrayEquals(new String[]{"1", "45000", "3", "12500"}, cells((TableRow) table.getChildAt(1)));
        assertArrayEquals(new String[]{"4", "Inquire", "5", "3200"}, cells((TableRow) table.getChildAt(2)));
        assertArrayEquals(new String[]{"12", "16000", "", ""}, cells((TableRow) table.getChildAt(5)));
        // The message below the table is shown once results are in.
        assertTrue(screen.findViewById(R.id.tv_msg).isShown());
    }

    @Test
    public void priceRealisationNeedsAnAuction() throws Exception {
        View screen = priceRealisation();
        // Pressing Go with no auction chosen gives a toast instead of a request.
        assertEquals("Please select auction first!", toastAfter(screen, "Go"));
    }

    @Test
    public void buyCatalogueRequestIsRecorded() throws Exception {
        View screen = open(R.id.nav_buycatalogue);
        // fillCatalogueForm types a complete form that passes validation.
        fillCatalogueForm(screen);
        clickText(screen, "Submit");
        waitFor(() -> "Thank you for requesting printed buying catalogue".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, StandInServer.store().catalogueRequests().size());
        // The recorded request joins state code 22 and landline 24567890 into one txtLandlineNo
        // value, 2224567890. The name field is then cleared after the success.
        assertEquals("2224567890", StandInServer.store().catalogueRequests().get(0).getString("txtLandlineNo"));
        assertEquals("", text(screen, R.id.et_cat_name));
    }

    @Test
    public void failedBuyCatalogueRequestClosesTheDialogAndSaysSo() throws Exception {
        // breakPath makes the server fail /api/buyCatalogue, so the submission gets an error
        // reply.
        StandInServer.breakPath("/api/buyCatalogue");
        View screen = open(R.id.nav_buycatalogue);
        fillCatalogueForm(screen);
        clickText(screen, "Submit");
        // The progress dialog must close on failure before the error toast is read.
        waitFor(() -> !dialogShown());
        assertEquals("Could not send the request, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void buyCatalogueRestartedBeforeItsReplyClosesTheDialog() throws Exception {
        // Submitting the form inside restartedDuring keeps its reply back until after the restart.
        // The test then needs both the thank-you toast and no progress dialog left up.
        restartedDuring(m -> {
            openDrawerItem(m, R.id.nav_buycatalogue);
            View screen = m.findViewById(R.id.frame);
            fillCatalogueForm(screen);
            clickText(screen, "Submit");
        });
        waitFor(() -> "Thank you for requesting printed buying catalogue".equals(ShadowToast.getTextOfLatestToast()) && !anyProgressShown());
    }

    @Test
    public void buyCatalogueFormIsValidatedInOrder() throws Exception {
        View screen = open(R.id.nav_buycatalogue);
        // Validation runs in order. An empty form fails on the name, a 4-digit pincode fails where
        // 6 digits pass, and then the email format is checked.
        assertEquals("Enter Name", toastAfter(screen, "Submit"));
        fillCatalogueForm(screen);
        type(screen, R.id.et_cat_pincode, "4000");
        assertEquals("Pincode must be 6 digits long", toastAfter(screen, "Submit"));
        type(screen, R.id.et_cat_pincode, "400001");
        type(screen, R.id.et_cat_email, "ravi.at.example");
        assertEquals("Enter Valid Email", toastAfter(screen, "Submit"));
        // settle lets any request that got through arrive before the store is counted; none may
        // have been recorded.
        settle();
        assertEquals(0, StandInServer.store().catalogueRequests().size());
    }

    @Test
    public void subscribeRecordsTheSubscription() throws Exception {
        View screen = open(R.id.nav_subscribe);
        // The first subscription is accepted. The same email sent again gets the
        // already-subscribed toast.
        subscribe(screen, "ravi@example.test");
        waitFor(() -> "Thank you for subscribing, Ravi Shah. News of our auctions will be sent to ravi@example.test"
                .equals(ShadowToast.getTextOfLatestToast()));
        subscribe(screen, "ravi@example.test");
        waitFor(() -> "The email id ravi@example.test is already subscribed".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void subscribeChecksItsFields() throws Exception {
        View screen = open(R.id.nav_subscribe);
        // The checks run name first, then email format, then a mobile number of 10 digits, which
        // the 5-digit 98200 fails.
        assertEquals("Enter Name", toastAfter(screen, "Subscribe"));
        type(screen, R.id.et_sub_name, "Ravi Shah");
        type(screen, R.id.et_sub_email, "ravi");
        assertEquals("Enter Valid Email", toastAfter(screen, "Subscribe"));
        type(screen, R.id.et_sub_email, "ravi@example.test");
        type(screen, R.id.et_sub_mobileno, "98200");
        assertEquals("Mobile Number must be 10 digits long", toastAfter(screen, "Subscribe"));
        settle();
        // Every attempt here fails validation, so the store's count stays at the 1 it already
        // held.
        assertEquals(1, StandInServer.store().subscriptions().size());
    }

    @Test
    public void subscribeDialogClosesWhenTheScreenStartsAgainMeanwhile() throws Exception {
        // A one-element array lets the lambda hand back the dialog that was showing while the
        // subscription was sent.
        Dialog[] sending = new Dialog[1];
        subscribeWhile(main -> {
            sending[0] = ShadowDialog.getLatestDialog();
            // This restart runs while the store is locked, so the reply comes afterwards, and the
            // dialog from before the restart must still be closed.
            main.pause().stop().start().resume();
        });
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Thank you for subscribing"));
        assertFalse(sending[0].isShowing());
    }

    @Test
    public void subscribeReplyAfterTheScreenIsClosedIsDropped() throws Exception {
        int before = StandInServer.store().subscriptions().size();
        // The screen is destroyed before the reply. The test waits until the store records the
        // subscription, then settles so the late reply is handled with the screen gone, which must
        // not throw.
        subscribeWhile(main -> main.pause().stop().destroy());
        waitFor(() -> StandInServer.store().subscriptions().size() > before);
        settle();
    }

    // ---------------------------------------------------------------- helpers

    /** Signs in, opens the drawer item and returns the view of the fragment shown in the frame. */
    private View open(int item) throws Exception {
        // A fragment must be in the frame before its view is returned, so a drawer item that shows
        // nothing fails here instead of with a null view later.
        MainActivity main = signIn();
        openDrawerItem(main, item);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.frame);
        assertNotNull(shown);
        return shown.getView();
    }

    /**
     * Runs the step on a signed-in main screen, which is stopped and started again before the
     * stand-in answers what the step asked: it answers nothing while the test holds its store.
     */
    private MainActivity restartedDuring(Consumer<MainActivity> step) throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signIn().getIntent()).setup();
        // settle lets the replies to the screen's start-up requests arrive before the lock, so
        // only what step asks for is held back.
        settle();
        synchronized (StandInServer.store()) {
            step.accept(controller.get());
            // The restart runs inside the lock, so step's request is still unanswered while the
            // activity stops and resumes.
            controller.pause().stop().start().resume();
        }
        return controller.get();
    }


    /** Opens a WebView page item; checks the URL it loads and returns the page the stand-in serves there. */
    private String page(int item, int path) throws Exception {
        WebView web = (WebView) open(item).findViewById(R.id.webview);
        String url = app.getString(R.string.baseURL) + app.getString(path);
        // The WebView must load baseURL plus the page's path. Robolectric's shadow records that
        // URL without fetching it.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A separate connection checks that the server labels the page as HTML. fetch then reads
        // the body, which is decoded as UTF-8.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(connection.getContentType().startsWith("text/html"));
        return new String(fetch(url), "UTF-8");
    }

    /** With storage permission granted, clicks the download button of the bid form row at position. */
    private void clickBidForm(int position, String auctionCode) throws Exception {
        // With storage already granted, the click downloads instead of asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RecyclerView list = (RecyclerView) open(R.id.nav_dlbidform).findViewById(R.id.recyclerview);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        // laidOut makes both rows exist as children before getChildAt picks one, and the row's
        // form name confirms the right row was picked.
        View row = laidOut(list).getChildAt(position);
        assertEquals(auctionCode, text(row, R.id.tv_bidform_formname));
        row.findViewById(R.id.ib_download).performClick();
    }

    private View errata() throws Exception {
        View screen = open(R.id.nav_errata);
        // The auction spinner is filled from a server reply, so the screen is returned only once
        // its adapter is set and no dialog is showing.
        waitFor(() -> ((Spinner) screen.findViewById(R.id.sp_errata_search)).getAdapter() != null && !dialogShown());
        return screen;
    }

    private View priceRealisation() throws Exception {
        View screen = open(R.id.nav_price_realisation);
        // Like errata(), this waits for the auction spinner's adapter and for no dialog before the
        // test picks an auction.
        waitFor(() -> ((Spinner) screen.findViewById(R.id.sp_auction)).getAdapter() != null && !dialogShown());
        return screen;
    }

    /** Clicks the button with this text and returns the toast it shows. */
    private static String toastAfter(View screen, String button) {
        // The latest toast is read right after the click, so this fits checks whose toast appears
        // at once, before any server call.
        clickText(screen, button);
        return ShadowToast.getTextOfLatestToast();
    }



    /**
     * Returns the cell texts of a table row in order. Every child is cast to TextView, so a row
     * holding another view type throws ClassCastException.
     */
    private static String[] cells(TableRow row) {
        String[] texts = new String[row.getChildCount()];
        for (int i = 0; i < texts.length; i++)
            texts[i] = ((TextView) row.getChildAt(i)).getText().toString();
        return texts;
    }

    /**
     * Valid values for every field. Tests overwrite single fields afterwards to trigger one
     * validation message at a time.
     */
    private static void fillCatalogueForm(View screen) {
        type(screen, R.id.et_cat_name, "Ravi Shah");
        type(screen, R.id.et_cat_address, "14 Carter Road, Bandra");
        type(screen, R.id.et_cat_pincode, "400050");
        type(screen, R.id.et_cat_city, "Mumbai");
        type(screen, R.id.et_cat_state, "Maharashtra");
        type(screen, R.id.et_cat_country, "India");
        type(screen, R.id.et_cat_mobileno, "9820098200");
        type(screen, R.id.et_cat_statecode, "22");
        type(screen, R.id.et_cat_llnumber, "24567890");
        type(screen, R.id.et_cat_email, "ravi@example.test");
        type(screen, R.id.et_cat_note, "Catalogue of A102, please");
    }

    /** Sends a subscription and, while the server holds its reply, takes the main screen through these steps. */
    private void subscribeWhile(Consumer<ActivityController<MainActivity>> steps) throws Exception {
        signIn();
        // After signIn, this MainActivity is built without an intent, giving the test its own
        // controller for the lifecycle steps.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        openDrawerItem(main.get(), R.id.nav_subscribe);
        // Both the submission and the steps run under the store's lock, so the reply cannot arrive
        // before the steps finish.
        synchronized (StandInServer.store()) {
            subscribe(main.get().getSupportFragmentManager().findFragmentById(R.id.frame).getView(), "ravi@example.test");
            steps.accept(main);
        }
    }

    /**
     * Fills the name, the given email and a 10-digit mobile number, then clicks Subscribe.
     */
    private static void subscribe(View screen, String email) {
        type(screen, R.id.et_sub_name, "Ravi Shah");
        type(screen, R.id.et_sub_email, email);
        type(screen, R.id.et_sub_mobileno, "9820098200");
        clickText(screen, "Subscribe");
    }
}
