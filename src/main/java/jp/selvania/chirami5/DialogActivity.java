/*
 * Shows one notification as a small dialog screen: the sender title, the message text and the time
 * the screen opened. The text is drawn with inline images when emoji display is on; otherwise it
 * is plain text. The app and name extras of the launching intent are handed on to LogActivity by
 * the open button. Both buttons and any loss of foreground end the screen.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class DialogActivity extends Activity {
	// Googleアナリティクス用
	private Tracker mGaTracker;
	// ----------------------------------------------------
	// 【オーバーライド】onCreate
	// ----------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Googleアナリティクス用
		GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(this);
		// The tracker is created here because onStart sends a hit through it and runs after
		// onCreate.
		mGaTracker = mGaInstance.newTracker(R.xml.analytics);
		setContentView(R.layout.activity_dialog);
		String noticetitle = "";
		String noticetext = "";
		String noticetext_emoji = "";
		Intent noticeintent = this.getIntent();
		if (noticeintent != null) {
			// 通知のデータを取得
			noticetitle = noticeintent.getStringExtra("title");
			noticetext = noticeintent.getStringExtra("text");
			noticetext_emoji = noticeintent.getStringExtra("text_emoji");
		}
		// Nameを設定
		TextView textName = (TextView)findViewById(R.id.textName);
		textName.setText(noticetitle);
		// Commentを設定
		TextView textComment = (TextView)findViewById(R.id.textComment);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// EmojiState 0, which is also the default when the key was never saved, means inline
		// images are shown; any other value falls back to the plain text.
		int emojistate = sp.getInt("EmojiState", 0);
		if (emojistate == 0 && !noticetext_emoji.equals("")) {
			// 絵文字表示ありの場合
			ImageGetterImpl imageGetter = new ImageGetterImpl(getApplicationContext());
			// Html.fromHtml asks ImageGetterImpl for a drawable for each img tag's source; the
			// null tag handler means unknown tags get no custom handling.
			Spanned commentHtml = Html.fromHtml(noticetext_emoji, imageGetter, null);
			textComment.setText(commentHtml);
		} else {
			// 絵文字表示なしの場合
			textComment.setText(noticetext);
		}
		// Uptimeを設定
		TextView textUptime = (TextView)findViewById(R.id.textUptime);
		// The time shown is when the dialog opened, not when the message arrived; kk counts hours
		// 1 to 24, so half past midnight shows as 24:30.
		textUptime.setText(DateFormat.format("yyyy/MM/dd kk:mm", System.currentTimeMillis()).toString());
	}
	@Override
	protected void onPause() {
		super.onPause();
		// Finishing on pause closes the dialog whenever it is covered or the screen turns off, so
		// it never waits in the back stack.
		finish();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Googleアナリティクス用
		mGaTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	// ----------------------------------------------------
	// 【イベントメソッド】ボタンクリック
	// ----------------------------------------------------
	public void clickOpen(View v) {
		String noticeapp = "";
		String noticename= "";
		Intent noticeintent = this.getIntent();
		if (noticeintent != null) {
			// 通知のデータを取得
			noticeapp = noticeintent.getStringExtra("app");
			noticename = noticeintent.getStringExtra("name");
		}
		// The sender's app and name are passed unchanged so LogActivity can open that
		// conversation; the finish call below then removes the dialog.
		Intent intent = new Intent(getApplicationContext(), LogActivity.class);
		intent.putExtra("app", noticeapp);
		intent.putExtra("name", noticename);
		startActivity(intent);
		finish();
	}
	public void clickClose(View v) {
		finish();
	}
}
