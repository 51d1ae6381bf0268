package com.bralanex.driverapp;

import android.util.Log;
import android.util.Pair;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

/**
 * Builds an application/x-www-form-urlencoded request body from name/value pairs.
 */
public class CreatePostString {

    /**
     * Gives "name=value&name=value" in list order. Names and values are turned into text with
     * String.valueOf (so an Integer 10 is sent as "10" and a null value as "null") and then
     * URL-encoded as UTF-8, so base64 text keeps its '+', '/', '=' and line breaks. A null list
     * gives "" and null entries are skipped.
     */
    public static String createPostString(List<? extends Pair> pairs) {
        StringBuilder result = new StringBuilder();
        if (pairs == null) {
            return "";
        }
        for (Pair pair : pairs) {
            if (pair == null) {
                continue;
            }
            if (result.length() > 0) {
                result.append("&");
            }
            result.append(encode(String.valueOf(pair.first)));
            result.append("=");
            result.append(encode(String.valueOf(pair.second)));
        }
        return result.toString();
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so this is not reached.
            Log.e("error", "encoding issue in CreatePostString", e);
            return value;
        }
    }
}
