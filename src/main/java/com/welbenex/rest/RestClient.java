package com.welbenex.rest;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends one HTTP request and reads its answer, with HTTP Basic credentials when authorized.
 */
public class RestClient {
    private String host;
    private String credentials;

    /**
     * An answer: its HTTP status and body.
     */
    public static class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /**
     * The host the API lives on, named in the message of a failed connection.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void authorize(String username, String password) {
        credentials = Base64.encodeToString((username + ":" + password).getBytes(), Base64.NO_WRAP);
    }

    /**
     * Blocks until the answer is read, so it must not run on the main thread. A form is sent as
     * the body when it is not null.
     */
    public Response execute(String method, String url, String form, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (credentials != null) {
                connection.setRequestProperty("Authorization", "Basic " + credentials);
            }
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            if (form != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                OutputStream out = connection.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
                in.close();
            }
            return new Response(status, body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }
}
