// Part of the stand-in for the app's server, that can't be had.
// This file: bids, a bidder's registration for an auction, and the watch list (add, list, remove).
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class Bidding {

    private Bidding() {
    }

    private static Store store() {
        return StandInServer.store();
    }

    private static Reply bidReply(String msg, JSONObject lot, String bidderId) {
        JSONArray itemData = new JSONArray();
        if (lot != null)
            itemData.put(Lots.item(store(), lot, bidderId));
        return Reply.json(Json.obj("msg", msg, "itemdata", itemData));
    }

    /**
     * biddingURL: a bid of currentAmount on the lot auctionwiseItemId. Refused when the
     * credentials are wrong, the lot is closed or withdrawn, the bidder is not registered for the
     * auction ("Bidding registration pending..."), or the amount is below the next bid. A valid
     * bid is recorded and leads; itemdata[0] is the lot with its new current and next bid.
     */
    static Reply bid(Request r) {
        JSONObject user = Accounts.signedIn(r);
        if (user == null)
            return bidReply("Invalid username or password: sign in again to bid.", null, "");
        String bidderId = Json.s(user, "bidderid");
        JSONObject lot = store().lot(r.first("auctionwiseItemId", "auctionwiseitemid"));
        String auctionId = r.get("auctionId").trim();
        if (lot == null || !auctionId.isEmpty() && !auctionId.equals(Json.s(lot, "auctionid")))
            return bidReply("There is no such lot.", null, bidderId);
        JSONObject auction = store().auction(Json.s(lot, "auctionid"));
        if (!user.optBoolean("isactive"))
            return bidReply("Your Account is Inactive.", lot, bidderId);
        if (lot.optBoolean("withdrawn"))
            return bidReply("This lot is withdrawn.", lot, bidderId);
        if (!Lots.biddingOpen(store(), lot))
            return bidReply("Online bidding  is closed", lot, bidderId);
        if (!store().registeredAuctions(bidderId).contains(Json.s(lot, "auctionid")))
            return bidReply("Bidding registration pending: accept the terms and conditions of auction "
                    + Json.s(auction, "auctioncode") + " to bid in it.", null, bidderId);
        double amount;
        try {
            amount = Double.parseDouble(r.get("currentAmount").trim());
        } catch (NumberFormatException e) {
            return bidReply("Enter Bid Amount", lot, bidderId);
        }
        double next = Lots.nextBid(store(), lot);
        if (amount < next)
            return bidReply("Enter bid amount that is greater than or equal to next bid (Rs. " + Lots.money(next) + ")", lot, bidderId);
        store().addBid(Json.s(lot, "id"), bidderId, amount);
        return bidReply("Congrats! Your bid of Rs. " + Lots.money(amount) + " on lot " + Json.s(lot, "lotno")
                + " of " + Json.s(auction, "auctioncode") + " is the highest bid.", lot, bidderId);
    }

    /** auctionWiseBidderRegistrationURL: registers the bidder for the auction ("success"). */
    static Reply registerForAuction(Request r) {
        JSONObject user = Accounts.signedIn(r);
        JSONObject auction = store().auction(r.get("auctionId"));
        String msg;
        if (user == null)
            msg = "Invalid username or password";
        else if (auction == null)
            msg = "There is no such auction";
        else if (!user.optBoolean("isactive"))
            msg = "Your Account is Inactive";
        else {
            store().registerForAuction(user, Json.s(auction, "auctionid"));
            msg = "success";
        }
        return Reply.json(Json.obj("msg", msg));
    }

    /** addToWatchListURL: adds the lot to the bidder's watch list. */
    static Reply addToWatchList(Request r) {
        JSONObject user = Accounts.signedIn(r);
        JSONObject lot = store().lot(r.first("auctionwiseItemId", "auctionwiseitemid"));
        if (user == null || lot == null)
            return Reply.json(Json.obj("success", false, "msg", user == null ? "Invalid username or password" : "There is no such lot"));
        String bidderId = Json.s(user, "bidderid");
        String name = "Lot " + Json.s(lot, "lotno") + " of " + Json.s(store().auction(Json.s(lot, "auctionid")), "auctioncode");
        if (Lots.watched(store(), bidderId, lot))
            return Reply.json(Json.obj("success", true, "msg", name + " is already in your watch list"));
        store().addToWatchList(bidderId, Json.s(lot, "id"));
        return Reply.json(Json.obj("success", true, "msg", name + " is added to your watch list"));
    }

    /** watchListURL: the bidder's watched lots with their prices, paged. */
    static Reply watchList(Request r) {
        JSONObject user = Accounts.signedIn(r);
        List<JSONObject> entries = user == null ? new ArrayList<JSONObject>() : store().watchList(Json.s(user, "bidderid"));
        Page page = Page.of(r, entries.size());
        JSONArray rows = new JSONArray();
        for (JSONObject entry : page.slice(entries)) {
            JSONObject lot = store().lot(Json.s(entry, "lotid"));
            JSONObject item = Lots.item(store(), lot, Json.s(user, "bidderid"));
            rows.put(Json.obj(
                    "watchlistid", entry.optInt("watchlistid"),
                    "auctionid", Json.s(item, "auctionid"),
                    "auctionwiseitemid", Json.s(item, "auctionwiseitemid"),
                    "auctioncode", Json.s(item, "auctioncode"),
                    "catname", Json.s(item, "catname"),
                    "iswithdraw", item.optBoolean("iswithdraw"),
                    "lotno", Json.s(item, "lotno"),
                    "itemname", Json.s(item, "itemname"),
                    "normalimagepath", Json.s(item, "normalimage"),
                    "itemmaterial", Json.s(item, "itemmaterial"),
                    "openingprice", Json.s(item, "openingprice"),
                    "nextbidamount", Json.s(item, "nextbidamount"),
                    "minprice", Json.s(item, "minprice"),
                    "currentbidamount", Json.s(item, "currentbidamount"),
                    "iseauction", store().auction(Json.s(item, "auctionid")).optBoolean("iseauction")));
        }
        return Reply.json(page.reply("watchlistdetails", rows));
    }

    /** removeWatchListItemURL: removes the bidder's entry watchListId ("success"). */
    static Reply removeWatchListItem(Request r) {
        JSONObject user = Accounts.signedIn(r);
        String id = r.get("watchListId").trim();
        if (user != null)
            for (Iterator<JSONObject> it = store().watchList().iterator(); it.hasNext(); ) {
                JSONObject entry = it.next();
                if (Json.s(entry, "watchlistid").equals(id) && Json.s(entry, "bidderid").equals(Json.s(user, "bidderid"))) {
                    it.remove();
                    return Reply.json(Json.obj("msg", "success"));
                }
            }
        return Reply.json(Json.obj("msg", user == null ? "Invalid username or password" : "There is no such item in your watch list"));
    }
}
