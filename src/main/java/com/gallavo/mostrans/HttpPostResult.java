package com.gallavo.mostrans;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * POST (empty body; the parameters are in the address) of params[0]; the reply body decoded with
 * the charset params[1], or "" on any failure.
 */
public class HttpPostResult extends HttpGetResult {

    @Override
    protected void send(HttpURLConnection connection) throws IOException {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.getOutputStream().close();
    }
}
