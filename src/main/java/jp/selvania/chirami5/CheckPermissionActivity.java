package jp.selvania.chirami5;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.PermissionChecker;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Opened by FriendActivity while a runtime permission is missing. It asks for the missing ones
 * and goes back to the friends screen once all are granted.
 */
public class CheckPermissionActivity extends Activity {

	/**
	 * onRequestPermissionsResult ignores any other request code, so results of requests made
	 * elsewhere never open the friends screen.
	 */
	private static final int REQUEST_PERMISSIONS = 1;

	// The permissions FriendActivity checks on resume.
	private static final String[] PERMISSIONS = {
			android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
			android.Manifest.permission.GET_ACCOUNTS };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_permission_layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Granted in the system settings meanwhile: straight back to the friends screen.
		if (getMissingPermissions().isEmpty()) {
			startFriendActivity();
		}
	}

	/**
	 * Permissions not yet granted, in the order of PERMISSIONS. The list is empty once all are
	 * granted.
	 */
	private ArrayList<String> getMissingPermissions() {
		ArrayList<String> missing = new ArrayList<String>();
		for (String permission : PERMISSIONS) {
			if (PermissionChecker.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing;
	}

	private void startFriendActivity() {
		startActivity(new Intent(getApplicationContext(), FriendActivity.class));
		// Finishing keeps this screen out of the back stack, so Back from the friends screen does
		// not return here.
		finish();
	}

	public void clickAuthorization(View v) {
		ArrayList<String> missing = getMissingPermissions();
		// Only the missing permissions are asked for, so the system dialog never shows one that is
		// already granted.
		requestPermissions(missing.toArray(new String[missing.size()]), REQUEST_PERMISSIONS);
	}

	public void clickClose(View v) {
		// Closes without granting. FriendActivity may open this screen again while a permission is
		// missing.
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != REQUEST_PERMISSIONS) {
			return;
		}
		// This checks the granted state again instead of reading grantResults. A permission
		// granted by other means therefore counts as well.
		if (getMissingPermissions().isEmpty()) {
			startFriendActivity();
		} else {
			Toast.makeText(this, R.string.label_message_permission_check_error, Toast.LENGTH_LONG).show();
		}
	}
}
