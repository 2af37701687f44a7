/*
 * Drives the auction screens through Robolectric against the local test server, whose store a test
 * can change beforehand, and checks what the screens show and start. Most tests reach a screen
 * through AppTestCase's helpers (sign in, open a drawer list, a catalogue or a lot), then assert
 * on views, started intents, toasts and saved files. waitFor and settle run the main looper while
 * replies arrive, so the assertions follow the replies and not only the clicks. The private
 * helpers at the end take the network away, hold replies back, or record what a WebView posts.
 */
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
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zennetec.auction.AuctionCategoryDetailActivity;
import com.zennetec.auction.AuctionDetailHelpFragment;
import com.zennetec.auction.AuctionItemDetailActivity;
import com.zennetec.auction.AuctionItemListActivity;
import com.zennetec.auction.LiveBiddingActivity;
import com.zennetec.auction.SubLotActivity;
import com.zennetec.auction.ZoomImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Auction lists, catalogues, lots, search, sub-lots and images, against the stand-in server. */
public class AuctionsTest extends AppTestCase {

    /**
     * The e-cum-floor list holds two auctions, and the e-auction and archive lists hold one each.
     * The floor bidding date row is visible in the e-cum-floor row, with a date of two digits, two
     * digits and four digits joined by dashes, and invisible in the e-auction row.
     */
    @Test
    public void auctionListsShowTheAuctionsOfEachKind() throws Exception {
        MainActivity main = signIn();
        RecyclerView list = auctionList(main, R.id.nav_e_cumfloor);
        assertEquals(2, list.getAdapter().getItemCount());
        View a101 = row(list, 0);
        assertEquals("A101", text(a101, R.id.tv_auction_code));
        assertEquals("Mumbai", text(a101, R.id.tv_auction_city));
        assertTrue(text(a101, R.id.tv_auction_onfloorbiddingdate).matches("\\d\\d-\\d\\d-\\d{4}"));
        assertEquals(View.VISIBLE, a101.findViewById(R.id.ll_on_floor_bidding_date).getVisibility());

        list = auctionList(main, R.id.nav_e_auction);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("E21", text(row(list, 0), R.id.tv_auction_code));
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.ll_on_floor_bidding_date).getVisibility());

        list = auctionList(main, R.id.nav_auctionarchive);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("A98", text(row(list, 0), R.id.tv_auction_code));
    }

    @Test
    public void eachAuctionListKeepsItsOwnKind() throws Exception {
        MainActivity main = signIn();
        RecyclerView eauctions = auctionList(main, R.id.nav_e_auction);
        auctionList(signIn(), R.id.nav_auctionarchive);
        row(eauctions, 0).performClick();
        assertEquals("eauctionsearch", shadowOf(main).getNextStartedActivity().getStringExtra("type"));
    }

    @Test
    public void noAuctionsShowTheEmptyText() throws Exception {
        // Clearing the auctions in the server's store makes the archive list's reply empty, which
        // must show the empty-list text instead of rows.
        StandInServer.store().clear("auctions");
        MainActivity main = signIn();
        openDrawerItem(main, R.id.nav_auctionarchive);
        View screen = main.findViewById(R.id.frame);
        // waitFor keeps running the looper until the reply has been handled and the text view is
        // visible.
        waitFor(() -> screen.findViewById(R.id.tv_no_data_available).isShown());
        assertEquals("There are no archive auctions", text(screen, R.id.tv_no_data_available));
    }

    @Test
    public void auctionListDownloadsTheCatalogue() throws Exception {
        // The storage permission is granted first, so the download button starts the service
        // without asking; the saved file must match the served catalogue byte for byte.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        row(auctionList(signIn(), R.id.nav_e_cumfloor), 0).findViewById(R.id.ib_download).performClick();
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());
        File saved = download(shadowOf(app).getNextStartedService(), "A101.pdf");
        // download() runs the started service and waits for both the file and its toast; both
        // files are then read whole to compare them.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/catalogues/A101.pdf")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void catalogueShowsTheAuctionWithItsHelpOverlay() throws Exception {
        // Checks the catalogue of the first e-cum-floor auction, then checks that its help
        // overlay, once dismissed with Continue, does not come back when the same catalogue is
        // opened again after a new sign-in.
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), R.id.nav_e_cumfloor, 0);
        assertEquals("A101", catalogue.getSupportActionBar().getTitle());
        assertEquals("Hotel Marine Plaza, Marine Drive, Mumbai", text(catalogue, R.id.tv_auction_venue));
        assertEquals("15% + GST on the buyer's premium", text(catalogue, R.id.tv_buyers_premium));
        assertTrue(text(catalogue, R.id.tv_date_place_heading).endsWith(", 11:00:00 AM - Mumbai, Maharashtra"));
        TableLayout categories = (TableLayout) catalogue.findViewById(R.id.table_category);
        assertEquals("Republic India", text(categories.getChildAt(categories.getChildCount() - 1), R.id.tv_category_name));
        // The first auction has no live bidding, so the button is gone here;
        // liveAuctionOpensTheLivePage checks the second auction.
        assertEquals(View.GONE, catalogue.findViewById(R.id.btn_live_bidding).getVisibility());

        assertTrue(catalogue.getSupportFragmentManager().findFragmentById(R.id.instruction_frame) instanceof AuctionDetailHelpFragment);
        clickText(catalogue.findViewById(R.id.instruction_frame), "Continue");
        settle();
        // Continue removes the overlay fragment from its frame.
        assertNull(catalogue.getSupportFragmentManager().findFragmentById(R.id.instruction_frame));
        AuctionCategoryDetailActivity again = catalogue(signIn(), R.id.nav_e_cumfloor, 0);
        assertNull(again.getSupportFragmentManager().findFragmentById(R.id.instruction_frame));
    }

    @Test
    public void catalogueLeftAndReopenedBeforeTheReplyLoadsOnce() throws Exception {
        // The catalogue is paused, stopped and resumed before its first reply arrives. Afterwards
        // no progress dialog may stay open, and the category table must hold its five rows a
        // single time.
        MainActivity main = signIn();
        row(auctionList(main, R.id.nav_e_cumfloor), 0).performClick();
        AuctionCategoryDetailActivity catalogue = leftAndReopened(AuctionCategoryDetailActivity.class, shadowOf(main).getNextStartedActivity());
        waitFor(() -> catalogue.getSupportActionBar().getTitle() != null);
        // settle lets any later replies be handled before the checks.
        settle();
        assertFalse(anyProgressShown());
        assertEquals(5, ((TableLayout) catalogue.findViewById(R.id.table_category)).getChildCount());
    }

    @Test
    public void liveAuctionOpensTheLivePage() throws Exception {
        // The second e-cum-floor auction is live, so its catalogue shows the live bidding button.
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), R.id.nav_e_cumfloor, 1);
        View live = catalogue.findViewById(R.id.btn_live_bidding);
        assertEquals(View.VISIBLE, live.getVisibility());
        live.performClick();
        // Only create() runs here, so recordPost can wrap the WebView before start and resume make
        // it post the live page.
        ActivityController<LiveBiddingActivity> page = Robolectric.buildActivity(LiveBiddingActivity.class, shadowOf(catalogue).getNextStartedActivity()).create();
        WebView web = (WebView) page.get().findViewById(R.id.webview);
        Object[] posted = recordPost(web);
        page.start().resume();
        // Nothing was loaded with loadUrl: the page is requested with postUrl, whose recorded URL
        // and form body are used next.
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.baseURL) + app.getString(R.string.livebiddingURL), posted[0]);
        // The recorded body is posted again by hand to read the HTML the server returns for it,
        // which must contain auction A100 and a bidder entry.
        HttpURLConnection connection = (HttpURLConnection) new URL((String) posted[0]).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write((byte[]) posted[1]);
        String html = new String(connection.getInputStream().readAllBytes(), "UTF-8");
        assertTrue(html.contains("A100") && html.contains("Mehta</b> (B101)"));
    }

    @Test
    public void lotListPagesOnScrollAndFollowsTheCategory() throws Exception {
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), R.id.nav_e_cumfloor, 0);
        catalogue.findViewById(R.id.iv_catalogue_image).performClick();
        AuctionItemListActivity all = next(catalogue, AuctionItemListActivity.class, false);
        RecyclerView lots = lotList(all, 10);
        // A 900-pixel tall layout shows only part of the first ten rows, so the large scroll
        // reaches the end and asks for the next page.
        lots.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        lots.layout(0, 0, 1080, 900);
        lots.scrollBy(0, 20000);
        // Four more lots arrive, so the last row, index 13, is lot 14.
        waitFor(() -> lots.getAdapter().getItemCount() == 14);
        assertEquals("Lot No. 14", text(row(lots, 13), R.id.tv_auction_lotno));

        TableLayout categories = (TableLayout) catalogue.findViewById(R.id.table_category);
        // The fourth row from the end of the five-row category table opens the lot list of one
        // category, which holds four lots.
        categories.getChildAt(categories.getChildCount() - 4).performClick();
        Intent ancient = shadowOf(catalogue).getNextStartedActivity();
        // The tap starts another lot list with categoryId 1, and that list is built here from the
        // started intent.
        assertEquals("1", ancient.getStringExtra("categoryId"));
        RecyclerView firstCategory = lotList(Robolectric.buildActivity(AuctionItemListActivity.class, ancient).setup().get(), 4);
        assertEquals("Lot No. 4", text(row(firstCategory, 3), R.id.tv_auction_lotno));
    }

    @Test
    public void lotListStillPagesOnAfterAScrollWithoutNetwork() throws Exception {
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), R.id.nav_e_cumfloor, 0);
        catalogue.findViewById(R.id.iv_catalogue_image).performClick();
        RecyclerView lots = lotList(next(catalogue, AuctionItemListActivity.class, false), 10);
        lots.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(900, View.MeasureSpec.EXACTLY));
        lots.layout(0, 0, 1080, 900);
        // The first scroll to the end happens offline, so its page request cannot be made; a later
        // scroll has to fetch lots 11 to 14.
        offlineWhile(() -> {
            lots.scrollBy(0, 20000);
            settle();
        });
        // Scrolling up and back down reaches the end again, which must trigger the page that the
        // offline scroll missed.
        lots.scrollBy(0, -500);
        lots.scrollBy(0, 20000);
        waitFor(() -> lots.getAdapter().getItemCount() == 14);
        // Row index 10 holding lot 11 shows that the new page follows the first ten lots directly.
        assertEquals("Lot No. 11", text(row(lots, 10), R.id.tv_auction_lotno));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recycledLotRowKeepsItsNewLotsImage() throws Exception {
        // Lot 202 is stored without an image, so its image request ends in the fallback drawable.
        StandInServer.store().lot("202").put("noimage", true);
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), R.id.nav_e_cumfloor, 0);
        catalogue.findViewById(R.id.iv_catalogue_image).performClick();
        RecyclerView lots = lotList(next(catalogue, AuctionItemListActivity.class, false), 10);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = lots.getAdapter();
        // One holder is bound by hand to several positions in turn, as the list does when it
        // recycles a row.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(lots, 0);
        ImageView image = (ImageView) holder.itemView.findViewById(R.id.iv_auction_item);
        adapter.onBindViewHolder(holder, 0);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // A resource id of -1 means the drawable came from a loaded image, not from a drawable
            // resource such as the fallback.
            return shadowOf(image.getDrawable()).getCreatedFromResId() == -1;
        });
        // lot 2 has no image, and its request fails after the row has moved on to lot 1 again
        adapter.onBindViewHolder(holder, 1);
        adapter.onBindViewHolder(holder, 0);
        // The late failure for lot 2 gets two seconds of looper clock and real time; the holder
        // must still show lot 1's loaded image afterwards.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void archiveLotsShowSoldOrUnsold() throws Exception {
        // Archive lots show the hammer price in their remark when sold and an unsold remark
        // otherwise; the detail screen of the unsold lot shows the same status.
        AuctionCategoryDetailActivity catalogue = catalogue(signIn(), R.id.nav_auctionarchive, 0);
        catalogue.findViewById(R.id.iv_catalogue_image).performClick();
        AuctionItemListActivity list = next(catalogue, AuctionItemListActivity.class, false);
        RecyclerView lots = lotList(list, 10);
        assertEquals("Item Sold Rs.45000", text(row(lots, 0), R.id.tv_auction_remark));
        assertEquals("Item Unsold", text(row(lots, 1), R.id.tv_auction_remark));
        row(lots, 1).findViewById(R.id.ll_auctionitem).performClick();
        assertEquals("Item Unsold", text(next(list, AuctionItemDetailActivity.class, false), R.id.tv_sold_status));
    }

    @Test
    public void lotDetailShowsTheLotAndMovesThroughTheWholeResult() throws Exception {
        // Opens the fifth of the 14 lots of the first e-cum-floor catalogue.
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 4);
        assertEquals("Lot No. 5", text(detail, R.id.tv_lotno));
        assertEquals("Rs. 90,000 - 120,000", text(detail, R.id.tv_estimated_price));
        assertEquals("Rs. 80,000", text(detail, R.id.tv_current_bid));
        assertEquals("Rs. 82,500", text(detail, R.id.tv_next_bid));
        assertEquals("/14", text(detail, R.id.tv_total_records));

        // The arrows step through the whole result one lot at a time: forward to lot 6, which has
        // sub-lots, and back again.
        detail.findViewById(R.id.ib_nextRecord).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 6"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tv_view_sublot).getVisibility());
        detail.findViewById(R.id.ib_previousRecord).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 5"));

        // Jumping to record 11 loads that lot's image; lot 12 then shows the fallback drawable
        // instead.
        goToRow(detail, "11");
        ImageView image = (ImageView) detail.findViewById(R.id.iv_item_image);
        // Picasso hands over loaded images after a delay: let the clock run
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return text(detail, R.id.tv_lotno).equals("Lot No. 11") && image.isShown() && image.getDrawable() != null;
        });
        assertEquals(-1, shadowOf(image.getDrawable()).getCreatedFromResId());
        detail.findViewById(R.id.ib_nextRecord).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 12"));
        assertEquals(R.drawable.no_image, shadowOf(image.getDrawable()).getCreatedFromResId()); // lot 12 has no image
        // Records run from 1 to 14 here. 15 is refused with a toast and the field shows the
        // current record, 12, again; 0 is refused as well.
        goToRow(detail, "15");
        assertEquals("Enter valid record no", ShadowToast.getTextOfLatestToast());
        assertEquals("12", text(detail, R.id.et_rowindex));
        goToRow(detail, "0");
        assertEquals("Enter valid record no", ShadowToast.getTextOfLatestToast());

        // The description starts ellipsized; a tap shows it in full and hides the read-more link.
        TextView description = (TextView) detail.findViewById(R.id.tv_item_detail);
        assertTrue(description.getEllipsize() != null);
        description.performClick();
        assertNull(description.getEllipsize());
        assertEquals(View.INVISIBLE, detail.findViewById(R.id.tv_read_more).getVisibility());
    }

    @Test
    public void lotLeftAndReopenedBeforeTheReplyLeavesNoWaitDialog() throws Exception {
        // Built by hand with the extras the lot screen reads, so the screen can be left and
        // reopened before its first reply without going through the lists.
        Intent watched = new Intent(app, AuctionItemDetailActivity.class).putExtra("auctionId", "2")
                .putExtra("categoryId", "0").putExtra("type", "currentitemsearch").putExtra("txtLotNo", "1");
        AuctionItemDetailActivity detail = leftAndReopened(AuctionItemDetailActivity.class, watched);
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 1"));
        settle();
        // anyProgressShown looks at every dialog shown, so a wait dialog left open by the first
        // start fails this check even if a later dialog was closed.
        assertFalse(anyProgressShown());
    }

    @Test
    public void refreshReloadsTheLot() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 2);
        // Before the new bid, this lot shows its opening price.
        assertEquals("Rs. 2,500", text(detail, R.id.tv_opening_price));
        // A 3,000 bid added to the store for lot 203 must appear after the refresh menu item, with
        // the current bid row replacing the opening price row.
        StandInServer.store().bids().add(new JSONObject().put("lotid", 203).put("bidderid", "103")
                .put("amount", 3000).put("time", System.currentTimeMillis()));
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        waitFor(() -> text(detail, R.id.tv_current_bid).equals("Rs. 3,000"));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.tr_current_bid).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.tr_opening_price).getVisibility());
    }

    @Test
    public void statusTextsFollowTheLotAndAuction() throws Exception {
        // The first archive lot is sold, shows its hammer price and has no bid button; lot 4 shows
        // " : Inquire" in the hammer price field.
        AuctionItemDetailActivity archive = lotDetail(R.id.nav_auctionarchive, 0, 0);
        assertEquals("Item Sold", text(archive, R.id.tv_sold_status));
        assertEquals("Rs. 45,000", text(archive, R.id.tv_hammer_price));
        assertEquals(View.GONE, archive.findViewById(R.id.btn_bid_now).getVisibility());
        goToRow(archive, "4");
        waitFor(() -> text(archive, R.id.tv_lotno).equals("Lot No. 4"));
        assertEquals(" : Inquire", text(archive, R.id.tv_hammer_price));

        // In the live e-cum-floor auction online bidding has closed. In the e-auction the second
        // lot is closed while the first still takes bids.
        AuctionItemDetailActivity live = lotDetail(R.id.nav_e_cumfloor, 1, 0);
        assertEquals("Online bidding is closed, floor bidding has started", text(live, R.id.tv_info));
        assertEquals(View.GONE, live.findViewById(R.id.btn_bid_now).getVisibility());

        AuctionItemDetailActivity eauction = lotDetail(R.id.nav_e_auction, 0, 1);
        assertEquals("Online Bidding is close for this lot.", text(eauction, R.id.tv_info));
        assertEquals(View.GONE, eauction.findViewById(R.id.btn_bid_now).getVisibility());
        eauction.findViewById(R.id.ib_previousRecord).performClick();
        waitFor(() -> text(eauction, R.id.tv_lotno).equals("Lot No. 1"));
        assertEquals(View.VISIBLE, eauction.findViewById(R.id.btn_bid_now).getVisibility());
    }

    @Test
    public void eAuctionLotClosingAfterTheAuctionStopTakesBidsUntilTheAuctionEnds() throws Exception {
        // Lot 401's closing time is moved past the auction's stop time. The lot still takes bids
        // until the auction itself is set to status 7 and the screen is refreshed.
        StandInServer.store().lot("401").put("closes", "+2d 23:30:00"); // the auction stops at 23:00
        AuctionItemDetailActivity eauction = lotDetail(R.id.nav_e_auction, 0, 0);
        assertEquals(View.VISIBLE, eauction.findViewById(R.id.btn_bid_now).getVisibility());
        assertTrue(text(eauction, R.id.tv_info).startsWith("For bidding the following lot"));

        StandInServer.store().auction("4").put("status", 7);
        shadowOf(eauction).clickMenuItem(R.id.action_refresh);
        waitFor(() -> text(eauction, R.id.tv_info).equals("This auction has been completed"));
        assertEquals(View.GONE, eauction.findViewById(R.id.btn_bid_now).getVisibility());
    }

    @Test
    public void withdrawnLotShowsTheWithdrawnImageWithoutPrices() throws Exception {
        // The ninth lot is withdrawn: prices, bid button and watch-list icon are gone, and the
        // withdrawn image the server serves must match the file under stubs.
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 8);
        assertEquals("Lot No. 9", text(detail, R.id.tv_lotno));
        assertEquals(View.GONE, detail.findViewById(R.id.table_price).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.btn_bid_now).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_watchlist).getVisibility());
        byte[] withdrawn = fetch(app.getString(R.string.baseURL) + app.getString(R.string.withdrawnImageURL));
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/images/withdrawn.png")), withdrawn);
    }

    @Test
    public void searchNarrowsAndOrdersTheLots() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 0);
        // Choosing an auction reloads the category spinner: three entries for A100, five for A101,
        // whose material spinner then also holds five.
        AlertDialog search = openSearch(detail);
        View form = search.findViewById(R.id.sp_auction).getRootView();
        choose(form, R.id.sp_auction, "A100");
        // waitFor is needed because each choice sends its own request.
        waitFor(() -> ((Spinner) form.findViewById(R.id.sp_category)).getCount() == 3);
        assertEquals("British India", ((Spinner) form.findViewById(R.id.sp_category)).getItemAtPosition(2));
        choose(form, R.id.sp_auction, "A101");
        waitFor(() -> ((Spinner) form.findViewById(R.id.sp_category)).getCount() == 5);
        waitFor(() -> ((Spinner) form.findViewById(R.id.sp_material)).getCount() == 5);

        choose(form, R.id.sp_category, "Mughal Empire");
        choose(form, R.id.sp_material, "Silver");
        choose(form, R.id.sp_price_range, "High To Low");
        // Category, material and High To Low give two lots, shown from lot 6 to lot 7.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(detail, R.id.tv_total_records).equals("/2"));
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 6"));
        detail.findViewById(R.id.ib_nextRecord).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 7"));

        search = openSearch(detail);
        View again = search.findViewById(R.id.sp_auction).getRootView();
        // The reopened form restores the earlier material, at position 2, before its fields are
        // changed.
        waitFor(() -> ((Spinner) again.findViewById(R.id.sp_material)).getSelectedItemPosition() == 2);
        type(again, R.id.et_keyword, "rupee");
        type(again, R.id.et_lot_range_from, "7");
        type(again, R.id.et_lot_range_to, "14");
        choose(again, R.id.sp_category, "--Select Category--");
        choose(again, R.id.sp_material, "--Select Material--");
        choose(again, R.id.sp_price_range, "Low To High");
        // Keyword, lot range 7 to 14 and Low To High, with category and material cleared, give
        // five lots, shown from lot 13 and then lot 9.
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(detail, R.id.tv_total_records).equals("/5"));
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 13"));
        detail.findViewById(R.id.ib_nextRecord).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 9"));
    }

    @Test
    public void searchWithoutTheAuctionListLooksInEveryAuction() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 0);
        // With the auction list request failing, a keyword-only search must still return three
        // lots, the first being lot 5.
        StandInServer.breakPath("/api/auctions");
        shadowOf(detail).clickMenuItem(R.id.action_search);
        settle();
        AlertDialog search = (AlertDialog) ((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("SEARCH")).getDialog();
        type(search.findViewById(R.id.sp_auction).getRootView(), R.id.et_keyword, "mohur");
        search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(detail, R.id.tv_total_records).equals("/3") && text(detail, R.id.tv_lotno).equals("Lot No. 5"));
    }

    @Test
    public void subLotsPageAsThePagerNearsTheEnd() throws Exception {
        // The sixth lot has sub-lots, and the pager first holds ten of them.
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 5);
        detail.findViewById(R.id.tv_view_sublot).performClick();
        SubLotActivity sublots = next(detail, SubLotActivity.class, false);
        ViewPager pager = (ViewPager) sublots.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 10);
        assertEquals("Lot No. 6", sublots.getSupportActionBar().getTitle());
        // Stepping through pages 1 to 7, settling after each, brings the pager near the end, so
        // the next two sub-lots are fetched; the last, at index 11, is lot 6.12.
        for (int i = 1; i <= 7; i++) {
            pager.setCurrentItem(i, false);
            settle();
        }
        waitFor(() -> pager.getAdapter().getCount() == 12);
        pager.setCurrentItem(11, false);
        assertEquals("Lot No. 6.12", text(currentPage(pager), R.id.tv_lotno));
    }

    @Test
    public void subLotsStillPageOnAfterPrefetchesWithoutNetworkAndFailed() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 5);
        detail.findViewById(R.id.tv_view_sublot).performClick();
        ViewPager pager = (ViewPager) next(detail, SubLotActivity.class, false).findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 10);
        // Prefetches asked for while offline cannot be made. Then, with the sub-lot request
        // broken, the same pages are visited again, so a request is made and fails.
        offlineWhile(() -> {
            for (int i = 1; i <= 5; i++) {
                pager.setCurrentItem(i, false);
                settle();
            }
        });
        // going back and forth builds the page that asks for the next ones again
        StandInServer.breakPath(app.getString(R.string.sublotDetailsURL));
        pager.setCurrentItem(4, false);
        settle();
        pager.setCurrentItem(5, false);
        settle();
        // Once the server answers normally again, another return to page 5 must still fetch the
        // next sub-lots.
        StandInServer.reset();
        pager.setCurrentItem(4, false);
        settle();
        pager.setCurrentItem(5, false);
        waitFor(() -> pager.getAdapter().getCount() == 12);
    }

    @Test
    public void subLotsLeftAndReopenedBeforeTheReplyLeaveNoWaitDialog() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 5);
        detail.findViewById(R.id.tv_view_sublot).performClick();
        List<Runnable> requests = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(requests::add); // the replies wait until the user is back
        ActivityController<SubLotActivity> sublots = Robolectric.buildActivity(SubLotActivity.class, shadowOf(detail).getNextStartedActivity()).setup();
        // The screen goes through pause, stop, start and resume while its requests are held; they
        // run on the real thread pool only afterwards.
        sublots.pause().stop().start().resume();
        ShadowPausedAsyncTask.overrideExecutor(null);
        requests.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        ViewPager pager = (ViewPager) sublots.get().findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 10);
        settle();
        // No wait dialog from either start may stay open once the ten sub-lots are shown.
        assertFalse(anyProgressShown());
    }

    @Test
    public void lotImageZoomsAndDownloads() throws Exception {
        // With the permission granted up front the download starts at once; the file is named from
        // the auction code and lot number and holds the large image.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 4);
        detail.findViewById(R.id.iv_item_image).performClick();
        ZoomImageActivity zoom = next(detail, ZoomImageActivity.class, false);
        assertEquals("Lot No. 5", zoom.getSupportActionBar().getTitle());
        // The zoom screen is given the large image's URL on the server.
        assertEquals(app.getString(R.string.baseURL) + "/files/images/lot_large.png", zoom.getIntent().getStringExtra("imageurl"));

        detail.findViewById(R.id.tv_download_itemimage).performClick();
        assertEquals("Downloading File...", ShadowToast.getTextOfLatestToast());
        File saved = download(shadowOf(app).getNextStartedService(), "A101_5.jpg");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/images/lot_large.png")), Files.readAllBytes(saved.toPath()));
    }

    @Test
    public void subLotImageZoomsAndDownloadsOnceAllowed() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 5);
        detail.findViewById(R.id.tv_view_sublot).performClick();
        SubLotActivity sublots = next(detail, SubLotActivity.class, false);
        ViewPager pager = (ViewPager) sublots.findViewById(R.id.viewpager);
        waitFor(() -> pager.getAdapter().getCount() == 10);
        View page = currentPage(pager);
        page.findViewById(R.id.iv_item_image).performClick();
        ZoomImageActivity zoom = next(sublots, ZoomImageActivity.class, false);
        assertEquals("Lot No. 6.1", zoom.getSupportActionBar().getTitle());

        // Without the permission, a tap on download asks for it first.
        page.findViewById(R.id.tv_download_itemimage).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(sublots).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is handed to the activity directly, with the request code it used, as the
        // system does when the user allows it; that must start the download of sub-lot 6.1's
        // image.
        sublots.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        File saved = download(shadowOf(app).getNextStartedService(), "A101_6.1.jpg");
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/files/images/lot_large.png")), Files.readAllBytes(saved.toPath()));
    }

    // ---------------------------------------------------------------- helpers

    private static RecyclerView lotList(AuctionItemListActivity activity, int rows) {
        RecyclerView lots = (RecyclerView) activity.findViewById(R.id.recyclerview);
        // Waits for exactly this many rows, so a page that loads twice or not at all makes the
        // wait time out.
        waitFor(() -> lots.getAdapter().getItemCount() == rows);
        return lots;
    }

    /** Runs the steps with the device's network taken away, then gives it back. */
    private void offlineWhile(Runnable steps) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be put back after the steps.
        NetworkInfo network = manager.getActiveNetworkInfo();
        offline();
        steps.run();
        shadowOf(manager).setActiveNetworkInfo(network);
    }

    private static void goToRow(AuctionItemDetailActivity detail, String row) {
        // Types a 1-based record number and presses Go, as a user does to jump to a record.
        type(detail, R.id.et_rowindex, row);
        detail.findViewById(R.id.btn_go).performClick();
    }

    /** Opens the screen, then leaves and reopens it before the server answers its first request. */
    private static <T extends Activity> T leftAndReopened(Class<T> cls, Intent intent) {
        synchronized (StandInServer.store()) { // the server answers once this block ends
            // setup() makes the first request, and the lock on the store holds it back until the
            // screen has been resumed again.
            return Robolectric.buildActivity(cls, intent).setup().pause().stop().start().resume().get();
        }
    }


    /** Has the WebView's provider keep what postUrl hands it: the URL, then the body. */
    private static Object[] recordPost(WebView web) throws ClassNotFoundException {
        // Reads the WebView's hidden provider field by reflection and puts a dynamic proxy in its
        // place.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Class<?> type = Class.forName("android.webkit.WebViewProvider");
        Object[] posted = new Object[2];
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // Every call is passed on to the real provider; postUrl's two arguments are first
            // copied into the array returned to the caller.
            if (method.getName().equals("postUrl"))
                System.arraycopy(args, 0, posted, 0, 2);
            return method.invoke(provider, args);
        }));
        return posted;
    }

    private static AlertDialog openSearch(AuctionItemDetailActivity detail) {
        shadowOf(detail).clickMenuItem(R.id.action_search);
        settle();
        DialogFragment search = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("SEARCH");
        AlertDialog dialog = (AlertDialog) search.getDialog();
        // The form is ready once the material spinner has an adapter and no progress dialog is up.
        waitFor(() -> ((Spinner) dialog.findViewById(R.id.sp_material)).getAdapter() != null && !dialogShown());
        return dialog;
    }

    /** The view of the sub-lot page the pager shows. */
    private static View currentPage(ViewPager pager) {
        // settle lets the pager build its pages first; the adapter's instantiateItem for the
        // current position then yields the fragment whose view is read.
        settle();
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

}
