// Part of the stand-in for the app's server, that can't be had.
// This file: what is computed about auctions and lots: their dates, the current and next bid
// (by the bid increment slabs), who leads, whether bidding is open, and a lot as the app reads it.
package standin;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

final class Lots {

    private Lots() {
    }

    /** A whole amount without decimals ("52500"), else as Java prints it. */
    static String money(double amount) {
        return amount == Math.rint(amount) ? String.valueOf((long) amount) : String.valueOf(amount);
    }

    static Date onlineStart(Store store, JSONObject auction) {
        return store.when(auction, "onlinebiddingstart");
    }

    static Date onlineStop(Store store, JSONObject auction) {
        return store.when(auction, "onlinebiddingstop");
    }

    /** The floor date; an e-auction has none, and its online stop stands for it. */
    static Date floor(Store store, JSONObject auction) {
        Date floor = store.when(auction, "floorbidding");
        return floor != null ? floor : onlineStop(store, auction);
    }

    /** When online bidding on the lot closes: its own time, else the auction's online stop. */
    static Date closes(Store store, JSONObject lot) {
        Date closes = store.when(lot, "closes");
        return closes != null ? closes : onlineStop(store, store.auction(Json.s(lot, "auctionid")));
    }

    static String catalogueImagePath(Store store, JSONObject auction) {
        return Json.s(auction, "catalougeimage").isEmpty() ? "" : store.path("images");
    }

    static String cataloguePdfPath(Store store, JSONObject auction) {
        return Json.s(auction, "catalougepdf").isEmpty() ? "" : store.path("catalogues");
    }

    /** The highest bid (the earliest of equal ones), or null when there is none. */
    static JSONObject leader(Store store, JSONObject lot) {
        JSONObject leader = null;
        for (JSONObject bid : store.bidsOn(Json.s(lot, "id")))
            if (leader == null || bid.optDouble("amount") > leader.optDouble("amount"))
                leader = bid;
        return leader;
    }

    /** The increment of the slab that holds the amount. */
    static double increment(Store store, double amount) {
        List<JSONObject> slabs = store.list("slabs");
        for (JSONObject slab : slabs)
            if (slab.optDouble("fromamount") <= amount && amount <= slab.optDouble("toamount"))
                return slab.optDouble("incrementby");
        return slabs.isEmpty() ? 1 : slabs.get(slabs.size() - 1).optDouble("incrementby");
    }

    /** The opening bid when there is no bid yet, else the current bid + its slab's increment. */
    static double nextBid(Store store, JSONObject lot) {
        JSONObject leader = leader(store, lot);
        if (leader == null)
            return lot.optDouble("openingbid");
        double current = leader.optDouble("amount");
        return current + increment(store, current);
    }

    /** Bids can be placed: auction status 2 (open), not withdrawn, before the lot closes. */
    static boolean biddingOpen(Store store, JSONObject lot) {
        JSONObject auction = store.auction(Json.s(lot, "auctionid"));
        Date start = onlineStart(store, auction);
        Date now = store.now();
        return auction.optInt("status") == 2 && !lot.optBoolean("withdrawn")
                && (start == null || !now.before(start)) && now.before(closes(store, lot));
    }

    /** The price used to order lots: the current bid, else the opening bid. */
    static double price(Store store, JSONObject lot) {
        JSONObject leader = leader(store, lot);
        return leader == null ? lot.optDouble("openingbid") : leader.optDouble("amount");
    }

    /** "0.0" not sold (or not yet), "-1" sold at a price on inquiry, else the hammer price. */
    static String hammer(JSONObject lot) {
        String hammer = Json.s(lot, "hammerprice");
        return hammer.isEmpty() ? "0.0" : hammer;
    }

    static boolean watched(Store store, String bidderId, JSONObject lot) {
        for (JSONObject entry : store.watchList(bidderId))
            if (Json.s(entry, "lotid").equals(Json.s(lot, "id")))
                return true;
        return false;
    }

    /**
     * A lot with the keys getAuctionItemDetailURL's items and biddingURL's itemdata carry (no
     * rowindex). Prices: openingprice is the estimate "low-high", minprice the opening bid.
     */
    static JSONObject item(Store store, JSONObject lot, String bidderId) {
        JSONObject auction = store.auction(Json.s(lot, "auctionid"));
        JSONObject leader = leader(store, lot);
        Date stop = onlineStop(store, auction);
        Date floor = floor(store, auction);
        Date closes = closes(store, lot);
        boolean noImage = lot.optBoolean("noimage");
        return Json.obj(
                "auctionwiseitemid", Json.s(lot, "id"),
                "itemname", Json.s(lot, "itemname"),
                "auctionid", Json.s(auction, "auctionid"),
                "auctioncode", Json.s(auction, "auctioncode"),
                "catname", store.categoryName(lot),
                "iswithdraw", lot.optBoolean("withdrawn"),
                "situation", Json.s(lot, "situation"),
                "lotno", Json.s(lot, "lotno"),
                "normalimage", noImage ? "" : store.path("lotimage"),
                "itemmaterial", store.materialName(lot),
                "openingprice", Json.s(lot, "estimate"),
                "nextbidamount", money(nextBid(store, lot)),
                "currentbidamount", leader == null ? "" : money(leader.optDouble("amount")),
                "minprice", money(lot.optDouble("openingbid")),
                "hammerprice", hammer(lot),
                "onlinebiddingstopdate", Store.day(stop),
                "onlinebiddingstoptime", Store.time(stop),
                "onfloorbiddingdate", Store.day(floor),
                "onfloorbiddingtime", Store.time(floor),
                "status", auction.optInt("status"),
                "lotbiddingdate", Store.day(closes),
                "lotbidingend", Store.time(closes),
                "footnote", Json.s(lot, "footnote"),
                "iswatchlist", watched(store, bidderId, lot) ? 1 : 0,
                "issublotavailable", lot.optJSONArray("sublots") != null && lot.optJSONArray("sublots").length() > 0,
                "largeimage", noImage ? "" : store.path("lotlargeimage"),
                "isleading", leader != null && Json.s(leader, "bidderid").equals(bidderId));
    }
}
