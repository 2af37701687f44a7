package com.zennetec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.zennetec.auction.AcceptBidTermsAndConditionActivity;
import com.zennetec.auction.AuctionItemDetailActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.StandInServer;

/** Bidding on a lot, registering for an auction's bidding, and watching a lot. */
public class BiddingTest extends AppTestCase {

    @Test
    public void validBidIsRecordedAndShowsTheNewBids() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 0);
        assertEquals("Rs. 55,000", text(detail, R.id.tv_next_bid));
        bid(detail, "55000");
        // The bid reply arrives asynchronously, so the later field checks only hold once this text
        // appears.
        waitFor(() -> text(detail, R.id.tv_info).startsWith("Congrats"));
        assertEquals("Rs. 55,000", text(detail, R.id.tv_current_bid));
        // The next bid moves from 55,000 to 57,500, so this lot's increment at this level is
        // 2,500.
        assertEquals("Rs. 57,500", text(detail, R.id.tv_next_bid));
        JSONObject last = last(StandInServer.store().bidsOn("201"));
        assertEquals("101", last.getString("bidderid"));
        assertEquals(55000, last.getDouble("amount"), 0);
    }

    @Test
    public void emptyAndTooLowBidsAreRefused() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 0);
        // The store size is read before any click. The comparison after settle proves no request
        // reached the server, not just that a toast appeared.
        int before = StandInServer.store().bids().size();
        bid(detail, "");
        assertEquals("Enter Bid Amount", ShadowToast.getTextOfLatestToast());
        // This is one below the displayed next bid of 55,000, the smallest amount that must be
        // refused.
        bid(detail, "54999");
        assertEquals("Enter bid amount that is greater than or equal to next bid", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(before, StandInServer.store().bids().size());
    }

    @Test
    public void closedLotRefusesTheBidAndTheOpenLotShownTakesIt() throws Exception {
        // The store is changed before the detail screen opens, so the lots load with this change.
        // The later refusal at Lot No. 10 depends on it.
        StandInServer.store().lot("210").put("closes", "-1h");
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 0);
        detail.findViewById(R.id.ib_nextRecord).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 2"));
        // Bidding on Lot No. 2 first shows that the open lot reached by the next button still
        // takes bids.
        bid(detail, "14000");
        waitFor(() -> text(detail, R.id.tv_info).startsWith("Congrats"));

        type(detail, R.id.et_rowindex, "10");
        detail.findViewById(R.id.btn_go).performClick();
        waitFor(() -> text(detail, R.id.tv_lotno).equals("Lot No. 10"));
        int before = StandInServer.store().bids().size();
        bid(detail, "125000");
        assertEquals("Online bidding  is closed", ShadowToast.getTextOfLatestToast());
        settle();
        assertEquals(before, StandInServer.store().bids().size());
    }

    @Test
    public void unregisteredBidderAcceptsTheTermsAndThenBids() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_auction, 0, 0);
        // This strips every non-digit, so "Rs. 55,000" becomes "55000". The bid then equals the
        // shown next bid whatever this auction's amounts are.
        String next = text(detail, R.id.tv_next_bid).replaceAll("\\D", "");
        bid(detail, next);
        waitFor(() -> text(detail, R.id.tv_info).startsWith("Bidding registration pending"));
        // The first bid must have launched the terms screen for a result. Its intent is reused
        // below both to build that screen and to return the result.
        Intent termsIntent = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(AcceptBidTermsAndConditionActivity.class.getName(), termsIntent.getComponent().getClassName());
        AcceptBidTermsAndConditionActivity terms = Robolectric.buildActivity(AcceptBidTermsAndConditionActivity.class, termsIntent).setup().get();
        assertEquals(app.getString(R.string.baseURL) + app.getString(R.string.termsAndConditionURL),
                shadowOf((WebView) terms.findViewById(R.id.webview)).getLastLoadedUrl());

        clickText(terms.getWindow().getDecorView(), "Accept");
        // Accepting without ticking the checkbox is refused with a toast and does not finish the
        // screen.
        assertEquals("Please accept terms and conditions first!!", ShadowToast.getTextOfLatestToast());
        terms.findViewById(R.id.checkbox).performClick();
        clickText(terms.getWindow().getDecorView(), "Accept");
        waitFor(terms::isFinishing);
        // Registration for auction "4" is checked directly in the store, separately from the
        // detail screen's handling.
        assertTrue(StandInServer.store().registeredAuctions("101").contains("4"));

        // A cancelled result is delivered here, and the detail screen still asks for the bid to be
        // repeated rather than bidding on its own.
        shadowOf(detail).receiveResult(termsIntent, Activity.RESULT_CANCELED, null);
        assertEquals("Click Bid Now Button Again!", ShadowToast.getTextOfLatestToast());
        bid(detail, next);
        waitFor(() -> text(detail, R.id.tv_info).startsWith("Congrats"));
        assertEquals("101", last(StandInServer.store().bidsOn("401")).getString("bidderid"));
    }

    @Test
    public void termsWithoutNetworkLeaveNoWaitDialogUp() throws Exception {
        // The network is cut before the terms screen is built, so both its initial load and the
        // Accept request fail.
        offline();
        AcceptBidTermsAndConditionActivity terms = Robolectric.buildActivity(AcceptBidTermsAndConditionActivity.class,
                new Intent(app, AcceptBidTermsAndConditionActivity.class).putExtra("auctionId", "4")).setup().get();
        settle();
        // The check runs after settle, so a wait dialog left open by the failed request would be
        // caught.
        assertFalse(anyProgressShown());
        terms.findViewById(R.id.checkbox).performClick();
        clickText(terms.getWindow().getDecorView(), "Accept");
        settle();
        assertFalse(anyProgressShown());
    }

    @Test
    public void starAddsTheLotToTheWatchList() throws Exception {
        AuctionItemDetailActivity detail = lotDetail(R.id.nav_e_cumfloor, 0, 0);
        ImageView star = (ImageView) detail.findViewById(R.id.iv_watchlist);
        assertEquals(R.drawable.ic_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        star.performClick();
        assertEquals(R.drawable.ic_filled_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        waitFor(() -> "Lot 1 of A101 is added to your watch list".equals(ShadowToast.getTextOfLatestToast()));

        // The refresh reloads the lot, and the star must stay filled. This shows the watch state
        // was stored, not only drawn.
        shadowOf(detail).clickMenuItem(R.id.action_refresh);
        waitFor(() -> !dialogShown());
        assertEquals(R.drawable.ic_filled_star, shadowOf(star.getDrawable()).getCreatedFromResId());
        View watchList = openAccountItem(signIn(), R.id.nav_watchlist);
        RecyclerView list = (RecyclerView) watchList.findViewById(R.id.recyclerview);
        // Three entries are expected. The starred lot is read at index 2, the last row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("1", text(row(list, 2), R.id.tv_lotno));
    }

    /**
     * Filling the field and clicking the button is the same path as a user's bid, so the screen's
     * own validation runs.
     */
    private static void bid(AuctionItemDetailActivity detail, String amount) {
        type(detail, R.id.et_bid_amt, amount);
        detail.findViewById(R.id.btn_bid_now).performClick();
    }


    /**
     * This takes the newest entry. An empty list throws IndexOutOfBoundsException, which fails the
     * test.
     */
    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }
}
