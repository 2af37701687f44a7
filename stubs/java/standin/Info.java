// Part of the stand-in for the app's server, that can't be had.
// This file: dashboard banners and auctions, news, bank details, bid increment slabs, bid forms,
// errata, price realisation, printed-catalogue requests, subscriptions, and the about, contact
// and terms pages.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

final class Info {

    private Info() {
    }

    private static Store store() {
        return StandInServer.store();
    }

    /** bannerURL: the banner images, and the current (status 2) and upcoming (status 1) auctions. */
    static Reply banners(Request r) {
        JSONArray banners = new JSONArray();
        for (JSONObject banner : store().list("banners"))
            banners.put(Json.obj("mobileimagepath", Json.s(banner, "mobileimagepath")));
        JSONArray auctions = new JSONArray();
        for (JSONObject auction : store().auctions()) {
            int status = auction.optInt("status");
            if (status != 1 && status != 2)
                continue;
            Date start = Lots.onlineStart(store(), auction);
            Date stop = Lots.onlineStop(store(), auction);
            Date floor = Lots.floor(store(), auction);
            boolean eauction = auction.optBoolean("iseauction");
            String where = eauction ? "" : " The floor auction is held at " + Json.s(auction, "venue") + " on " + Store.dayTime(floor) + ".";
            auctions.put(Json.obj(
                    "auctionid", Json.s(auction, "auctionid"),
                    "auctioncode", Json.s(auction, "auctioncode"),
                    "status", status,
                    "iseauction", eauction,
                    "catalougeimagepath", Lots.catalogueImagePath(store(), auction),
                    "catalougeimage", Json.s(auction, "catalougeimage"),
                    "catalougepdfpath", Lots.cataloguePdfPath(store(), auction),
                    "catalougepdf", Json.s(auction, "catalougepdf"),
                    "onlinebiddingstart", Store.day(start),
                    "onlinebiddingstarttime", Store.time(start),
                    "onlinebiddingstop", Store.day(stop),
                    "onlinebiddingstoptime", Store.time(stop),
                    "floorbiddingdate", Store.day(floor),
                    "floorbiddingtime", Store.time(floor),
                    "afterauctioncompletetext", "Online bidding is open until " + Store.dayTime(stop)
                            + ". Browse the catalogue and place your bids." + where,
                    "beforeauctioncompletetext", "Online bidding opens on " + Store.dayTime(start)
                            + " and closes on " + Store.dayTime(stop) + "." + where));
        }
        return Reply.json(Json.obj("bannerdetails", banners, "auctiondetails", auctions));
    }

    static Reply news(Request r) {
        JSONArray news = new JSONArray();
        for (JSONObject item : store().list("news"))
            news.put(Json.obj("description", Json.s(item, "description")));
        return Reply.json(Json.obj("newsdetails", news));
    }

    static Reply bankDetails(Request r) {
        JSONArray banks = new JSONArray();
        for (JSONObject bank : store().list("banks"))
            banks.put(Json.obj("bankname", Json.s(bank, "bankname"), "branchname", Json.s(bank, "branchname"),
                    "accountname", Json.s(bank, "accountname"), "accountno", Json.s(bank, "accountno"),
                    "rnicode", Json.s(bank, "rnicode")));
        return Reply.json(Json.obj("bankdetails", banks));
    }

    /** getBidIncrementalSlabURL: the slabs the bidding uses. */
    static Reply slabs(Request r) {
        JSONArray slabs = new JSONArray();
        for (JSONObject slab : store().list("slabs"))
            slabs.put(Json.obj("fromamount", Json.s(slab, "fromamount"), "toamount", Json.s(slab, "toamount"),
                    "incrementby", Json.s(slab, "incrementby")));
        return Reply.json(Json.obj("slabdetails", slabs));
    }

    /** getDownloadBidFormURL: one row per auction that has a bid form entry ("" = none yet). */
    static Reply bidForms(Request r) {
        JSONArray forms = new JSONArray();
        for (JSONObject auction : store().auctions())
            if (auction.has("bidformdoc"))
                forms.put(Json.obj("auctioncode", Json.s(auction, "auctioncode"), "bidformdoc", Json.s(auction, "bidformdoc")));
        return Reply.json(Json.obj("path", store().path("bidforms"), "formdetails", forms));
    }

    /** getErrataDetailsURL: the errata of auction auctionId, paged. */
    static Reply errata(Request r) {
        JSONObject user = Accounts.signedIn(r);
        JSONObject auction = store().auction(r.get("auctionId"));
        List<JSONObject> errata = new ArrayList<>();
        if (user != null && auction != null)
            for (JSONObject erratum : store().list("errata"))
                if (Json.s(erratum, "auctionid").equals(Json.s(auction, "auctionid")))
                    errata.add(erratum);
        Page page = Page.of(r, errata.size());
        JSONArray rows = new JSONArray();
        List<JSONObject> shown = page.slice(errata);
        for (int i = 0; i < shown.size(); i++)
            rows.put(Json.obj("rowindex", page.rowIndex(i), "lotno", shown.get(i).optInt("lotno"),
                    "erratatext", Json.s(shown.get(i), "erratatext"), "auctioncode", Json.s(auction, "auctioncode")));
        return Reply.json(page.reply("erratadetails", rows));
    }

    /** priceRealisationURL: lot and hammer price of the auction's sold lots ("-1" shown as Inquire). */
    static Reply priceRealisation(Request r) {
        JSONObject auction = store().auction(r.get("auctionId"));
        JSONArray prices = new JSONArray();
        if (auction == null)
            return Reply.json(Json.obj("onfloorbiddingdate", "", "pricedetails", prices, "messagedisplay", false));
        for (JSONObject lot : Auctions.soldLots(auction)) {
            String hammer = Lots.hammer(lot);
            prices.put(Json.obj("lotno", Json.s(lot, "lotno"), "hammerprice", hammer.equals("-1") ? "Inquire" : hammer));
        }
        return Reply.json(Json.obj("onfloorbiddingdate", Store.day(Lots.floor(store(), auction)), "pricedetails", prices,
                "messagedisplay", auction.optBoolean("pricerealisationnote")));
    }

    /** getBuyCatalogueURL: records the request for a printed catalogue. */
    static Reply buyCatalogue(Request r) {
        if (r.get("txtFullName").trim().isEmpty() || r.get("txtAddress").trim().isEmpty() || r.get("txtEmail").trim().isEmpty())
            return Reply.json(Json.obj("success", "false", "msg", "Name, address and email are needed"));
        JSONObject request = new JSONObject();
        for (String key : r.params.keySet())
            Json.put(request, key, r.get(key));
        Json.put(request, "time", store().now().getTime());
        store().catalogueRequests().add(request);
        return Reply.json(Json.obj("success", "true"));
    }

    /** getSubscribeNowURL: records the subscription, or says the email is already subscribed. */
    static Reply subscribe(Request r) {
        String name = r.get("txtName").trim(), email = r.get("txtEmail").trim(), mobile = r.get("txtMobileNo").trim();
        if (name.isEmpty() || email.isEmpty())
            return Reply.json(Json.obj("msg", "Enter your name and email id"));
        for (JSONObject subscription : store().subscriptions())
            if (Json.s(subscription, "email").equalsIgnoreCase(email))
                return Reply.json(Json.obj("msg", "The email id " + email + " is already subscribed"));
        store().subscriptions().add(Json.obj("name", name, "email", email, "mobile", mobile, "time", store().now().getTime()));
        return Reply.json(Json.obj("msg", "Thank you for subscribing, " + name + ". News of our auctions will be sent to " + email));
    }

    // ---------------------------------------------------------------- pages

    static Reply aboutPage(Request r) {
        JSONObject house = store().house();
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < house.optJSONArray("about").length(); i++)
            html.append("<p>").append(Reply.escape(house.optJSONArray("about").optString(i))).append("</p>\n");
        html.append("<h2>Our auctions</h2>\n<ul>\n");
        for (JSONObject auction : store().auctions()) {
            int status = auction.optInt("status");
            String when = status == 5 || status == 7 ? "held on " : status == 1 ? "to be held on " : "on ";
            html.append("<li>").append(Reply.escape(Json.s(auction, "auctioncode"))).append(", ")
                    .append(Reply.escape(Json.s(auction, "venue"))).append(", ")
                    .append(when).append(Store.day(Lots.floor(store(), auction))).append("</li>\n");
        }
        html.append("</ul>");
        return Reply.html("About " + Json.s(house, "name"), html.toString());
    }

    static Reply contactPage(Request r) {
        JSONObject house = store().house();
        String html = "<p id=\"address\">" + Reply.escape(Json.s(house, "address")) + "</p>\n"
                + "<p id=\"phone\">Phone: " + Reply.escape(Json.s(house, "phone")) + "</p>\n"
                + "<p id=\"email\">Email: <a href=\"mailto:" + Reply.escape(Json.s(house, "email")) + "\">"
                + Reply.escape(Json.s(house, "email")) + "</a></p>\n"
                + "<p id=\"hours\">Open " + Reply.escape(Json.s(house, "hours")) + "</p>";
        return Reply.html("Contact " + Json.s(house, "name"), html);
    }

    static Reply termsPage(Request r) {
        JSONObject house = store().house();
        StringBuilder html = new StringBuilder("<ol>\n");
        for (int i = 0; i < house.optJSONArray("terms").length(); i++)
            html.append("<li>").append(Reply.escape(house.optJSONArray("terms").optString(i))).append("</li>\n");
        html.append("</ol>");
        return Reply.html("Terms and conditions of " + Json.s(house, "name"), html.toString());
    }
}
