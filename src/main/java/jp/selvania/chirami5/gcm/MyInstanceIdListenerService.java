/*
 * Receives token refresh callbacks, reads the current token from FirebaseInstanceId, logs it and
 * passes it with the application context to ServerUtilities.register.
 */
package jp.selvania.chirami5.gcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import jp.selvania.chirami5.utils.Logger;

public class MyInstanceIdListenerService extends FirebaseInstanceIdService {

    public static final String TAG = MyInstanceIdListenerService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        Logger.v(TAG, "FCM_TOKEN:" + token);
        ServerUtilities.register(getApplicationContext(), token);
    }
}
