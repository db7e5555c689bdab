/*
 * Turns a URL into a request URL by adding the signed-in user's credentials and the caller's
 * parameters as its query.
 */
package com.cyvofen.im.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuthUtil {

    /**
     * Appends the params and the signed-in user's token and id to the URL as its query, each
     * value URL-encoded.
     */
    public static String generate(String url, Map<String, String> params, String token, String userId) {
        // LinkedHashMap keeps the caller's parameter order, with token and userId added last. A
        // caller key named token or userId is overwritten but keeps its earlier position.
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (params != null) {
            query.putAll(params);
        }
        query.put("token", token);
        query.put("userId", userId);
        StringBuilder sb = new StringBuilder(url);
        char separator = '?';
        try {
            for (Map.Entry<String, String> entry : query.entrySet()) {
                // Null values are skipped, and the separator changes to & after the first pair
                // written. For example, ("/a", {q: "x y"}, "t", null) gives /a?q=x+y&token=t.
                if (entry.getValue() != null) {
                    sb.append(separator).append(entry.getKey()).append('=')
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to be thrown.
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
