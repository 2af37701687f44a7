// Part of the stand-in for the app's server, that can't be had.
// This file: the signed-in bidder's lists: my bids, credit limits, invoices and the invoice
// document, want list and previous want lists. A wrong password gets an empty list.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

final class MyAccount {

    private MyAccount() {
    }

    private static Store store() {
        return StandInServer.store();
    }

    /**
     * getMyBiddingURL: the bidder's bids in auction ddlSearchAuctionCode, newest first. A bid is
     * active while it is the bidder's latest on the lot; an active bid is outbid when another
     * bidder leads. ddlStatus 1 all, 2 highest (active, leading), 3 outbid (active, not leading).
     */
    static Reply myBidding(Request r) {
        JSONObject user = Accounts.signedIn(r);
        String auctionId = r.get("ddlSearchAuctionCode").trim();
        int status = r.intParam("ddlStatus", 1);
        List<JSONObject> rows = new ArrayList<>();
        if (user != null) {
            String bidderId = Json.s(user, "bidderid");
            for (JSONObject lot : store().lotsOf(auctionId)) {
                List<JSONObject> bids = store().bidsOn(Json.s(lot, "id"));
                JSONObject leader = Lots.leader(store(), lot);
                JSONObject latest = null;
                for (JSONObject bid : bids)
                    if (Json.s(bid, "bidderid").equals(bidderId))
                        latest = bid;
                for (JSONObject bid : bids) {
                    if (!Json.s(bid, "bidderid").equals(bidderId))
                        continue;
                    boolean active = bid == latest;
                    boolean outbid = active && leader != bid;
                    if (status == 2 && !(active && !outbid) || status == 3 && !outbid)
                        continue;
                    Date at = store().when(bid, Store.bidTimeKey(bid));
                    rows.add(Json.obj("isactive", active, "isoutbid", outbid,
                            "biddate", Store.day(at), "bidtime", Store.time(at), "at", at.getTime(),
                            "lotno", lot.optInt("lotno"), "itemname", Json.s(lot, "itemname"),
                            "secretbid", bid.optDouble("amount"), "bidamount", bid.optDouble("amount")));
                }
            }
        }
        rows.sort(Comparator.comparingLong((JSONObject row) -> row.optLong("at")).reversed());
        Page page = Page.of(r, rows.size());
        JSONArray shown = new JSONArray();
        for (JSONObject row : page.slice(rows)) {
            row.remove("at");
            shown.put(row);
        }
        return Reply.json(page.reply("biddetails", shown));
    }

    /** getMyCreditLimitURL: per auction the limit, what the bidder's leading bids take, what remains. */
    static Reply creditLimit(Request r) {
        JSONObject user = Accounts.signedIn(r);
        List<JSONObject> limits = user == null ? new ArrayList<JSONObject>() : Json.list(user.optJSONArray("creditlimits"));
        Page page = Page.of(r, limits.size());
        JSONArray rows = new JSONArray();
        for (JSONObject limit : page.slice(limits)) {
            JSONObject auction = store().auction(Json.s(limit, "auctionid"));
            long used = Math.round(leadingTotal(Json.s(user, "bidderid"), Json.s(limit, "auctionid")));
            long allotted = limit.optLong("creditlimit");
            rows.put(Json.obj("auctionid", auction.optInt("auctionid"), "auctioncode", Json.s(auction, "auctioncode"),
                    "creditlimit", allotted, "Bidamount", used, "remainingamount", allotted - used));
        }
        return Reply.json(page.reply("creditlimitdetails", rows));
    }

    /** The sum of the bidder's leading bids in an auction. */
    static double leadingTotal(String bidderId, String auctionId) {
        double total = 0;
        for (JSONObject lot : store().lotsOf(auctionId)) {
            JSONObject leader = Lots.leader(store(), lot);
            if (leader != null && Json.s(leader, "bidderid").equals(bidderId))
                total += leader.optDouble("amount");
        }
        return total;
    }

    // ---------------------------------------------------------------- invoices

    /** getInvoiceURL: the bidder's invoices in auction ddlSearchAuctionCode, paged. */
    static Reply invoices(Request r) {
        JSONObject user = Accounts.signedIn(r);
        String auctionId = r.get("ddlSearchAuctionCode").trim();
        List<JSONObject> invoices = new ArrayList<>();
        if (user != null)
            for (JSONObject invoice : store().invoices())
                if (Json.s(invoice, "bidderid").equals(Json.s(user, "bidderid")) && Json.s(invoice, "auctionid").equals(auctionId))
                    invoices.add(invoice);
        Page page = Page.of(r, invoices.size());
        JSONArray rows = new JSONArray();
        for (JSONObject invoice : page.slice(invoices))
            rows.put(Json.obj("bidderinvoiceid", invoice.optInt("bidderinvoiceid"), "invoiceno", Json.s(invoice, "invoiceno"),
                    "invoicedate", Store.day(store().when(invoice, "date")), "totalpayable", Math.round(amounts(invoice)[3])));
        return Reply.json(page.reply("invoicedetails", rows));
    }

    /** Hammer total, buyer's premium, GST on the premium, total payable. */
    static double[] amounts(JSONObject invoice) {
        JSONObject auction = store().auction(Json.s(invoice, "auctionid"));
        double hammer = 0;
        for (JSONObject lot : invoiceLots(invoice))
            hammer += Math.max(0, Double.parseDouble(Lots.hammer(lot)));
        double premium = hammer * auction.optDouble("premiumpercent", 0) / 100;
        double gst = premium * store().house().optDouble("gstonpremiumpercent", 0) / 100;
        return new double[]{hammer, premium, gst, hammer + premium + gst};
    }

    private static List<JSONObject> invoiceLots(JSONObject invoice) {
        List<JSONObject> lots = new ArrayList<>();
        JSONArray numbers = invoice.optJSONArray("lots");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject lot = store().lotByNumber(Json.s(invoice, "auctionid"), numbers.optString(i));
            if (lot != null)
                lots.add(lot);
        }
        return lots;
    }

    /** downloadInvoiceURL: the invoice invoiceId of the signed-in bidder as a PDF attachment. */
    static Reply downloadInvoice(Request r) {
        JSONObject user = Accounts.signedIn(r);
        JSONObject invoice = null;
        for (JSONObject each : store().invoices())
            if (Json.s(each, "bidderinvoiceid").equals(r.get("invoiceId").trim()))
                invoice = each;
        if (user == null || invoice == null || !Json.s(invoice, "bidderid").equals(Json.s(user, "bidderid")))
            return Reply.notFound("invoice " + r.get("invoiceId"));
        JSONObject auction = store().auction(Json.s(invoice, "auctionid"));
        JSONObject house = store().house();
        double[] amounts = amounts(invoice);
        List<String> lines = new ArrayList<>();
        lines.add(Json.s(house, "name"));
        lines.add(Json.s(house, "address"));
        lines.add("");
        lines.add("Invoice " + Json.s(invoice, "invoiceno") + "    Date " + Store.day(store().when(invoice, "date")));
        lines.add("Bidder " + store().fullName(user) + " (" + Json.s(user, "biddercode") + ")");
        lines.add("Auction " + Json.s(auction, "auctioncode"));
        lines.add("");
        for (JSONObject lot : invoiceLots(invoice))
            lines.add("Lot " + Json.s(lot, "lotno") + "  " + Json.s(lot, "itemname") + "  Rs. " + Lots.money(Double.parseDouble(Lots.hammer(lot))));
        lines.add("");
        lines.add("Hammer total: Rs. " + Lots.money(amounts[0]));
        lines.add("Buyer's premium " + Lots.money(auction.optDouble("premiumpercent")) + "%: Rs. " + Lots.money(Math.round(amounts[1])));
        lines.add("GST on premium " + Lots.money(house.optDouble("gstonpremiumpercent")) + "%: Rs. " + Lots.money(Math.round(amounts[2])));
        lines.add("Total payable: Rs. " + Lots.money(Math.round(amounts[3])));
        return Reply.attachment("application/pdf", Json.s(invoice, "invoiceno") + ".pdf", Pdf.text(lines));
    }

    // ---------------------------------------------------------------- want lists

    /** getMyWantListURL: stores the want list. */
    static Reply wantList(Request r) {
        JSONObject user = Accounts.signedIn(r);
        String text = r.get("txtWantList").trim();
        String msg;
        if (user == null)
            msg = "Invalid username or password";
        else if (text.isEmpty())
            msg = "Enter text in WantList field";
        else {
            store().addWantList(Json.s(user, "bidderid"), text);
            msg = "Your want list is saved; we will let you know when matching lots come up.";
        }
        return Reply.json(Json.obj("msg", msg));
    }

    /** getPrevWantList: the bidder's want lists, newest first, paged. */
    static Reply previousWantLists(Request r) {
        JSONObject user = Accounts.signedIn(r);
        List<JSONObject> lists = user == null ? new ArrayList<JSONObject>() : store().wantLists(Json.s(user, "bidderid"));
        Page page = Page.of(r, lists.size());
        JSONArray rows = new JSONArray();
        for (JSONObject entry : page.slice(lists))
            rows.put(Json.obj("logindate", Store.dayTime(store().when(entry, entry.has("time") ? "time" : "at")),
                    "wantlist", Json.s(entry, "wantlist")));
        return Reply.json(page.reply("wantlistdetails", rows));
    }
}
