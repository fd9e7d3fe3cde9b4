/*
 * Acts as a pass-through screen opened with "app" and "name" extras: it clears a notification,
 * stamps the current time into the f_accesstime column of the matching friend row through the
 * content provider, opens LogActivity with the same extras and finishes at once. A separate path,
 * startAppDisconnection, turns off mobile data and Wi-Fi and records in default SharedPreferences
 * the app each cut was made for. It then waits, checks connectivity and launches the target app
 * through startApp only when no Wi-Fi or mobile network is still connected. Mobile data is read
 * and switched by reflection on ConnectivityManager's internal mService object.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import jp.selvania.chirami5.TableColumns.LineMessage;
import jp.selvania.chirami5.utils.Logger;

public class StartAppActivity extends Activity {
	/**
	 * Created in onCreate; startApp uses it to turn an app key into a package name, so startApp
	 * relies on onCreate having run first.
	 */
	ViewManager vm;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		vm = new ViewManager(getApplicationContext());

		String app = "";
		String name = "";
		Intent intent = getIntent();
		if (intent != null) {
			app = intent.getStringExtra("app");
			name = intent.getStringExtra("name");
		}

		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification posted under the app_name resource id, so the entry leaves the
		// status bar once this screen is reached.
		manager.cancel(R.string.app_name);

		ContentValues values = new ContentValues();
		values.put(LineMessage.COL_ACCESSTIME, System.currentTimeMillis());
		// Updates only rows of the friend path whose f_app and f_name both equal the extras, for
		// example app "x" and name "y"; no matching row means nothing changes.
		getContentResolver().update(Uri.parse("content://jp.selvania.chirami5/" + LineMessage.TBNAME + "/" + LineMessage.TBL_FRIEND), values,
				LineMessage.COL_APP + " = ? and " + LineMessage.COL_NAME + " = ?",
				new String[] { app, name });

		boolean startAppState = false;

		// With startAppState set to false just above, this branch runs on each launch, so the log
		// screen always opens for the given app and name.
		if(!startAppState) {
			Intent tenkawaIntent = new Intent(getApplicationContext(), LogActivity.class);
			tenkawaIntent.putExtra("app", app);
			tenkawaIntent.putExtra("name", name);
			startActivity(tenkawaIntent);
		}

		// The activity shows nothing itself; finishing here keeps it off the back stack.
		finish();
	}

	/**
	 * Stores the app name under the "MobileDataDisconnection" key; commit writes synchronously, so
	 * the getter sees the new value on the next line.
	 */
	private void setMobileDataDisconnection(String app) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		sp.edit().putString("MobileDataDisconnection", app)
				.commit();
	}

	/**
	 * An empty string means no app is recorded, because "" is the default when the key is absent.
	 */
	private String getMobileDataDisconnection() {
		String app = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("MobileDataDisconnection", "");
		return app;
	}

	/**
	 * Same pattern as the mobile data record, under the "WifiDisconnection" key.
	 */
	private void setWifiDisconnection(String app) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(this);
		sp.edit().putString("WifiDisconnection", app).commit();
	}

	private String getWifiDisconnection() {
		String app = PreferenceManager.getDefaultSharedPreferences(this)
				.getString("WifiDisconnection", "");
		return app;
	}

	/**
	 * 通信状態を取得
	 */
	private boolean getNetworkState() {
		boolean nwstate = false;

		ConnectivityManager conman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		/* ネットワーク情報を取得 */
		NetworkInfo nInfo = conman.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no active network, which leaves nwstate
		// false.
		if (nInfo != null) {
			/* ネットワークに接続されていれば */
			if (nInfo.isConnected()) {
				/* 接続されているネットワークのタイプを取得 */
				Logger.v("test", "NetworkInfo:" + nInfo.getTypeName());
				// Only a connected "WIFI" or mobile network ("MOBILE", in any case) counts; any other
				// connected type returns false.
				if (nInfo.getTypeName().equals("WIFI")) {
					/* WIFIであれば */
					nwstate = true;
				} else if (nInfo.getTypeName().equalsIgnoreCase("mobile")) {
					/* モバイル網であれば */
					nwstate = true;
				}
			}
		}
		return nwstate;
	}

	/**
	 * データ通信 切断/接続
	 */
	private void setMobileDataEnabled(boolean state) {
		// Reaches the internal service object behind ConnectivityManager and calls its
		// setMobileDataEnabled(boolean); every listed exception is only printed, so the caller
		// gets no sign whether the switch happened.
		ConnectivityManager conman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		try {
			/* ConnectivityManagerのmServiceを取得 */
			Field iConnectivityManagerField = Class.forName(
					conman.getClass().getName())
					.getDeclaredField("mService");
			/* 暗黙的に無条件にアクセスを許可させる */
			iConnectivityManagerField.setAccessible(true);
			/* 取得した値をもとにオブジェクトを作成する */
			Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			// Resolves the concrete runtime class of the service object, and getDeclaredMethod
			// looks only at methods declared on that exact class, not inherited ones.
			Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());

			/* setMobileDataEnabledメソッドの呼び出し */
			Method setMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
			setMobileDataEnabledMethod.setAccessible(true);

			/* データ通信を切り替える */
			setMobileDataEnabledMethod.invoke(iConnectivityManager, state);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
	}

	/**
	 * データ通信 接続状態の取得
	 */
	private boolean getMobileDataEnabled() {
		// Starts as true, so if any reflective step fails the method reports data as on;
		// startAppDisconnection will then try to switch it off and record the app.
		boolean mobileDataEnabled = true;

		ConnectivityManager conman = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);

		try {
			/* ConnectivityManagerのmServiceを取得 */
			Field iConnectivityManagerField = Class.forName(
					conman.getClass().getName())
					.getDeclaredField("mService");
			/* 暗黙的に無条件にアクセスを許可させる */
			iConnectivityManagerField.setAccessible(true);
			/* 取得した値をもとにオブジェクトを作成する */
			Object iConnectivityManager = iConnectivityManagerField
					.get(conman);
			Class<?> iConnectivityManagerClass = Class
					.forName(iConnectivityManager.getClass().getName());

			/* getMobileDataEnabledメソッドの呼び出し */
			Method getMobileDataEnabledMethod = iConnectivityManagerClass
					.getDeclaredMethod("getMobileDataEnabled");
			getMobileDataEnabledMethod.setAccessible(true);

			/* データ通信接続状態を保持する */
			mobileDataEnabled = (Boolean) getMobileDataEnabledMethod
					.invoke(iConnectivityManager);

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}

		return mobileDataEnabled;
	}


    /**
     * アプリを起動
     */
    public void startApp(String getApp) {
        // An app with no known package ("" from getPkgByApp) makes this method do nothing.
        String pkgName = vm.getPkgByApp(getApp);
    	if (!pkgName.equals(""))
    	{
	        PackageManager mPackageMgr = getPackageManager();

	        Intent appintent = mPackageMgr.getLaunchIntentForPackage(pkgName);
			// Any exception from launching falls through to the store page for the same package
			// name.
			try {
				startActivity(appintent);
			} catch (Exception e) {
				// 起動できなければストアのページを開く
				Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
				startActivity(storeintent);
			}
    	}
    }

	/**
	 * 通信切断、アプリを起動
	 */
	public boolean startAppDisconnection(String app) {
		// Returns true only when the connectivity check after the wait finds neither Wi-Fi nor
		// mobile connected; the target app is launched only in that case.
		boolean ret = false;

		Logger.v("test", "getMobileDataEnabled:" + getMobileDataEnabled());

		// When data is already off, the app is recorded only if an earlier record exists. For
		// example, with data off and the key holding "", nothing is stored; with the key holding
		// "a", it becomes the new app.
		if (getMobileDataEnabled()) {
			/* データ接続中であれば */
			/* データ接続を切る */
			setMobileDataEnabled(false);
			/* 再開をしたアプリを保存 */
			setMobileDataDisconnection(app);

		} else {
			/* すでにデータ接続が切れていれば */
			if (!getMobileDataDisconnection().equals("")) {
				/* 再開をしたアプリを保存 */
				setMobileDataDisconnection(app);
			}
		}

		Logger.v("test", "getMobileDataDisconnection:"
				+ getMobileDataDisconnection());

		/* WIFIを取得する */
		WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
		Logger.v("test", "isWifiEnabled:" + wifi.isWifiEnabled());
		// Mirrors the mobile data steps: switch Wi-Fi off and record the app, or, if Wi-Fi is
		// already off, overwrite only an existing non-empty record.
		if (wifi.isWifiEnabled()) {
			/* WIFIが接続されていれば */
			/* WIFIを切る */
			wifi.setWifiEnabled(false);
			/* 再開をしたアプリを保存 */
			setWifiDisconnection(app);
		} else {
			/* すでにWIFIが切れていれば */
			if (!getWifiDisconnection().equals("")) {
				/* 再開をしたアプリを保存 */
				setWifiDisconnection(app);
			}
		}
		Logger.v("test", "getWifiDisconnection:" + getWifiDisconnection());

		/* 通信が切れるのを確認する時間 */
		try {
			// Blocks the calling thread for 2000 ms so the radios have time to drop before the
			// state is read; an interrupt only shortens the wait.
			Thread.sleep(2000);
		} catch (InterruptedException e) {
		}

		/* 接続状態を取得する */
		if (getNetworkState()) {
			/* 失敗 */
			Logger.v("test", "通信切断失敗");
			// Still connected over Wi-Fi or mobile after the wait: the user is told, and the app
			// is not launched.
			Toast.makeText(this, R.string.toast_disconnection_failure,
					Toast.LENGTH_LONG).show();
		} else {
			/* 成功 */
			Logger.v("test", "通信切断成功");
			Toast.makeText(this, R.string.toast_disconnection_success,
					Toast.LENGTH_LONG).show();
			startApp(app);
			ret = true;
		}
		return ret;
	}
}
