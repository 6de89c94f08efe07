package fr.beldelin.wear.watch.frameworkmobile.utils;

import android.content.res.Configuration;

import fr.beldelin.wear.watch.framework.AbstractApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 15000;

    private Utils() {
    }

    /**
     * Opens a GET connection. The caller reads its input stream and disconnects it.
     */
    public static HttpURLConnection openUrlConnection(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        // Some services (met.no) refuse requests that do not say who is asking.
        connection.setRequestProperty("User-Agent", AbstractApplication.getInstance().getPackageName());
        return connection;
    }

    /**
     * Opens a POST connection with an empty body; the request is sent when the caller reads the
     * answer.
     */
    public static HttpURLConnection openPostUrlConnection(String url) throws IOException {
        HttpURLConnection connection = openUrlConnection(url);
        connection.setRequestMethod("POST");
        return connection;
    }

    public static boolean isNightMode() {
        int uiMode = AbstractApplication.getInstance().getResources().getConfiguration().uiMode;
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }
}
