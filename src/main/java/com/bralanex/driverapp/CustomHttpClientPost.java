package com.bralanex.driverapp;

import android.util.Pair;

import java.util.List;

/**
 * Form POSTs from a list of name/value pairs: the body is built by CreatePostString and sent by
 * CustomHttpClient.
 */
public class CustomHttpClientPost {

    /**
     * POSTs params as a form to url and returns the response text.
     *
     * @throws java.net.SocketTimeoutException when the server does not answer in time
     * @throws Exception on any other network failure or a non-2xx response
     */
    public static String executeHttpPost(String url, List<Pair> params) throws Exception {
        return CustomHttpClient.executeHttpPost(url, CreatePostString.createPostString(params));
    }

    /**
     * Same POST, for replies that are a single value such as an image address: the text is
     * returned trimmed, so a trailing line break does not end up in the URL.
     */
    public static String executeHttpRequest(String url, List<Pair> params) throws Exception {
        String response = executeHttpPost(url, params);
        return response == null ? null : response.trim();
    }
}
