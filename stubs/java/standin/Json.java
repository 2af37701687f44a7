// Part of the stand-in for the app's server, that can't be had.
// This file: small helpers over org.json (whose put throws a checked exception).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class Json {

    private Json() {
    }

    /** An object from key, value, key, value, ... */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2)
            put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
        }
    }

    static JSONArray arr(Collection<?> values) {
        JSONArray array = new JSONArray();
        for (Object value : values)
            array.put(value);
        return array;
    }

    /** The objects of an array (a missing array gives none). */
    static List<JSONObject> list(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        if (array != null)
            for (int i = 0; i < array.length(); i++)
                list.add(array.optJSONObject(i));
        return list;
    }

    /** The value as a string ("" when missing): ids are compared as strings. */
    static String s(JSONObject json, String key) {
        return json.isNull(key) ? "" : json.optString(key);
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON: " + e.getMessage(), e);
        }
    }
}
