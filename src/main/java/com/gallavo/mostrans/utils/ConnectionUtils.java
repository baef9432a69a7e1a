package com.gallavo.mostrans.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The app API address and the network helpers shared by the screens.
 */
public class ConnectionUtils {

    /**
     * Base address of the app API; paths are appended to it without a slash. MainActivity replaces
     * it at run time with the address from the config sheet.
     */
    public static String API_URL = "http://api.mostrans.example/";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * The address a request is sent to. When the system property "mostrans.server" is set (e.g.
     * http://127.0.0.1:8089) the request goes to "<server>/<host of url>/<path and query of url>"
     * (scheme and port dropped); otherwise url is returned unchanged.
     */
    public static String redirect(String url) {
        String server = System.getProperty("mostrans.server");
        if (server == null || server.isEmpty() || url == null) {
            return url;
        }
        int schemeEnd = url.indexOf("://");
        if (schemeEnd < 0) {
            return url;
        }
        String rest = url.substring(schemeEnd + 3);
        int authorityEnd = rest.length();
        for (int i = 0; i < rest.length(); i++) {
            char c = rest.charAt(i);
            if (c == '/' || c == '?' || c == '#') {
                authorityEnd = i;
                break;
            }
        }
        String host = rest.substring(0, authorityEnd);
        host = host.substring(host.lastIndexOf('@') + 1);
        int portStart = host.lastIndexOf(':');
        if (portStart >= 0) {
            host = host.substring(0, portStart);
        }
        String pathAndQuery = rest.substring(authorityEnd);
        if (!pathAndQuery.startsWith("/")) {
            pathAndQuery = "/" + pathAndQuery;
        }
        if (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server + "/" + host + pathAndQuery;
    }
}
