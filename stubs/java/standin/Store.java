// Part of the stand-in for the app's server, that can't be had.
// This file: the state. It loads stubs/data.json, keeps what the app posts (users, bids, watch
// list, want lists, subscriptions, catalogue requests, push tokens, uploaded files), turns the
// data's clock-relative dates into dates, and checks credentials.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Store {

    private File dataFile;
    private JSONObject data = new JSONObject();

    private List<JSONObject> users = new ArrayList<>();
    private List<JSONObject> bids = new ArrayList<>();
    private List<JSONObject> watchList = new ArrayList<>();
    private List<JSONObject> wantLists = new ArrayList<>();
    private List<JSONObject> invoices = new ArrayList<>();
    private List<JSONObject> subscriptions = new ArrayList<>();
    private List<JSONObject> catalogueRequests = new ArrayList<>();
    private final Map<String, List<String>> pushTokens = new LinkedHashMap<>();
    private final Map<String, Map<String, byte[]>> uploads = new LinkedHashMap<>();

    // ---------------------------------------------------------------- loading

    /** (Re)loads everything from the data file: stubs/data.json from the working directory. */
    public synchronized void load() {
        String path = System.getProperty("standin.data", "stubs" + File.separator + "data.json");
        File file = new File(path).getAbsoluteFile();
        String text;
        try {
            text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server: can't read its data file " + file
                    + " (run from the project folder, or set -Dstandin.data)", e);
        }
        dataFile = file;
        data = Json.parse(text);
        users = copies("users");
        bids = copies("bids");
        watchList = copies("watchlist");
        wantLists = copies("wantlists");
        invoices = copies("invoices");
        subscriptions = copies("subscriptions");
        catalogueRequests = new ArrayList<>();
        pushTokens.clear();
        uploads.clear();
    }

    private List<JSONObject> copies(String key) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject json : Json.list(data.optJSONArray(key)))
            list.add(Json.copy(json));
        return list;
    }

    public File dataFile() {
        return dataFile;
    }

    /** stubs/files, served under /files/. */
    public File filesDir() {
        return new File(dataFile.getParentFile(), "files");
    }

    // ---------------------------------------------------------------- clock

    public Date now() {
        return new Date();
    }

    private static final Pattern DAY_TIME = Pattern.compile("([+-]?\\d+)d\\s+(\\d{1,2}):(\\d{2}):(\\d{2})");
    private static final Pattern OFFSET = Pattern.compile("([+-]?\\d+)([mh])");

    /**
     * A data date: "+3d 18:00:00" is 3 days from today at 18:00:00, "-30m" 30 minutes ago,
     * "+2h" two hours from now. "" or missing gives null.
     */
    public Date when(String spec) {
        if (spec == null || spec.trim().isEmpty())
            return null;
        spec = spec.trim();
        Matcher m = DAY_TIME.matcher(spec);
        if (m.matches()) {
            Calendar c = Calendar.getInstance();
            c.setTime(now());
            c.add(Calendar.DATE, Integer.parseInt(m.group(1).replace("+", "")));
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(m.group(2)));
            c.set(Calendar.MINUTE, Integer.parseInt(m.group(3)));
            c.set(Calendar.SECOND, Integer.parseInt(m.group(4)));
            c.set(Calendar.MILLISECOND, 0);
            return c.getTime();
        }
        m = OFFSET.matcher(spec);
        if (m.matches()) {
            long minutes = Long.parseLong(m.group(1).replace("+", "")) * (m.group(2).equals("h") ? 60 : 1);
            return new Date((now().getTime() / 1000 + minutes * 60) * 1000);
        }
        throw new IllegalArgumentException("data.json: not a relative date: " + spec);
    }

    /** The date of a data object's key: a relative spec, or (for posted records) epoch millis. */
    public Date when(JSONObject json, String key) {
        Object value = json.opt(key);
        if (value instanceof Number)
            return new Date(((Number) value).longValue());
        return when(value == null ? null : value.toString());
    }

    /** dd-MM-yyyy, or "" for null. */
    public static String day(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy").format(date);
    }

    /** HH:mm:ss, or "" for null. */
    public static String time(Date date) {
        return date == null ? "" : new SimpleDateFormat("HH:mm:ss").format(date);
    }

    /** dd-MM-yyyy HH:mm:ss, or "" for null. */
    public static String dayTime(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(date);
    }

    // ---------------------------------------------------------------- users

    public List<JSONObject> users() {
        return users;
    }

    /** The user with this username (case-insensitive), or null. */
    public JSONObject user(String username) {
        for (JSONObject user : users)
            if (Json.s(user, "username").equalsIgnoreCase(username.trim()))
                return user;
        return null;
    }

    public JSONObject userByBidderId(String bidderId) {
        for (JSONObject user : users)
            if (Json.s(user, "bidderid").equals(bidderId.trim()))
                return user;
        return null;
    }

    /** The user whose username or email is this address, or null. */
    public JSONObject userByEmail(String email) {
        for (JSONObject user : users)
            if (Json.s(user, "username").equalsIgnoreCase(email.trim()) || Json.s(user, "email").equalsIgnoreCase(email.trim()))
                return user;
        return null;
    }

    /** The user whose mobile number is this one, or null. */
    public JSONObject userByMobile(String mobile) {
        for (JSONObject user : users)
            if (!mobile.trim().isEmpty() && Json.s(user, "mobileno").equals(mobile.trim()))
                return user;
        return null;
    }

    /**
     * The user named by these credentials, or null: the username and password must match, and a
     * bidder id, when one is sent, must be that user's.
     */
    public JSONObject signIn(String username, String password, String bidderId) {
        JSONObject user = user(username);
        if (user == null || !Json.s(user, "password").equals(password))
            return null;
        if (bidderId != null && !bidderId.isEmpty() && !Json.s(user, "bidderid").equals(bidderId))
            return null;
        return user;
    }

    /** Title word, first name and last name, e.g. "Mr Arjun Mehta" (the app needs 3 words). */
    public String fullName(JSONObject user) {
        String title = data.optJSONObject("titles").optString(Json.s(user, "title"), "Mr");
        return (title + " " + Json.s(user, "firstname").trim() + " " + Json.s(user, "lastname").trim()).trim();
    }

    String nextBidderId() {
        int max = 100;
        for (JSONObject user : users)
            max = Math.max(max, user.optInt("bidderid", 0));
        return String.valueOf(max + 1);
    }

    void addUser(JSONObject user, Map<String, byte[]> files) {
        users.add(user);
        String key = Json.s(user, "username").toLowerCase();
        uploads.put(key, new LinkedHashMap<>(files));
    }

    /** The bytes of a registration upload: part "identityproof" or "addproof"; null if none. */
    public byte[] uploadedFile(String username, String part) {
        Map<String, byte[]> files = uploads.get(username.toLowerCase());
        return files == null ? null : files.get(part);
    }

    /** The ids of the auctions the bidder is registered to bid in. */
    public List<String> registeredAuctions(String bidderId) {
        List<String> ids = new ArrayList<>();
        JSONObject user = userByBidderId(bidderId);
        JSONArray array = user == null ? null : user.optJSONArray("registeredauctions");
        for (int i = 0; array != null && i < array.length(); i++)
            ids.add(array.optString(i));
        return ids;
    }

    void registerForAuction(JSONObject user, String auctionId) {
        if (!registeredAuctions(Json.s(user, "bidderid")).contains(auctionId)) {
            if (user.optJSONArray("registeredauctions") == null)
                Json.put(user, "registeredauctions", new JSONArray());
            user.optJSONArray("registeredauctions").put(Integer.parseInt(auctionId));
        }
    }

    // ---------------------------------------------------------------- fixed data

    JSONObject house() {
        return data.optJSONObject("house");
    }

    /** A path prefix or file path of the data's "paths" (images, catalogues, bidforms, ...). */
    String path(String key) {
        return data.optJSONObject("paths").optString(key);
    }

    List<JSONObject> list(String key) {
        return Json.list(data.optJSONArray(key));
    }

    /** Empties a data list (e.g. "news") until the next reset, for tests of the empty screens. */
    public void clear(String key) {
        data.remove(key);
    }

    /** Adds an entry to a data list (e.g. an auction) until the next reset, for tests of long lists. */
    public void add(String key, JSONObject entry) {
        data.optJSONArray(key).put(entry);
    }

    /** The entry of a data list whose key has this value (compared as strings), or null. */
    JSONObject find(String listKey, String key, String value) {
        for (JSONObject json : list(listKey))
            if (Json.s(json, key).equals(value))
                return json;
        return null;
    }

    public List<JSONObject> auctions() {
        return list("auctions");
    }

    public JSONObject auction(String auctionId) {
        return find("auctions", "auctionid", auctionId.trim());
    }

    public List<JSONObject> lots() {
        return list("lots");
    }

    public JSONObject lot(String lotId) {
        return find("lots", "id", lotId.trim());
    }

    public List<JSONObject> lotsOf(String auctionId) {
        List<JSONObject> lots = new ArrayList<>();
        for (JSONObject lot : lots())
            if (Json.s(lot, "auctionid").equals(auctionId))
                lots.add(lot);
        return lots;
    }

    JSONObject lotByNumber(String auctionId, String lotNo) {
        for (JSONObject lot : lotsOf(auctionId))
            if (Json.s(lot, "lotno").equals(lotNo))
                return lot;
        return null;
    }

    String categoryName(JSONObject lot) {
        JSONObject category = find("categories", "id", Json.s(lot, "categoryid"));
        return category == null ? "" : Json.s(category, "name");
    }

    String materialName(JSONObject lot) {
        JSONObject material = find("materials", "id", Json.s(lot, "materialid"));
        return material == null ? "" : Json.s(material, "name");
    }

    // ---------------------------------------------------------------- posted state

    /** Every bid (data and posted): lotid, bidderid, amount, and "at" (data) or "time" (millis). */
    public List<JSONObject> bids() {
        return bids;
    }

    /** The bids on a lot, oldest first. */
    public List<JSONObject> bidsOn(String lotId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject bid : bids)
            if (Json.s(bid, "lotid").equals(lotId))
                list.add(bid);
        list.sort(Comparator.comparing(bid -> when(bid, bidTimeKey(bid))));
        return list;
    }

    static String bidTimeKey(JSONObject bid) {
        return bid.has("time") ? "time" : "at";
    }

    void addBid(String lotId, String bidderId, double amount) {
        bids.add(Json.obj("lotid", Integer.parseInt(lotId), "bidderid", bidderId, "amount", amount,
                "time", now().getTime()));
    }

    /** Watch-list entries: watchlistid, bidderid, lotid. */
    public List<JSONObject> watchList() {
        return watchList;
    }

    public List<JSONObject> watchList(String bidderId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : watchList)
            if (Json.s(entry, "bidderid").equals(bidderId))
                list.add(entry);
        return list;
    }

    JSONObject addToWatchList(String bidderId, String lotId) {
        int id = 0;
        for (JSONObject entry : watchList)
            id = Math.max(id, entry.optInt("watchlistid"));
        JSONObject entry = Json.obj("watchlistid", id + 1, "bidderid", bidderId, "lotid", Integer.parseInt(lotId));
        watchList.add(entry);
        return entry;
    }

    /** Invoices (the data's, which a test may add to): bidderinvoiceid, invoiceno, bidderid, auctionid, date, lots. */
    public List<JSONObject> invoices() {
        return invoices;
    }

    /** The bidder's want lists, newest first: wantlist, and "at" (data) or "time" (millis). */
    public List<JSONObject> wantLists(String bidderId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject entry : wantLists)
            if (Json.s(entry, "bidderid").equals(bidderId))
                list.add(entry);
        list.sort(Comparator.comparing((JSONObject entry) -> when(entry, entry.has("time") ? "time" : "at")).reversed());
        return list;
    }

    void addWantList(String bidderId, String text) {
        wantLists.add(Json.obj("bidderid", bidderId, "wantlist", text, "time", now().getTime()));
    }

    /** Subscriptions: name, email, mobile. */
    public List<JSONObject> subscriptions() {
        return subscriptions;
    }

    /** Printed-catalogue requests, each with the parameters the app sent. */
    public List<JSONObject> catalogueRequests() {
        return catalogueRequests;
    }

    /** The push tokens recorded for a bidder, oldest first. */
    public List<String> pushTokens(String bidderId) {
        List<String> tokens = pushTokens.get(bidderId);
        return tokens == null ? new ArrayList<String>() : tokens;
    }

    void addPushToken(String bidderId, String token) {
        List<String> tokens = pushTokens.get(bidderId);
        if (tokens == null) {
            tokens = new ArrayList<>();
            pushTokens.put(bidderId, tokens);
        }
        tokens.remove(token);
        tokens.add(token);
    }
}
