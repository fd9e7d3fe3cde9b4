/*
 * Shows a help page from the app's string resources in a WebView, choosing the page and header
 * title from the integer REQ_URL extra. Most pages get the device locale appended as an hl query
 * parameter. WebViewClient callbacks toggle a progress bar and loadingFlag, and
 * onPrepareOptionsMenu reads that flag to show Stop while a page loads and Reload otherwise. Back
 * walks the WebView history first and, when there is none, starts FriendActivity. The Info button
 * opens a new copy of this screen on the information page.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Locale;

public class FaqDisplay extends Activity {
	// ----------------------------------------------------
	// 【変数】
	// ----------------------------------------------------
	// メンバ変数
	private static String faq_url = null;
	private TextView headerCenter;
	private ProgressBar progressFaq;
	private WebView webViewFaq;
	// フラグ
	private boolean loadingFlag;
	// Googleアナリティクス用
	private Tracker mGaTracker;
	// ----------------------------------------------------
	// 【オーバーライド】onCreate
	// ----------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Googleアナリティクス用
		GoogleAnalytics mGaInstance = GoogleAnalytics.getInstance(this);
		mGaTracker = mGaInstance.newTracker(R.xml.analytics);
		setContentView(R.layout.faqview);
		// FAQのURLを設定
		headerCenter = (TextView)findViewById(R.id.headerCenter);
		progressFaq = (ProgressBar)findViewById(R.id.progressFaq);
		webViewFaq = (WebView)findViewById(R.id.webViewFaq);
		Bundle extras = this.getIntent().getExtras();
		if (extras != null) {
			// A device locale of en_US gives en_us here, so the parameter becomes ?hl=en_us.
			String lang = Locale.getDefault().toString().toLowerCase();
			String lang_params = "?hl=" + lang;
			// getInt returns 0 when the key is absent, which lands in the final else and shows the
			// information page.
			int req_code = extras.getInt("REQ_URL");
			// Codes 10 and 13 show the information page, 11 settings, 12 support and 14 the FAQ
			// error page; any other code falls back to information.
			if (req_code == 10) {
				// Informationページを表示
				faq_url = getResources().getString(R.string.url_information) + lang_params;
				headerCenter.setText(R.string.text_information);
			} else if (req_code == 11) {
				// Setupページを表示
				faq_url = getResources().getString(R.string.url_settings) + lang_params;
				headerCenter.setText(R.string.text_tutorial);
			} else	if (req_code == 12) {
				// Supportページを表示
				faq_url = getResources().getString(R.string.url_support);
				headerCenter.setText(R.string.text_support);
			} else	if (req_code == 13) {
				// Faqページの第1項を表示
				faq_url = getResources().getString(R.string.url_information) + lang_params + "#1";
				headerCenter.setText(R.string.text_information);
			} else	if (req_code == 14) {
				// Faqページのエラーを表示
				faq_url = getResources().getString(R.string.url_faqerror) + lang_params;
				headerCenter.setText(R.string.text_faqerror);
			} else {
				// Informationページを表示
				faq_url = getResources().getString(R.string.url_information) + lang_params;
				headerCenter.setText(R.string.text_information);
			}
		}
		// With no extras and no earlier value faq_url stays null, and the WebView loads nothing.
		if (faq_url != null) {
			webViewFaq.getSettings().setJavaScriptEnabled(true);
			webViewFaq.setVerticalScrollbarOverlay(true);
			webViewFaq.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView webView, String url) {
					boolean ret = false;
					// http and https pages stay in the WebView by returning false. Any other
					// scheme is handed to whatever app handles ACTION_VIEW (nothing opens when no
					// app does), and returning true stops the WebView loading it.
					if (url.startsWith("http:") || url.startsWith("https:") ) {
						ret = false;
					} else {
						Uri uri = Uri.parse(url);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						try {
							startActivity(intent);
						} catch (ActivityNotFoundException e) {
						}
						ret = true;
					}
					return ret;
				}
				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url,favicon);
					// プログレスバーの表示
					progressFaq.setVisibility(android.view.View.VISIBLE);
					loadingFlag = true;
				}
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					// プログレスバーの非表示
					progressFaq.setVisibility(android.view.View.INVISIBLE);
					loadingFlag = false;
				}
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					// プログレスバーの非表示
					progressFaq.setVisibility(android.view.View.INVISIBLE);
					loadingFlag = false;
				}
			});
			webViewFaq.loadUrl(faq_url);
		}
	}
	// ----------------------------------------------------
	// 【オーバーライド】onStart
	// ----------------------------------------------------
	@Override
	public void onStart() {
		super.onStart();
		// Googleアナリティクス用
		mGaTracker.send(new HitBuilders.AppViewBuilder().build());
	}
	// ----------------------------------------------------
	// 【オーバーライド】onStop
	// ----------------------------------------------------
	@Override
	public void onStop() {
		super.onStop();
	}
	// ----------------------------------------------------
	// 【オーバーライド】onCreateOptionsMenu
	// ----------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = super.onCreateOptionsMenu(menu);
		// Reloadメニューを追加
		Drawable ic_refresh = getResources().getDrawable(R.drawable.ic_refresh);
		// SRC_IN tints the icon's visible pixels with the given opaque color and keeps its
		// outline; the same tint is applied to the stop icon.
		ic_refresh.setColorFilter(0xffc0c0c0, android.graphics.PorterDuff.Mode.SRC_IN);
		// Items 1 and 2 are the ids onPrepareOptionsMenu looks up to swap Reload and Stop.
		MenuItem mi1 = menu.add(Menu.NONE, 1, Menu.NONE, R.string.menu_refresh).setIcon(ic_refresh);
		// Stopメニューを追加
		Drawable ic_stop = getResources().getDrawable(R.drawable.ic_stop);
		ic_stop.setColorFilter(0xffc0c0c0, android.graphics.PorterDuff.Mode.SRC_IN);
		MenuItem mi2 = menu.add(Menu.NONE, 2, Menu.NONE, R.string.menu_stop).setIcon(ic_stop);
		mi1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				webViewFaq.reload();
				return true;
			}
		});
		mi2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				webViewFaq.stopLoading();
				return true;
			}
		});
		return ret;
	}
	// ----------------------------------------------------
	// 【オーバーライド】onPrepareOptionsMenu
	// ----------------------------------------------------
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// メニューの表示制御
		MenuItem menu1 = menu.findItem(1);
		MenuItem menu2 = menu.findItem(2);
		// A boolean is either true or false, so one branch always runs, and exactly one of the two
		// items is visible at a time.
		if (loadingFlag == true) {
			menu1.setVisible(false);
			menu2.setVisible(true);
		} else if (loadingFlag == false) {
			menu1.setVisible(true);
			menu2.setVisible(false);
		}
		return true;
	}
	// ----------------------------------------------------
	// 【オーバーライド】onKeyDown
	// ----------------------------------------------------
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Only a key-down with WebView history steps back a page. Any other back key starts
		// FriendActivity without finishing this screen, and returning true keeps the default back
		// handling from also running.
		if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && webViewFaq.canGoBack()) {
			webViewFaq.goBack();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
			startActivity(intent);
		} else {
			ret = super.onKeyDown(keyCode,event);
		}
		return ret;
	}
	// ----------------------------------------------------
	// 【イベントメソッド】ボタンクリック
	// ----------------------------------------------------
	public void clickBack(View v) {
		Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
		startActivity(intent);
	}
	/**
	 * A new instance of this screen is started with code 10, so it shows the information page on
	 * top of the current one.
	 */
	public void clickInfo(View v) {
		// Informationページを表示
		Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
		intent.putExtra("REQ_URL", 10);
		startActivity(intent);
	}
}
