/*
 * Exercises the account menu's list screens inside MainActivity against StandInServer, whose store
 * some tests edit first to shape the replies. A test opens a drawer item, waits with rows until
 * the fragment's RecyclerView holds the expected count, and reads row fields by view id. breakPath
 * makes a path fail, so the error toast, refused searches and lists emptied by a failed reload can
 * be checked; reset makes the server answer again. The helpers at the end reset ShadowToast before
 * acting, so the latest toast can only come from that action.
 */
package com.zennetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zennetec.auction.AuctionItemDetailActivity;
import com.zennetec.utility.DownloadDocumentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import standin.StandInServer;

/** The account menu's lists: my bids, credit limits, watch list, invoices, want lists. */
public class MyAccountListsTest extends AppTestCase {

    @Test
    public void myBiddingListsTheBidsOfTheChosenAuctionByStatus() throws Exception {
        // A search needs an auction chosen first; for A101 with no status filter the reply holds
        // three bids.
        View screen = openAccountItem(signIn(), R.id.nav_bidding);
        select(screen, R.id.sp_auctionlist, "A101");
        clickText(screen, "Search");
        RecyclerView list = rows(screen, 3);
        // newest first: lot 5 and lot 1 lead, lot 2 was outbid
        assertEquals("5", text(list.getChildAt(0), R.id.tv_bidding_lotno));
        assertEquals("Highest Bid", text(list.getChildAt(0), R.id.tv_bidding_bidstatus));
        // Amounts are shown as doubles, so a bid of 52500 reads "52500.0".
        assertEquals("52500.0", text(list.getChildAt(1), R.id.tv_bidding_bidamt));
        // Bid times read day-month-year, then two spaces, then hours, minutes and seconds.
        assertTrue(text(list.getChildAt(2), R.id.tv_bidding_datetime).matches("\\d\\d-\\d\\d-\\d{4}  \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("Out Bid", text(list.getChildAt(2), R.id.tv_bidding_bidstatus));
        // Narrowing the status to Out Bid and searching again leaves only lot 2.
        select(screen, R.id.sp_bidstatus, "Out Bid");
        clickText(screen, "Search");
        list = rows(screen, 1);
        assertEquals("2", text(list.getChildAt(0), R.id.tv_bidding_lotno));
    }

    @Test
    public void anEarlierBidShowsNoStatusInAReusedRow() throws Exception {
        // An older bid by bidder 101 on lot id 205 makes the A101 search return four rows, with
        // this one last.
        StandInServer.store().bids().add(new JSONObject().put("lotid", 205).put("bidderid", "101").put("amount", 75000).put("at", "-2d 09:00:00"));
        View screen = openAccountItem(signIn(), R.id.nav_bidding);
        select(screen, R.id.sp_auctionlist, "A101");
        clickText(screen, "Search");
        RecyclerView list = rows(screen, 4);
        // The holder of the leading row, which shows a status, is kept so it can be bound again to
        // a different bid.
        RecyclerView.ViewHolder leading = list.getChildViewHolder(list.getChildAt(0));
        assertEquals("Highest Bid", text(leading.itemView, R.id.tv_bidding_bidstatus));
        // the list binds a row it reuses, here to the earlier bid on lot 5
        list.getAdapter().bindViewHolder(leading, 3);
        // Rebound to position 3, the row shows the older bid's 75000 and its status must be
        // cleared to empty, not left as Highest Bid from the earlier binding.
        assertEquals("75000.0", text(leading.itemView, R.id.tv_bidding_bidamt));
        assertEquals("", text(leading.itemView, R.id.tv_bidding_bidstatus));
    }

    @Test
    public void creditLimitShowsAllottedUsedAndRemaining() throws Exception {
        // The credit limit screen needs no search; it lists three auctions as soon as it opens.
        RecyclerView list = rows(openAccountItem(signIn(), R.id.nav_creditlimit), 3);
        View a101 = list.getChildAt(0);
        assertEquals("A101", text(a101, R.id.tv_credit_auctionno));
        assertEquals("500000", text(a101, R.id.tv_credit_allocatelimit));
        assertEquals("132500", text(a101, R.id.tv_credit_bidamt));
        // Remaining is allotted minus used: 500000 - 132500 = 367500.
        assertEquals("367500", text(a101, R.id.tv_credit_remainlimit));
        // An auction with no bids shows 0 used rather than a blank.
        assertEquals("0", text(list.getChildAt(2), R.id.tv_credit_bidamt));
    }

    @Test
    public void watchListShowsLotsAndViewLotOpensTheLot() throws Exception {
        MainActivity main = signIn();
        RecyclerView list = rows(openAccountItem(main, R.id.nav_watchlist), 2);
        View lot7 = list.getChildAt(0);
        assertEquals("7", text(lot7, R.id.tv_lotno));
        // Prices carry "Rs. " and thousands separators, and the estimate is a low - high range.
        assertEquals("Rs. 6,000 - 8,000", text(lot7, R.id.tv_estimated_price));
        assertEquals("Rs. 5,000", text(lot7, R.id.tv_opening_price));
        assertEquals("Rs. 1,200", text(list.getChildAt(1), R.id.tv_current_bid));
        View image = lot7.findViewById(R.id.iv_item_image);
        // Picasso hands over loaded images after a delay: let the clock run
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return image.isShown();
        });
        // A drawable made from a resource records its id; -1 means the shown image did not come
        // from a resource, so the loaded picture replaced the placeholder.
        assertEquals(-1, shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId()); // not no_image

        // View lot starts AuctionItemDetailActivity with the auction id, lot number and search
        // type as string extras.
        lot7.findViewById(R.id.ll_view_lot).performClick();
        AuctionItemDetailActivity detail = next(main, AuctionItemDetailActivity.class, false);
        Intent started = detail.getIntent();
        assertEquals("2", started.getStringExtra("auctionId"));
        assertEquals("7", started.getStringExtra("txtLotNo"));
        assertEquals("currentitemsearch", started.getStringExtra("type"));
        // The detail screen fetches the lot itself; its heading reads "Lot No. 7" once the reply
        // has come.
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 7"));
    }

    @Test
    public void removingAsksFirstAndAnEmptyListIsTold() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_watchlist);
        // Two lots are listed; each pass removes the first row, with left counting the rows that
        // remain afterwards: 1, then 0.
        for (int left = 1; left >= 0; left--) {
            rows(screen, left + 1).getChildAt(0).findViewById(R.id.iv_remove).performClick();
            AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Are you sure you want to remove this lot from your watch list?", shadowOf(ask).getMessage().toString());
            // The store still holds left + 1 lots while the dialog is open, so nothing is removed
            // before the user confirms.
            assertEquals(left + 1, StandInServer.store().watchList("101").size());
            // Clearing the toasts lets the wait below pass only on this removal's message.
            ShadowToast.reset();
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> "Lot is successfully removed form your watch list".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(left, StandInServer.store().watchList("101").size());
        }
        // Reopening the item once the list is empty shows the no-data text instead of rows.
        openDrawerItem(main, R.id.nav_watchlist);
        View empty = current(main).findViewById(R.id.tv_no_data_available);
        waitFor(empty::isShown);
        assertEquals("No items are added to your watch list", text(empty, R.id.tv_no_data_available));
    }

    @Test
    public void invoicesOfTheChosenAuctionAndTheirDownload() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_invoice);
        // Auction A98 has two invoices, the first of them INV-A98-0001.
        select(screen, R.id.sp_invoice_search, "A98");
        clickText(screen, "Search");
        View first = rows(screen, 2).getChildAt(0);
        assertEquals("INV-A98-0001", text(first, R.id.tv_invoiceno));
        assertEquals("18479", text(first, R.id.tv_amount));
        // Invoice dates carry no time, unlike bid times.
        assertTrue(text(first, R.id.tv_invoicedate).matches("\\d\\d-\\d\\d-\\d{4}"));

        // Write access is granted first, so the tap goes on to start the download service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        first.findViewById(R.id.btn_invoice_download).performClick();
        // The tap only records the service intent; the test builds DownloadDocumentManager with it
        // and starts it, then waits for the saved toast.
        Intent download = shadowOf(app).getNextStartedService();
        assertEquals(DownloadDocumentManager.class.getName(), download.getComponent().getClassName());
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "INV-A98-0001.pdf");
        Robolectric.buildService(DownloadDocumentManager.class, download).create().startCommand(0, 1);
        waitFor(() -> "INV-A98-0001.pdf is saved in Downloads".equals(ShadowToast.getTextOfLatestToast()));
        // ISO-8859-1 maps each byte to one char, so the PDF header and its text operands can be
        // matched as strings.
        String pdf = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF-1.4"));
        assertTrue(pdf.contains("(Invoice INV-A98-0001") && pdf.contains("(Total payable: Rs. 18479)"));
    }

    @Test
    public void invoiceSearchStartsAtPageOne() throws Exception {
        // Eleven invoices for auction id 3, listed as A100, give two pages of ten rows and one
        // row.
        for (int i = 0; i < 11; i++)
            StandInServer.store().invoices().add(new JSONObject().put("bidderinvoiceid", 50 + i).put("invoiceno", "INV-A100-" + i)
                    .put("bidderid", "101").put("auctionid", 3).put("date", "-1d 10:00:00").put("lots", new JSONArray()));
        View screen = openAccountItem(signIn(), R.id.nav_invoice);
        select(screen, R.id.sp_invoice_search, "A100");
        clickText(screen, "Search");
        rows(screen, 10);
        // Page one holds ten rows and the total label reads "/ 2"; the next page holds the
        // eleventh invoice, INV-A100-10.
        assertEquals("/ 2", text(screen, R.id.tv_totalpage));
        screen.findViewById(R.id.btn_nextPage).performClick();
        assertEquals("INV-A100-10", text(rows(screen, 1).getChildAt(0), R.id.tv_invoiceno));
        // A new search starts over at page one: choosing A98 while on page 2 shows its first
        // invoice and resets the page field to 1.
        select(screen, R.id.sp_invoice_search, "A98");
        clickText(screen, "Search");
        assertEquals("INV-A98-0001", text(rows(screen, 2).getChildAt(0), R.id.tv_invoiceno));
        assertEquals("1", text(screen, R.id.et_pageno));
    }

    @Test
    public void wantListIsSavedWithTheServersMessage() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_wantlist);
        saveWantList(screen, "Travancore gold fanams");
        // After a save the field is cleared, and the bidder's want list at index 0 in the store is
        // the new text.
        assertEquals("", text(screen, R.id.et_wantlist));
        assertEquals("Travancore gold fanams", StandInServer.store().wantLists("101").get(0).getString("wantlist"));
    }

    @Test
    public void aWantListThatIsNotSavedIsToldAndKept() throws Exception {
        View screen = openAccountItem(signIn(), R.id.nav_wantlist);
        // The path is broken after the screen has opened; settle lets the failed reply arrive,
        // then the toast is checked and the typed text must still be in the field.
        StandInServer.breakPath("/api/wantList");
        type(screen, R.id.et_wantlist, "Travancore gold fanams");
        clickText(screen, "Submit");
        settle();
        assertEquals("Could not save, please try again", ShadowToast.getTextOfLatestToast());
        assertEquals("Travancore gold fanams", text(screen, R.id.et_wantlist));
    }

    @Test
    public void previousWantListsNewestFirstNumberedAcrossPages() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_wantlist);
        // Ten saves plus the one want list already in the store make eleven, so page one shows
        // ten, the newest numbered 1.
        for (int i = 1; i <= 10; i++)
            saveWantList(screen, "want " + i);
        openDrawerItem(main, R.id.nav_prevwantlist);
        screen = current(main);
        View newest = rows(screen, 10).getChildAt(0);
        assertEquals("1", text(newest, R.id.tv_prev_wantlist_srno));
        assertEquals("want 10", text(newest, R.id.tv_prev_wantlist_text));
        assertEquals("/ 2", text(screen, R.id.tv_totalpage));
        screen.findViewById(R.id.btn_nextPage).performClick();
        View oldest = rows(screen, 1).getChildAt(0);
        // Numbering runs on across pages, so the only row on page 2 is 11, the earlier list.
        assertEquals("11", text(oldest, R.id.tv_prev_wantlist_srno));
        assertTrue(text(oldest, R.id.tv_prev_wantlist_text).startsWith("Mughal gold mohurs"));
        // Want list dates use one space before the time, where bid times use two.
        assertTrue(text(oldest, R.id.tv_prev_wantlist_date).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void nothingChosenOrTypedIsRefused() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_bidding);
        // spinner only waits for the list; nothing is chosen, so Search is refused with a toast.
        spinner(screen, R.id.sp_auctionlist);
        clickText(screen, "Search");
        assertEquals("Select Auction", ShadowToast.getTextOfLatestToast());
        openDrawerItem(main, R.id.nav_invoice);
        spinner(current(main), R.id.sp_invoice_search);
        clickText(current(main), "Search");
        assertEquals("Select Auction first", ShadowToast.getTextOfLatestToast());
        openDrawerItem(main, R.id.nav_wantlist);
        clickText(current(main), "Submit");
        assertEquals("Enter text in WantList field", ShadowToast.getTextOfLatestToast());
        // The refused submit leaves the store with its one earlier want list.
        assertEquals(1, StandInServer.store().wantLists("101").size());
    }

    @Test
    public void searchWithoutTheAuctionListIsRefused() throws Exception {
        // With the auction list failing the spinners stay unfilled, and Search is refused with the
        // same toasts as when nothing is chosen.
        StandInServer.breakPath("/api/auctions");
        MainActivity main = signIn();
        clickText(openAccountItem(main, R.id.nav_bidding), "Search");
        assertEquals("Select Auction", ShadowToast.getTextOfLatestToast());
        openDrawerItem(main, R.id.nav_invoice);
        clickText(current(main), "Search");
        assertEquals("Select Auction first", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFailedListIsToldAndFetchedAgainOnReturn() throws Exception {
        signIn();
        // A second MainActivity is built so the test holds its controller; tapping the header's
        // user row switches the drawer to the account menu.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ((NavigationView) main.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.ll_nav_user).performClick();
        // Each item first fails to load, then must load after the server answers and the app
        // returns: three credit limits, one previous want list, and spinners that offer A101 and
        // A98.
        rows(failThenReturn(main, R.id.nav_creditlimit, "/api/myCreditLimit"), 3);
        rows(failThenReturn(main, R.id.nav_prevwantlist, "/api/previousWantLists"), 1);
        select(failThenReturn(main, R.id.nav_bidding, "/api/auctions"), R.id.sp_auctionlist, "A101");
        select(failThenReturn(main, R.id.nav_invoice, "/api/auctions"), R.id.sp_invoice_search, "A98");
    }

    @Test
    public void aFailedReloadIsToldAndLeavesNoOldRows() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_creditlimit);
        // Each screen is loaded first, then its reload button, Go or Search, is tapped while the
        // path is broken.
        failedReload(screen, rows(screen, 3), "/api/myCreditLimit", "Go");
        openDrawerItem(main, R.id.nav_watchlist);
        failedReload(current(main), rows(current(main), 2), "/api/watchList", "Go");
        openDrawerItem(main, R.id.nav_prevwantlist);
        failedReload(current(main), rows(current(main), 1), "/api/previousWantLists", "Go");
        openDrawerItem(main, R.id.nav_bidding);
        select(current(main), R.id.sp_auctionlist, "A101");
        clickText(current(main), "Search");
        failedReload(current(main), rows(current(main), 3), "/api/myBidding", "Search");
        openDrawerItem(main, R.id.nav_invoice);
        select(current(main), R.id.sp_invoice_search, "A98");
        clickText(current(main), "Search");
        failedReload(current(main), rows(current(main), 2), "/api/invoices", "Search");
    }

    @Test
    public void leavingBeforeTheReplyComesIsNoCrash() throws Exception {
        MainActivity main = signIn();
        View screen = openAccountItem(main, R.id.nav_wantlist);
        type(screen, R.id.et_wantlist, "Travancore gold fanams");
        // The want list is submitted, list paths are broken, and all six items are opened in turn
        // without waiting, so replies arrive for screens already replaced; the submitted list must
        // still be stored.
        clickText(screen, "Submit");
        for (String path : new String[] {"/api/auctions", "/api/myCreditLimit", "/api/watchList", "/api/previousWantLists"})
            StandInServer.breakPath(path);
        for (int item : new int[] {R.id.nav_bidding, R.id.nav_creditlimit, R.id.nav_watchlist, R.id.nav_invoice, R.id.nav_prevwantlist, R.id.nav_wantlist})
            leaveFor(main, item);
        settle();
        assertEquals("Travancore gold fanams", StandInServer.store().wantLists("101").get(0).getString("wantlist"));

        // In the second round the lists load but searches fail, and each search is left before its
        // failed reply; the credit limit screen must still load its three rows.
        StandInServer.reset();
        StandInServer.breakPath("/api/myBidding");
        StandInServer.breakPath("/api/invoices");
        openDrawerItem(main, R.id.nav_bidding);
        select(current(main), R.id.sp_auctionlist, "A101");
        clickText(current(main), "Search");
        leaveFor(main, R.id.nav_invoice);
        select(current(main), R.id.sp_invoice_search, "A98");
        clickText(current(main), "Search");
        leaveFor(main, R.id.nav_creditlimit);
        rows(current(main), 3);
    }

    @Test
    public void pageNumberOutOfRangeIsRefused() throws Exception {
        View screen = openAccountItem(signIn(), R.id.nav_prevwantlist);
        rows(screen, 1);
        // Only one page exists, so page 2 is refused and the field goes back to 1.
        type(screen, R.id.et_pageno, "2");
        clickText(screen, "Go");
        assertEquals("Invalid Page Number", ShadowToast.getTextOfLatestToast());
        assertEquals("1", text(screen, R.id.et_pageno));
    }

    private static View current(MainActivity main) {
        // The screen now shown is the view of whichever fragment sits in the frame container.
        return main.getSupportFragmentManager().findFragmentById(R.id.frame).getView();
    }

    /** Opens the item while its list's path fails, checks that the user is told, and leaves and returns to the app. */
    private static View failThenReturn(ActivityController<MainActivity> main, int itemId, String path) {
        StandInServer.breakPath(path);
        // Clearing toasts first means the load-failure message can only come from opening this
        // item.
        ShadowToast.reset();
        openDrawerItem(main.get(), itemId);
        assertEquals("Could not load, please try again", ShadowToast.getTextOfLatestToast());
        StandInServer.reset();
        // Pausing, stopping, restarting and resuming acts as leaving the app and coming back; the
        // view returned is whatever fragment is then in the frame.
        main.pause().stop().restart().resume();
        return current(main.get());
    }

    /** Loads the shown rows again by the button while their path fails: no old row stays, and the user is told. */
    private static void failedReload(View screen, RecyclerView list, String path, String button) {
        StandInServer.breakPath(path);
        ShadowToast.reset();
        clickText(screen, button);
        // The child count is read before settle, so the old rows must be gone as soon as the
        // button is tapped, not only after the failed reply.
        assertEquals(0, laidOut(list).getChildCount());
        settle();
        assertEquals("Could not load, please try again", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the drawer item at once, before the replies that the shown screen waits for. */
    private static void leaveFor(MainActivity main, int itemId) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        // Running the pending transactions commits the fragment swap at once, while the old
        // screen's request is still out.
        main.getSupportFragmentManager().executePendingTransactions();
    }

    /** Waits for the spinner's list from the server. */
    private static Spinner spinner(View screen, int spinnerId) {
        Spinner spinner = (Spinner) screen.findViewById(spinnerId);
        // More than one entry is required, so a list holding only its first entry is not taken as
        // loaded.
        waitFor(() -> spinner.getAdapter() != null && spinner.getAdapter().getCount() > 1);
        return spinner;
    }

    /** Chooses the spinner's entry with this text once its list has come. */
    private static void select(View screen, int spinnerId, String entry) {
        choose(screen, spinner(screen, spinnerId).getId(), entry);
    }

    /** Waits until the screen's list holds `count` rows, and lays them out. */
    private static RecyclerView rows(View screen, int count) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recyclerview);
        // The list must also be shown, so a filled adapter behind a hidden list does not end the
        // wait.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.isShown());
        return laidOut(list);
    }

    private static void saveWantList(View screen, String text) {
        ((EditText) screen.findViewById(R.id.et_wantlist)).setText(text);
        ShadowToast.reset();
        clickText(screen, "Submit");
        // Any toast ends the wait, and the assertion then checks for the success text, so a
        // failure message fails the test instead of timing out.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Your want list is saved; we will let you know when matching lots come up.", ShadowToast.getTextOfLatestToast());
    }
}
