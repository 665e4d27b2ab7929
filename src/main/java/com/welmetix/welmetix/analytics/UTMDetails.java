package com.welmetix.welmetix.analytics;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the utm_ parameters of a deep link or referrer. The last non-empty set is kept for the
 * process and sent as "utm_params" with settings and in-app stats.
 */
public class UTMDetails {
    /**
     * Shared by every instance and replaced only by a non-empty result, never cleared.
     */
    public static JSONObject utmJSONReceivedInSDK;

    /**
     * "scheme://host/path?a=1&b=2#frag" gives ["a=1", "b=2"]; text without '?' is split as a
     * whole, e.g. a referrer string "utm_source=x&utm_medium=y".
     */
    public String[] splitReferrerData(String referrer) {
        if (referrer == null) {
            return new String[0];
        }
        String query = referrer;
        int queryStart = query.indexOf('?');
        if (queryStart >= 0) {
            // Only the first '?' counts; any later '?' stays in the query.
            query = query.substring(queryStart + 1);
        }
        int fragmentStart = query.indexOf('#');
        if (fragmentStart >= 0) {
            query = query.substring(0, fragmentStart);
        }
        if (query.isEmpty()) {
            return new String[0];
        }
        return query.split("&");
    }

    /**
     * Keeps only the decoded utm_ pairs; never returns null.
     */
    public JSONObject parseReferrerToJSON(String[] pairs) throws UnsupportedEncodingException, JSONException {
        JSONObject utmJson = new JSONObject();
        if (pairs != null) {
            for (String pair : pairs) {
                int separator = pair.indexOf('=');
                // URLDecoder turns '+' into a space and throws on a bad % escape.
                // "utm_source=news+letter" gives "news letter", and a pair without '=' gets an
                // empty value.
                String key = URLDecoder.decode(separator >= 0 ? pair.substring(0, separator) : pair, "UTF-8");
                String value = separator >= 0 ? URLDecoder.decode(pair.substring(separator + 1), "UTF-8") : "";
                if (key.startsWith("utm_")) {
                    // A repeated key keeps its last value.
                    utmJson.put(key, value);
                }
            }
        }
        // A link with no utm_ pairs leaves the earlier set in place.
        if (utmJson.length() > 0) {
            utmJSONReceivedInSDK = utmJson;
        }
        return utmJson;
    }
}
