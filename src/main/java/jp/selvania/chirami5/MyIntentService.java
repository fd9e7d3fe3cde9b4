package jp.selvania.chirami5;

import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import jp.selvania.chirami5.gcm.ServerUtilities;

/**
 * Started by FriendActivity when the push token differs from the stored one; registers the token
 * with the app's push server off the main thread.
 */
public class MyIntentService extends IntentService {

	public MyIntentService() {
		// The name is given to the worker thread of this service.
		super("MyIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String token = FirebaseInstanceId.getInstance().getToken();
		// getToken is null until Firebase has a token. Nothing is registered this time, and the
		// stored token stays as it was.
		if (token != null) {
			ServerUtilities.register(getApplicationContext(), token);
		}
	}
}
