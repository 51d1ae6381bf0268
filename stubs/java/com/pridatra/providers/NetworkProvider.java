/*
 * Stand-in for part of the Pridatra driver SDK, whose core is not served: the network provider
 * that AbstractDriveManager.getNetworkProvider returns, with the postSync call MemoryMonitor makes.
 */
package com.pridatra.providers;

import android.util.Base64;

import com.pridatra.internal.Log;
import com.pridatra.model.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends JSON by HTTP POST on the calling thread.
 */
public class NetworkProvider {
    private static final String TAG = "NetworkProvider";
    private static final int TIMEOUT_MS = 30000;

    public NetworkProvider() {
    }

    /**
     * Posts body as JSON to url and waits for the reply. When both credential parts are non-empty
     * they go as HTTP Basic authorization "id:token". A request that fails before any reply gives
     * status 0 and the error text as the body.
     */
    public Response postSync(String url, String body, String credentialId, String credentialToken) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            if (credentialId != null && !credentialId.isEmpty()
                    && credentialToken != null && !credentialToken.isEmpty()) {
                String pair = credentialId + ":" + credentialToken;
                connection.setRequestProperty("Authorization", "Basic "
                        + Base64.encodeToString(pair.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
            }

            byte[] data = (body == null ? "" : body).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            // Replies of 400 and above come on the error stream, which may be absent.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, readAll(in));
        } catch (IOException | RuntimeException e) {
            Log.warn(TAG, "POST to " + url + " failed: " + e);
            return new Response(0, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
