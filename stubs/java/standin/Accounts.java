// Part of the stand-in for the app's server, that can't be had.
// This file: sign-in, forgotten password, username check, countries/states/cities, interests,
// bidder registration (multipart upload), push token, profile details and their updates.
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

final class Accounts {

    private Accounts() {
    }

    private static Store store() {
        return StandInServer.store();
    }

    /** The user the request's credentials name (key spellings vary by endpoint), or null. */
    static JSONObject signedIn(Request r) {
        return store().signIn(r.first("txtUserName", "txtUsername"), r.get("txtPassword"), r.first("BidderId", "bidderId"));
    }

    // ---------------------------------------------------------------- sign-in

    static Reply login(Request r) {
        JSONObject user = store().signIn(r.first("txtUsername", "txtUserName"), r.get("txtPassword"), null);
        JSONArray details = new JSONArray();
        if (user != null)
            details.put(Json.obj("isactive", user.optBoolean("isactive"), "fullname", store().fullName(user),
                    "bidderid", Json.s(user, "bidderid")));
        return Reply.json(Json.obj("logindetails", details));
    }

    static Reply forgotPassword(Request r) {
        String email = r.first("txtUserName", "txtUsername").trim();
        JSONObject user = email.isEmpty() ? null : store().userByEmail(email);
        if (user == null)
            return Reply.json(Json.obj("success", false,
                    "msg", email.isEmpty() ? "Enter your registered email id" : "The email id " + email + " is not registered with us"));
        return Reply.json(Json.obj("success", true,
                "msg", "A link to reset your password has been sent to " + Json.s(user, "email")));
    }

    /** {"validusername":1} when free; 0 when taken or empty (the app reads any '0' as taken). */
    static Reply validUsername(Request r) {
        String username = r.first("txtUserName", "txtUsername").trim();
        boolean free = !username.isEmpty() && store().userByEmail(username) == null;
        return Reply.json(Json.obj("validusername", free ? 1 : 0));
    }

    // ---------------------------------------------------------------- places and interests

    static Reply countries(Request r) {
        return Reply.json(Json.obj("countrydetails", places("countries", null, null, "--Select Country--")));
    }

    static Reply states(Request r) {
        return Reply.json(Json.obj("statedetails", places("states", "countryid", r.get("countryId"), "--Select State--")));
    }

    static Reply cities(Request r) {
        return Reply.json(Json.obj("citydetails", places("cities", "stateid", r.get("stateId"), "--Select City--")));
    }

    /** The placeholder (id 0), then the entries whose parent key has this value. */
    private static JSONArray places(String listKey, String parentKey, String parentId, String placeholder) {
        JSONArray array = new JSONArray();
        array.put(Json.obj("id", 0, "name", placeholder));
        for (JSONObject place : store().list(listKey))
            if (parentKey == null || Json.s(place, parentKey).equals(parentId.trim()))
                array.put(Json.obj("id", place.optInt("id"), "name", Json.s(place, "name")));
        return array;
    }

    /** Why country/state/city ids don't name one place (each in the one before), or null. */
    static String placeError(String countryId, String stateId, String cityId) {
        JSONObject country = store().find("countries", "id", countryId.trim());
        JSONObject state = store().find("states", "id", stateId.trim());
        JSONObject city = store().find("cities", "id", cityId.trim());
        if (country == null)
            return "Select Country";
        if (state == null || !Json.s(state, "countryid").equals(Json.s(country, "id")))
            return "Select State";
        if (city == null || !Json.s(city, "stateid").equals(Json.s(state, "id")))
            return "Select City";
        return null;
    }

    static Reply interests(Request r) {
        JSONArray array = new JSONArray();
        for (JSONObject coin : store().list("interests"))
            array.put(Json.obj("interestedcoinid", Json.s(coin, "interestedcoinid"), "coinname", Json.s(coin, "coinname")));
        return Reply.json(Json.obj("interestedcoins", array));
    }

    // ---------------------------------------------------------------- registration

    /**
     * The multipart registration: refuses a known email or mobile number; otherwise stores the
     * new bidder, inactive until the emailed link is used, with both uploaded files.
     */
    static Reply registerBidder(Request r) {
        String username = r.get("txtUserName").trim();
        String email = r.get("txtEmailId").trim().isEmpty() ? username : r.get("txtEmailId").trim();
        if (!username.isEmpty() && store().userByEmail(username) != null || !email.isEmpty() && store().userByEmail(email) != null)
            return registrationRefused("Email Id already exists");
        if (store().userByMobile(r.get("txtMobileNo")) != null)
            return registrationRefused("Mobile Number already exists");
        if (username.isEmpty() || r.get("txtPassword").isEmpty())
            return registrationRefused("Registration failed: a username and a password are needed");
        if (r.get("txtName").trim().isEmpty() || r.get("txtSurname").trim().isEmpty())
            return registrationRefused("Registration failed: the first name and the surname are needed");
        if (!r.files.containsKey("identityproof") || !r.files.containsKey("addproof"))
            return registrationRefused("Registration failed: the identity proof and the address proof files are needed");
        String billing = placeError(r.get("ddlCountry"), r.get("ddlState"), r.get("ddlCity"));
        String shipping = placeError(r.get("ddlShipCountry"), r.get("ddlShippingState"), r.get("ddlShippingCity"));
        if (billing != null || shipping != null)
            return registrationRefused("Registration failed: " + (billing != null ? "billing address: " + billing : "shipping address: " + shipping));

        String bidderId = store().nextBidderId();
        JSONObject user = Json.obj(
                "bidderid", bidderId, "biddercode", "B" + bidderId,
                "username", username, "password", r.get("txtPassword"), "isactive", false,
                "title", r.intParam("ddlFullName", 0),
                "firstname", r.get("txtName").trim(), "middlename", r.get("txtMiddleName").trim(), "lastname", r.get("txtSurname").trim(),
                "dateofbirth", r.get("txtDateOfBirth"), "companyname", r.get("txtCompanyName"),
                "panno", r.get("txtPanNo"), "gstin", r.get("txtGstin"),
                "officephone", r.get("txtPhoneWork"), "homephone", r.get("txtPhoneHome"), "faxno", r.get("txtFaxNo"),
                "mobileno", r.get("txtMobileNo").trim(), "email", email, "website", r.get("txtWebSite"),
                "address1", r.get("txtBillingAddress1"), "address2", r.get("txtBillingAddress2"), "address3", r.get("txtBillingAddress3"),
                "fkcountryid", r.intParam("ddlCountry", 0), "fkstateid", r.intParam("ddlState", 0), "fkcityid", r.intParam("ddlCity", 0),
                "pincode", r.get("txtBillingPinCode"),
                "shipaddress1", r.get("txtShippingAddress1"), "shipaddress2", r.get("txtShippingAddress2"), "shipaddress3", r.get("txtShippingAddress3"),
                "fkshipcountryid", r.intParam("ddlShipCountry", 0), "fkshipstateid", r.intParam("ddlShippingState", 0),
                "fkshipcityid", r.intParam("ddlShippingCity", 0), "shippincode", r.get("txtShippingPinCode"),
                "interestedcoins", r.get("hfInterestedCoins"), "interests", r.get("txtInterests"),
                "references", references(r),
                "registeredauctions", new JSONArray(), "creditlimits", new JSONArray(),
                "registeredat", store().now().getTime());
        store().addUser(user, r.files);
        return Reply.json(Json.obj("success", "true", "errormsg", ""));
    }

    private static Reply registrationRefused(String message) {
        return Reply.json(Json.obj("success", "false", "errormsg", message));
    }

    private static JSONArray references(Request r) {
        List<JSONObject> references = new ArrayList<>();
        for (int i = 1; i <= 3; i++)
            if (!r.get("txtReferenceName" + i).trim().isEmpty())
                references.add(Json.obj("name", r.get("txtReferenceName" + i), "city", r.get("txtReferenceCity" + i),
                        "contactno", r.get("txtReferenceContactNo" + i)));
        return Json.arr(references);
    }

    /** Records the device's push token for the bidder. */
    static Reply registrationToken(Request r) {
        JSONObject user = signedIn(r);
        String token = r.get("regIdAndroid").trim();
        if (user == null || token.isEmpty())
            return Reply.json(Json.obj("success", false, "msg", user == null ? "Invalid credentials" : "No token"));
        store().addPushToken(Json.s(user, "bidderid"), token);
        return Reply.json(Json.obj("success", true));
    }

    // ---------------------------------------------------------------- profile

    private static final String[] PROFILE_STRINGS = {"biddercode", "firstname", "middlename", "lastname", "companyname",
            "officephone", "mobileno", "email", "panno", "gstin", "address1", "address2", "address3", "pincode",
            "shipaddress1", "shipaddress2", "shipaddress3", "shippincode", "username"};
    private static final String[] PROFILE_INTS = {"title", "fkcountryid", "fkstateid", "fkcityid",
            "fkshipcountryid", "fkshipstateid", "fkshipcityid"};

    static Reply accountDetails(Request r) {
        JSONObject user = signedIn(r);
        JSONArray info = new JSONArray();
        if (user != null) {
            JSONObject details = new JSONObject();
            for (String key : PROFILE_STRINGS)
                Json.put(details, key, Json.s(user, key));
            for (String key : PROFILE_INTS)
                Json.put(details, key, user.optInt(key));
            info.put(details);
        }
        return Reply.json(Json.obj("accountInfo", info));
    }

    static Reply updateAccount(Request r) {
        JSONObject user = signedIn(r);
        String error = null;
        String email = r.get("txtEmailId").trim();
        String mobile = r.get("txtMobileNo").trim();
        JSONObject emailOwner = store().userByEmail(email);
        JSONObject mobileOwner = store().userByMobile(mobile);
        if (user == null)
            error = "Invalid credentials";
        else if (r.intParam("ddlFullName", 0) < 1 || r.intParam("ddlFullName", 0) > 3)
            error = "Select Title";
        else if (r.get("txtFirstName").trim().isEmpty())
            error = "Enter First Name";
        else if (r.get("txtLastName").trim().isEmpty())
            error = "Enter Last Name";
        else if (!mobile.matches("\\d{10}"))
            error = "Mobile Number must be 10 digits long";
        else if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            error = "Email is not valid";
        else if (emailOwner != null && emailOwner != user)
            error = "Email Id already exists";
        else if (mobileOwner != null && mobileOwner != user)
            error = "Mobile Number already exists";
        else if (r.get("txtPanNo").trim().isEmpty())
            error = "Enter PAN No";
        if (error != null)
            return Reply.json(Json.obj("msg", error, "success", false));
        Json.put(user, "title", r.intParam("ddlFullName", 1));
        Json.put(user, "firstname", r.get("txtFirstName").trim());
        Json.put(user, "middlename", r.get("txtMiddleName").trim());
        Json.put(user, "lastname", r.get("txtLastName").trim());
        Json.put(user, "companyname", r.get("txtCompanyName").trim());
        Json.put(user, "officephone", r.get("txtContactNo").trim());
        Json.put(user, "mobileno", mobile);
        Json.put(user, "email", email);
        Json.put(user, "panno", r.get("txtPanNo").trim());
        Json.put(user, "gstin", r.get("txtGstin").trim());
        return Reply.json(Json.obj("msg", "Account information updated successfully", "success", true));
    }

    static Reply updatePassword(Request r) {
        JSONObject user = signedIn(r);
        String newPassword = r.get("txtNewpassword");
        if (user == null)
            return Reply.json(Json.obj("msg", "Current password is wrong", "error", 1));
        if (newPassword.length() < 8)
            return Reply.json(Json.obj("msg", "Password must be at least 8 characters long", "error", 1));
        Json.put(user, "password", newPassword);
        return Reply.json(Json.obj("msg", "Password changed successfully", "error", 0));
    }

    static Reply updateShippingAddress(Request r) {
        return updateAddress(r, "Shipping", "ship", "shippincode");
    }

    static Reply updateBillingAddress(Request r) {
        return updateAddress(r, "Billing", "", "pincode");
    }

    /**
     * Stores txt{Kind}Address1..3, ddl{Kind}Country/State/City and txt{Kind}Pincode into the
     * user's [ship]address1..3, fk[ship]countryid/stateid/cityid and pincode/shippincode.
     */
    private static Reply updateAddress(Request r, String kind, String prefix, String pincodeKey) {
        JSONObject user = signedIn(r);
        String country = r.get("ddl" + kind + "Country"), state = r.get("ddl" + kind + "State"), city = r.get("ddl" + kind + "City");
        String pincode = r.first("txt" + kind + "Pincode", "txt" + kind + "PinCode").trim();
        String error = user == null ? "Invalid credentials"
                : r.get("txt" + kind + "Address1").trim().isEmpty() ? "Enter Address"
                : placeError(country, state, city) != null ? placeError(country, state, city)
                : pincode.isEmpty() ? "Enter Pincode" : null;
        if (error != null)
            return Reply.json(Json.obj("msg", error, "success", false));
        for (int i = 1; i <= 3; i++)
            Json.put(user, prefix + "address" + i, r.get("txt" + kind + "Address" + i).trim());
        Json.put(user, "fk" + prefix + "countryid", Integer.parseInt(country.trim()));
        Json.put(user, "fk" + prefix + "stateid", Integer.parseInt(state.trim()));
        Json.put(user, "fk" + prefix + "cityid", Integer.parseInt(city.trim()));
        Json.put(user, pincodeKey, pincode);
        return Reply.json(Json.obj("msg", kind + " address updated successfully", "success", true));
    }
}
