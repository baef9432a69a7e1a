package com.gallavo.mostrans;

import android.os.AsyncTask;

import com.gallavo.mostrans.utils.ConnectionUtils;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * GET of params[0]; the reply body decoded with the charset params[1], or "" on any failure.
 */
public class HttpGetResult extends AsyncTask<String, Void, String> {

    private static final int TIMEOUT_MS = 10000;

    @Override
    protected String doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(ConnectionUtils.redirect(params[0])).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            send(connection);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "";
            }
            StringBuilder body = new StringBuilder();
            try (Reader reader = new InputStreamReader(connection.getInputStream(), params[1])) {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    body.append(buffer, 0, n);
                }
            }
            return body.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Sends the request; a plain GET needs nothing more. */
    protected void send(HttpURLConnection connection) throws IOException {
    }
}
