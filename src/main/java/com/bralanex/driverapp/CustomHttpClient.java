package com.bralanex.driverapp;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The app's one HTTP transport: a form POST over HttpURLConnection.
 */
public class CustomHttpClient {

    /** Time allowed to open the connection. */
    private static final int CONNECT_TIMEOUT_MS = 30 * 1000;
    /**
     * Time allowed between bytes of the response. Image uploads send a few megabytes of base64,
     * so this is longer than the connect timeout.
     */
    private static final int READ_TIMEOUT_MS = 60 * 1000;

    /**
     * POSTs body (already form-encoded, see CreatePostString) to url as
     * application/x-www-form-urlencoded and returns the response body as UTF-8 text.
     *
     * @throws java.net.SocketTimeoutException when the connect or read timeout passes
     * @throws IOException on a network failure or a response code outside 200-299
     */
    public static String executeHttpPost(String url, String body) throws Exception {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            byte[] data = (body == null ? "" : body).getBytes("UTF-8");
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
                out.flush();
            } finally {
                out.close();
            }

            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode > 299) {
                Log.e("CustomHttpClient", "HTTP " + responseCode + " from " + url);
                throw new IOException("HTTP " + responseCode + " from " + url);
            }

            InputStream in = connection.getInputStream();
            try {
                return readAll(in);
            } finally {
                in.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toString("UTF-8");
    }
}
