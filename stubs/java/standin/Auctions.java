// Part of the stand-in for the app's server, that can't be had.
// This file: auction lists by type, catalogue detail, categories and materials, lots with
// search and paging, sub-lots, and the live bidding page.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

final class Auctions {

    private Auctions() {
    }

    private static Store store() {
        return StandInServer.store();
    }

    /** Whether an auction is of a list type the app asks for. */
    static boolean ofType(JSONObject auction, String type) {
        int status = auction.optInt("status");
        boolean eauction = auction.optBoolean("iseauction");
        switch (type) {
            case "currentitemsearch":
                return !eauction && (status == 2 || status == 4);
            case "eauctionsearch":
                return eauction && (status == 2 || status == 3);
            case "archivesearch":
                return status == 5 || status == 7;
            case "pricerealisation":
                return !soldLots(auction).isEmpty();
            default: // "all"
                return true;
        }
    }

    /** The lots of an auction with a hammer price ("-1" = sold, price on inquiry). */
    static List<JSONObject> soldLots(JSONObject auction) {
        List<JSONObject> sold = new ArrayList<>();
        for (JSONObject lot : store().lotsOf(Json.s(auction, "auctionid")))
            if (!lot.optBoolean("withdrawn") && !Lots.hammer(lot).equals("0.0"))
                sold.add(lot);
        return sold;
    }

    // ---------------------------------------------------------------- auction lists

    /** getAuctionsURL: the placeholder entry first, then the auctions of the type. */
    static Reply auctions(Request r) {
        String type = r.get("type");
        JSONArray list = new JSONArray();
        list.put(Json.obj("auctionid", 0, "auctioncode", "--Select Auction--", "city", "", "onfloorbidding", "",
                "pricerealizationdocpath", "", "catalougepdfpath", ""));
        for (JSONObject auction : store().auctions()) {
            if (!ofType(auction, type))
                continue;
            boolean eauction = auction.optBoolean("iseauction");
            String pdf = Json.s(auction, "catalougepdf");
            list.put(Json.obj(
                    "auctionid", auction.optInt("auctionid"),
                    "auctioncode", Json.s(auction, "auctioncode"),
                    "city", Json.s(auction, "city"),
                    "onfloorbidding", eauction ? "" : Store.day(Lots.floor(store(), auction)),
                    "pricerealizationdocpath", "",
                    "catalougepdfpath", pdf.isEmpty() ? "" : Lots.cataloguePdfPath(store(), auction) + pdf,
                    "status", auction.optInt("status"),
                    "iseauction", eauction));
        }
        return Reply.json(Json.obj("auctiondetails", list));
    }

    /** getAuctionCategoryDetailURL: the catalogue's details and its categories with lot ranges. */
    static Reply catalogue(Request r) {
        JSONObject auction = store().auction(r.first("auctionId", "auctionid"));
        JSONArray details = new JSONArray();
        JSONArray categories = new JSONArray();
        if (auction != null) {
            Date stop = Lots.onlineStop(store(), auction);
            Date floor = Lots.floor(store(), auction);
            details.put(Json.obj(
                    "auctionid", auction.optInt("auctionid"),
                    "auctioncode", Json.s(auction, "auctioncode"),
                    "venue", Json.s(auction, "venue"),
                    "viewtext", Json.s(auction, "viewtext"),
                    "coinfair", Json.s(auction, "coinfair"),
                    "buyerspremimum", Json.s(auction, "buyerspremium"),
                    "onlinebiddingstopdate", Store.day(stop),
                    "onlinebiddingstoptime", Store.time(stop),
                    "onfloorbiddingdate", Store.day(floor),
                    "onfloorbiddingtime", Store.time(floor),
                    "city", Json.s(auction, "city"),
                    "state", Json.s(auction, "state"),
                    "catalougeimage", Json.s(auction, "catalougeimage"),
                    "catalougeimagepath", Lots.catalogueImagePath(store(), auction),
                    "pricerealizationdoc", "",
                    "pricerealizationdocpath", "",
                    "catalougepdfpath", Lots.cataloguePdfPath(store(), auction),
                    "catalougepdf", Json.s(auction, "catalougepdf"),
                    "status", auction.optInt("status")));
            for (JSONObject category : store().list("categories")) {
                int start = Integer.MAX_VALUE, end = Integer.MIN_VALUE;
                for (JSONObject lot : store().lotsOf(Json.s(auction, "auctionid")))
                    if (Json.s(lot, "categoryid").equals(Json.s(category, "id"))) {
                        start = Math.min(start, lot.optInt("lotno"));
                        end = Math.max(end, lot.optInt("lotno"));
                    }
                if (start <= end)
                    categories.put(Json.obj("categoryid", Json.s(category, "id"), "catname", Json.s(category, "name"),
                            "startlot", String.valueOf(start), "endlot", String.valueOf(end)));
            }
        }
        return Reply.json(Json.obj("auctioncateloguedetails", details, "auctioncateloguecategory", categories));
    }

    static Reply categories(Request r) {
        return Reply.json(Json.obj("categorydetails", usedIn(r.get("auctionId"), "categories", "categoryid", "--Select Category--")));
    }

    static Reply materials(Request r) {
        return Reply.json(Json.obj("materialdetails", usedIn(r.get("auctionId"), "materials", "materialid", "--Select Material--")));
    }

    /** The placeholder, then the entries of the list (only those the auction's lots use, if one is named). */
    private static JSONArray usedIn(String auctionId, String listKey, String lotKey, String placeholder) {
        auctionId = auctionId.trim();
        boolean all = auctionId.isEmpty() || auctionId.equals("0");
        JSONArray array = new JSONArray();
        array.put(Json.obj("id", 0, "name", placeholder));
        for (JSONObject entry : store().list(listKey)) {
            boolean used = all;
            for (JSONObject lot : store().lotsOf(auctionId))
                used |= Json.s(lot, lotKey).equals(Json.s(entry, "id"));
            if (used)
                array.put(Json.obj("id", entry.optInt("id"), "name", Json.s(entry, "name")));
        }
        return array;
    }

    // ---------------------------------------------------------------- lots

    /**
     * getAuctionItemDetailURL: the lots of ddlAuctionNo (or of every auction of the type when it
     * is 0), narrowed by ddlCategory, ddlMaterial, txtKeyword and txtLotNo..txtEndLotNo, ordered
     * by ddlPriceRange (desc/asc by current or opening bid) or by lot, then paged.
     */
    static Reply items(Request r) {
        final Store store = store();
        String type = r.get("type");
        String auctionId = chosen(r.get("ddlAuctionNo"));
        String categoryId = chosen(r.get("ddlCategory"));
        String materialId = chosen(r.get("ddlMaterial"));
        int from = Math.max(0, r.intParam("txtLotNo", 0));
        int to = Math.max(0, r.intParam("txtEndLotNo", 0));
        String[] words = r.get("txtKeyword").trim().toLowerCase(Locale.ROOT).split("\\s+");

        List<JSONObject> lots = new ArrayList<>();
        for (JSONObject lot : store.lots()) {
            JSONObject auction = store.auction(Json.s(lot, "auctionid"));
            if (auctionId == null ? !ofType(auction, type) : !Json.s(lot, "auctionid").equals(auctionId))
                continue;
            if (categoryId != null && !Json.s(lot, "categoryid").equals(categoryId))
                continue;
            if (materialId != null && !Json.s(lot, "materialid").equals(materialId))
                continue;
            int lotNo = lot.optInt("lotno");
            if (from > 0 && lotNo < from || to > 0 && lotNo > to)
                continue;
            String text = (Json.s(lot, "itemname") + " " + Json.s(lot, "footnote")).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words)
                all &= text.contains(word);
            if (all)
                lots.add(lot);
        }
        Comparator<JSONObject> byLot = Comparator.comparingInt((JSONObject lot) -> lot.optInt("auctionid"))
                .thenComparingInt(lot -> lot.optInt("lotno"));
        String order = r.get("ddlPriceRange");
        if (order.equals("asc"))
            lots.sort(Comparator.comparingDouble((JSONObject lot) -> Lots.price(store, lot)).thenComparing(byLot));
        else if (order.equals("desc"))
            lots.sort(Comparator.comparingDouble((JSONObject lot) -> -Lots.price(store, lot)).thenComparing(byLot));
        else
            lots.sort(byLot);

        Page page = Page.of(r, lots.size());
        String bidderId = r.first("bidderId", "BidderId");
        JSONArray items = new JSONArray();
        List<JSONObject> shown = page.slice(lots);
        for (int i = 0; i < shown.size(); i++)
            items.put(Json.put(Lots.item(store, shown.get(i), bidderId), "rowindex", page.rowIndex(i)));
        JSONObject reply = page.reply("itemdetails", items);
        Json.put(reply, "count", lots.size());
        Json.put(reply, "currentdatetime", Store.dayTime(store.now()));
        return Reply.json(reply);
    }

    /** An id chosen in a spinner, or null for "all" ("", "0", or "null" when unmapped). */
    private static String chosen(String id) {
        id = id.trim();
        return id.isEmpty() || id.equals("0") || id.equals("null") ? null : id;
    }

    /** sublotDetailsURL: the sub-lots of the lot auctionitemid, paged, rowindex 1-based. */
    static Reply sublots(Request r) {
        JSONObject lot = store().lot(r.get("auctionitemid"));
        List<JSONObject> sublots = new ArrayList<>();
        if (lot != null) {
            JSONObject auction = store().auction(Json.s(lot, "auctionid"));
            String code = r.get("auctioncode").trim();
            if (code.isEmpty() || code.equals(Json.s(auction, "auctioncode")))
                sublots = Json.list(lot.optJSONArray("sublots"));
        }
        Page page = Page.of(r, sublots.size());
        JSONArray items = new JSONArray();
        List<JSONObject> shown = page.slice(sublots);
        for (int i = 0; i < shown.size(); i++)
            items.put(Json.obj(
                    "rowindex", page.rowIndex(i),
                    "sublotno", Json.s(shown.get(i), "sublotno"),
                    "description", Json.s(shown.get(i), "description"),
                    "normalimage", store().path("lotimage"),
                    "largeimage", store().path("lotlargeimage")));
        JSONObject reply = page.reply("itemdetails", items);
        Json.put(reply, "count", sublots.size());
        return Reply.json(reply);
    }

    // ---------------------------------------------------------------- live page

    /** livebiddingURL: the live page of an auction for the signed-in bidder. */
    static Reply livePage(Request r) {
        JSONObject auction = store().auction(r.get("auctionId"));
        JSONObject user = store().signIn(r.first("txtUsername", "txtUserName"), r.get("txtPassword"), r.first("BidderId", "bidderId"));
        if (auction == null)
            return Reply.html("Live bidding", "<p>There is no such auction.</p>");
        String code = Json.s(auction, "auctioncode");
        if (user == null)
            return Reply.html("Live bidding " + code, "<p>Sign-in failed: sign in again in the app to bid live.</p>");
        Date floor = Lots.floor(store(), auction);
        boolean started = !store().now().before(floor);
        String bidderId = Json.s(user, "bidderid");
        StringBuilder html = new StringBuilder();
        html.append("<p id=\"auction\">Auction <b>").append(Reply.escape(code)).append("</b>, ")
                .append(Reply.escape(Json.s(auction, "venue"))).append("</p>\n");
        html.append("<p id=\"bidder\">Bidder: <b>").append(Reply.escape(store().fullName(user))).append("</b> (")
                .append(Reply.escape(Json.s(user, "biddercode"))).append(")</p>\n");
        html.append("<p id=\"state\">").append(auction.optInt("status") == 4 && started
                ? "Floor bidding started at " + Store.dayTime(floor) + "; bids are taken live in the hall and here."
                : "Floor bidding starts on " + Store.dayTime(floor) + ".").append("</p>\n");
        html.append("<p>").append(store().registeredAuctions(bidderId).contains(Json.s(auction, "auctionid"))
                ? "You are registered to bid in this auction." : "Register for this auction in the app to bid.").append("</p>\n");
        html.append("<table><tr><th>Lot</th><th>Description</th><th>Estimate</th><th>Current bid</th><th>Leading</th></tr>\n");
        for (JSONObject lot : store().lotsOf(Json.s(auction, "auctionid"))) {
            JSONObject leader = Lots.leader(store(), lot);
            html.append("<tr><td>").append(Json.s(lot, "lotno")).append("</td><td>").append(Reply.escape(Json.s(lot, "itemname")))
                    .append("</td><td>").append(Reply.escape(Json.s(lot, "estimate")))
                    .append("</td><td>").append(leader == null ? "-" : "Rs. " + Lots.money(leader.optDouble("amount")))
                    .append("</td><td>").append(leader != null && Json.s(leader, "bidderid").equals(bidderId) ? "You" : "-")
                    .append("</td></tr>\n");
        }
        html.append("</table>");
        return Reply.html("Live bidding " + code, html.toString());
    }
}
