package jp.selvania.chirami5.gcm;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.selvania.chirami5.utils.Logger;

/**
 * Talks to the app's push server.
 */
public final class ServerUtilities {

    private static final String TAG = "ServerUtilities";

    /**
     * The system property that points the app at a push server; CommonUtilities.SERVER_URL when unset.
     */
    public static final String PROP_SERVER_URL = "chirami5.server.url";

    private ServerUtilities() {
    }

    /**
     * Posts the token to the server's /register; only a 200 answer stores it, so a refused or
     * unreachable server leaves the stored token as it was.
     */
    public static void register(Context context, String token) {
        // The property is read on every call, so setting it at run time takes effect for the next
        // registration.
        String serverUrl = System.getProperty(PROP_SERVER_URL, CommonUtilities.SERVER_URL) + "/register";
        HttpURLConnection conn = null;
        try {
            // The token is form-encoded, so characters such as +, / and = reach the server
            // unchanged.
            byte[] body = ("regId=" + URLEncoder.encode(token, "UTF-8")).getBytes("UTF-8");
            conn = (HttpURLConnection) new URL(serverUrl).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            // With both timeouts, a silent server ends in an IOException after 10 s instead of
            // holding the service thread.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            // The body must be complete and closed before getResponseCode, which sends the request
            // and waits for the answer.
            out.close();
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Logger.v(TAG, "register refused: " + status);
                return;
            }
        } catch (IOException e) {
            Logger.v(TAG, "register failed: " + e);
            return;
        } finally {
            // Disconnect also runs on the early returns for a refused or failed request.
            if (conn != null) {
                conn.disconnect();
            }
        }
        // This is reached only after a 200 answer.
        CommonUtilities.storeRegistrationId(context, token);
    }
}
