/*
 * Acts as a trampoline for VIEW intents: the query part of the incoming URI is read as a command
 * word. The command selects a system settings screen, an app launch, an app's details page, or a
 * store listing. A missing action, a missing query or an unknown command opens FriendActivity. For
 * "application_" and "appdetails_" commands, ViewManager.getPkgByApp maps a name to a package.
 * onCreate ends in finish(), so this activity never stays on screen.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

public class SchemeReceiveActivity extends Activity {

	/**
	 * Used only to resolve a package name in the application_ and appdetails_ branches.
	 */
	ViewManager vm;

	/**
	 * Starts as "" so the equals and startsWith checks below never see null when no VIEW action
	 * arrives.
	 */
	String open_data = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// ViewManagerのインスタンス化
		vm = new ViewManager(getApplicationContext());

        if (getIntent().getAction() != null) {
            if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                open_data = getIntent().getData().getQuery();
                // URI without a query falls through to the default screen
                if (open_data == null) {
                    open_data = "";
                }
            }
        }

        // getQuery returns the whole decoded query string, so the command must be the entire
        // query, for example "?notificationlistener_settings" and not
        // "?cmd=notificationlistener_settings".
        if (open_data.equals("notificationlistener_settings")) {
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Intent i2 = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(i2);
            }
        } else if (open_data.equals("accessibility_settings")) {
            Intent i = new Intent("android.settings.ACCESSIBILITY_SETTINGS");
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                Intent i2 = new Intent(android.provider.Settings.ACTION_SETTINGS);
                startActivity(i2);
            }
        } else if (open_data.equals("line_application")) {
            String pkgName = getResources().getString(R.string.line_package);
            PackageManager mPackageMgr = this.getPackageManager();
            // The broad catch covers any failure to start the launch intent and sends the user to
            // the store listing for the same package instead.
            Intent appintent = mPackageMgr.getLaunchIntentForPackage(pkgName);
            try { 
                startActivity(appintent);
            } catch (Exception e) {
                Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
                startActivity(storeintent);
            }
        } else if (open_data.equals("line_details")) {
            String pkgName = getResources().getString(R.string.line_package);
            Uri uri = Uri.fromParts("package", pkgName, null);
            // Unlike the launch branches, this one has no catch around startActivity.
            Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
            startActivity(i);
        } else if (open_data.startsWith("application_")) {
            // replace removes every occurrence, not only the prefix. "application_foo" becomes
            // "foo".
            String appName = open_data.replace("application_", "");
            String pkgName = vm.getPkgByApp(appName);
            PackageManager mPackageMgr = this.getPackageManager();
            // An empty package means the name did not resolve. Nothing is started, and the
            // activity simply finishes.
            if (!pkgName.equals("")) {
                Intent appintent = mPackageMgr.getLaunchIntentForPackage(pkgName);
                try {
                    startActivity(appintent);
                } catch (Exception e) {
                    Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
                    startActivity(storeintent);
                }
            }
        } else if (open_data.startsWith("appdetails_")) {
            String appName = open_data.replace("appdetails_", "");
            String pkgName = vm.getPkgByApp(appName);
            if (!pkgName.equals("")) {
                Uri uri = Uri.fromParts("package", pkgName, null);
                Intent i = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", uri);
                startActivity(i);
            }
        } else {
            Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
            startActivity(intent);
        }
		// This runs after every branch, including the ones that start nothing.
		finish();
	}

}
