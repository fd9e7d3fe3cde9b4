/*
 * A settings screen with six checkboxes. Each one mirrors an int flag in the default
 * SharedPreferences, where 0 means checked and 1 means unchecked. onCreate reads each flag into
 * its box before registering the listener, and onCheckedChanged writes the new state back through
 * the matching setter. The screen also shows the app's version name and offers click handlers: a
 * dialog, two FAQ screens, sharing, a store review and a privacy page. Each handler reports a
 * Google Analytics event through the tracker created in onCreate, and onStart sends a screen-view
 * hit.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class SettingActivity extends Activity implements CompoundButton.OnCheckedChangeListener {

	/**
	 * Created in onCreate, so it is set before onStart and before any click handler runs.
	 * sendAnalyticsEvent still checks it for null.
	 */
	private Tracker mGaTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Google Analyticsの初期化
		mGaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
		// ContentViewの設定
		setContentView(R.layout.activity_setting);

		// GUI部品の取得
		CheckBox statusEmoji = (CheckBox) findViewById(R.id.statusEmoji);
		// The mapping is inverted: a stored 0 shows as checked. EmojiState defaults to 0, so on a
		// fresh install the box starts checked.
		if(getEmojiState() == 0){
			statusEmoji.setChecked(true);
		}else{
			statusEmoji.setChecked(false);
		}
		// The listener is attached only after setChecked, so setting the initial state does not
		// write the value straight back to preferences.
		statusEmoji.setOnCheckedChangeListener(this);

		CheckBox statusNotice = (CheckBox) findViewById(R.id.statusNotice);
		if(getNotificationState() == 0){
			statusNotice.setChecked(true);
		}else{
			statusNotice.setChecked(false);
		}
		statusNotice.setOnCheckedChangeListener(this);

		CheckBox statusPopup = (CheckBox) findViewById(R.id.statusPopup);
		// PopupState defaults to 1 (see getPopupState), so on a fresh install this box starts
		// unchecked. ArrivalState works the same way.
		if(getPopupState() == 0){
			statusPopup.setChecked(true);
		}else{
			statusPopup.setChecked(false);
		}
		statusPopup.setOnCheckedChangeListener(this);

		CheckBox statusUnread = (CheckBox) findViewById(R.id.statusUnread);
		if(getUnreadState() == 0){
			statusUnread.setChecked(true);
		}else{
			statusUnread.setChecked(false);
		}
		statusUnread.setOnCheckedChangeListener(this);

		CheckBox statusArrival = (CheckBox) findViewById(R.id.statusArrival);
		if(getArrivalState() == 0){
			statusArrival.setChecked(true);
		}else{
			statusArrival.setChecked(false);
		}
		statusArrival.setOnCheckedChangeListener(this);

		CheckBox statusClose = (CheckBox) findViewById(R.id.statusClose);
		if(getCloseState() == 0){
			statusClose.setChecked(true);
		}else{
			statusClose.setChecked(false);
		}
		statusClose.setOnCheckedChangeListener(this);

		String versionName = "";
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packageInfo;
			// When the package lookup fails, the exception is swallowed and the version label
			// stays empty.
			packageInfo = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		TextView infoVersion = (TextView) findViewById(R.id.infoVersion);
		infoVersion.setText(versionName);
	}

	@Override
	public void onStart(){
		super.onStart();
		// Sends one hit per start, so returning to this screen counts again.
		mGaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop(){
		super.onStop();
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Dispatches on the view id. An id outside these six is ignored.
		int id = buttonView.getId();

		if(id == R.id.statusEmoji){
			if(isChecked){
				setEmojiState(0);
			}else{
				setEmojiState(1);
			}

		}else if(id == R.id.statusNotice){
			if(isChecked){
				setNotificationState(0);
			}else{
				setNotificationState(1);
			}

		}else if(id == R.id.statusPopup){
			if(isChecked){
				setPopupState(0);
			}else{
				setPopupState(1);
			}

		}else if(id == R.id.statusUnread){
			if(isChecked){
				setUnreadState(0);
			}else{
				setUnreadState(1);
			}

		}else if(id == R.id.statusArrival){
			if(isChecked){
				setArrivalState(0);
			}else{
				setArrivalState(1);
			}

		}else if(id == R.id.statusClose){
			if(isChecked){
				setCloseState(0);
			}else{
				setCloseState(1);
			}

		}
	}
	private void setEmojiState(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// commit() writes synchronously before returning. Each setter opens its own editor and
		// writes a single key.
		sp.edit().putInt("EmojiState", state).commit();
	}
	private int getEmojiState(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// The default applies only when the key has never been written.
		int state = sp.getInt("EmojiState", 0);
		return state;
	}
	private void setNotificationState(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("NotificationState", state).commit();
	}
	private int getNotificationState(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int state = sp.getInt("NotificationState", 0);
		return state;
	}
	private void setPopupState(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("PopupState", state).commit();
	}
	private int getPopupState(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// This default is 1, unlike most of the other flags, so the popup option starts off.
		int state = sp.getInt("PopupState", 1);
		return state;
	}
	private void setUnreadState(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("UnreadState", state).commit();
	}
	private int getUnreadState(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int state = sp.getInt("UnreadState", 0);
		return state;
	}
	private void setArrivalState(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("ArrivalState", state).commit();
	}
	private int getArrivalState(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		// ArrivalState also defaults to 1, so it starts unchecked.
		int state = sp.getInt("ArrivalState", 1);
		return state;
	}
	private void setCloseState(int state){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().putInt("CloseState", state).commit();
	}
	private int getCloseState(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		int state = sp.getInt("CloseState", 0);
		return state;
	}
	/**
	 * The signature public void (View) is the form that android:onClick in a layout requires. The
	 * dialog's only button just dismisses it.
	 */
	public void clickWidget(View v) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle(R.string.settings_widget_title);
		dialog.setMessage(R.string.settings_widget_message);
		dialog.setPositiveButton(R.string.settings_widget_positivebutton, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
		sendAnalyticsEvent("Click", "clickWidget", "clicked", null);
	}
	public void clickInfo(View v) {
			Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
			// FaqDisplay receives the integer extra REQ_URL. This handler passes 10, while
			// clickFaqerror passes 14.
			intent.putExtra("REQ_URL", 10);
			startActivity(intent);
		sendAnalyticsEvent("Click", "clickInfo", "clicked", null);
	}
	public void clickFaqerror(View v) {
			Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
			intent.putExtra("REQ_URL", 14);
			startActivity(intent);
		sendAnalyticsEvent("Click", "clickFaqerror", "clicked", null);
	}
	public void clickShare(View v) {
	    // The shared text is the app's full name, a newline, then the store web address for the
	    // package named in resources.
	    String sendtext = getResources().getString(R.string.app_name_all) + "\nhttps://play.google.com/store/apps/details?id=" + getResources().getString(R.string.chirami_package);
	    Intent send = new Intent(Intent.ACTION_SEND);
	    send.setType("text/plain");
	    send.putExtra(Intent.EXTRA_TEXT, sendtext);
	    try {
	        // If no app can handle the share, the exception is swallowed and the analytics event
	        // below is still sent.
	        startActivity(send);
	    }catch(ActivityNotFoundException e) {
	    }
        sendAnalyticsEvent("Click", "clickShare", "clicked", null);
	}
	public void clickReview(View v) {
		// The market: scheme needs an app that handles it. If none exists, the exception is
		// swallowed and nothing opens.
		Uri uri = Uri.parse("market://details?id=" + getResources().getString(R.string.chirami_package));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}

		sendAnalyticsEvent("Click", "clickReview", "clicked", null);

	}
	public void clickPrivacy(View v) {
		try {
			Uri uri = Uri.parse(getResources().getString(R.string.url_privacy));
			Intent intent2 = new Intent(Intent.ACTION_VIEW, uri);
			// These flags start the viewer in a new task separate from this activity.
			intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			startActivity(intent2);
		} catch (ActivityNotFoundException e) {
		}
		sendAnalyticsEvent("Click", "clickPrivacy", "clicked", null);
	}
	/**
	 * Google Analytics 利用関数
	 * ボタンなのでイベント利用
	 * @param活動カテゴリ
	 * @param活動名
	 * @param活動ラベル
	 * @param活動バリュー
	 */
	public void sendAnalyticsEvent(String category, String action, String label, Long value) {
		// value is a boxed Long, so null is allowed and simply skips setValue. Every current
		// caller passes null.
		if (mGaTracker != null) {
			HitBuilders.EventBuilder bilder = new HitBuilders.EventBuilder();
			bilder.setCategory(category);
			bilder.setAction(action);
			bilder.setLabel(label);
			if (value != null) {
				bilder.setValue(value);
			}
			mGaTracker.send(bilder.build());
		}
	}

}
