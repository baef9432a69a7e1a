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
     * http://127.0.0.1:8089) the request goes to "<server>/<host of url>/<path and query of url>";
     * otherwise url is returned unchanged.
     */
    public static String redirect(String url) {
        String server = System.getProperty("mostrans.server");
        if (server == null || url == null || !url.contains("://")) {
            return url;
        }
        return server + "/" + url.substring(url.indexOf("://") + 3);
    }
}
