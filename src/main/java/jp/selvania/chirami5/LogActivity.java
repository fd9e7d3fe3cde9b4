/*
 * Shows the stored message log for one contact, named by the "app" and "name" extras of the
 * intent, in a ListView backed by a LogCursorAdapter. getData loads rows on an AsyncTask into the
 * shared mLineMessageList. Type 0 runs at start, type 1 when the list reaches its top, and type 2
 * when the ContentObserver reports a change. Each load then rebuilds a MatrixCursor from the whole
 * list and swaps it into the adapter. When scrolling stops, updateHandler builds emoji Spanned
 * objects off the UI thread and applies them to the rows on screen. Other handlers delete one
 * message or the whole contact, and launch the contact's app, either directly or after switching
 * off mobile data and Wi‑Fi.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvania.chirami5.utils.Logger;
import jp.selvania.chirami5.utils.SpannedCache;

/**
 * Each method that needs the contact reads the "app" and "name" extras from getIntent() again, and
 * the provider queries and deletes filter on these two values.
 */
public class LogActivity extends Activity {

	private static final String TAG = "LogActivity";

	/**
	 * The only message type that HandlerCallback acts on; LoadListProc sends it with a Cursor, or
	 * with null when no row was found.
	 */
	private static final int EVT_SET_CURSOR = 1;
	/**
	 * Each page query asks for one row more than is shown, so the extra row both proves that older
	 * rows exist and supplies the next start point. If 31 rows come back, 30 are shown and the
	 * 31st _id goes to mNextId; if 20 come back, isNextDataEnd is set.
	 */
	private static final int GET_DATA_MAX_NUM = 31;
	/**
	 * Rows actually added to the list per page, 30.
	 */
	private static final int VIEW_DATA_MAX_NUM = GET_DATA_MAX_NUM - 1;

	private Tracker mGaTracker;
	// レイアウト
	private ListView mListView;
	/**
	 * The Handler passed to it receives what 10 with a row _id as an Integer, which opens the
	 * single-message delete dialog.
	 */
	LogCursorAdapter mLogCursorAdapter;
	/**
	 * Non-null while a getData task is in flight; onScroll tests it so repeated scroll callbacks
	 * at the top start no second load, and onPostExecute and onCancelled clear it.
	 */
	AsyncTask<Void, Void, Void> mTask;
	ViewManager vm;

	/**
	 * Set once a type 0 or 1 page returns fewer than GET_DATA_MAX_NUM rows, or none; from then on
	 * top-scroll loads stop and the progress header is removed.
	 */
	private boolean isNextDataEnd = false;
	/**
	 * _id of the unshown 31st row of the last older-page query; the next type-1 query takes _id <=
	 * this value, so that row is the first one shown on the next page. While it is 0, no _id bound
	 * is added.
	 */
	private int mNextId = 0;
	/**
	 * Highest _id held in the list: taken from the first, newest row of the type-0 load and from
	 * the last appended item of a type-2 load. Type-2 queries read only _id above it.
	 */
	private int mFirstId = 0;
	private View mHeaderView;
	/**
	 * Kept oldest-first: older pages are inserted at index 0 and new rows appended. A
	 * CopyOnWriteArrayList lets the worker thread of getData add to it while the UI-thread delete
	 * handler iterates and removes, without ConcurrentModificationException.
	 */
	private CopyOnWriteArrayList<TableColumns.LineMessageItem> mLineMessageList = new CopyOnWriteArrayList<TableColumns.LineMessageItem>();
	private WebView webViewAd;
	private AdRequest adRequest;
	private AdView adView;

	// ハンドラ
	private Handler mHandler = new Handler(new HandlerCallback(LogActivity.this));
	/**
	 * Null when no LoadListProc runs; startLoadList starts one only then, and the runnable clears
	 * the field in its finally block.
	 */
	private Thread mThread;

	/**
	 * Registered in onCreate for LINEMESSAGE_CONTENT_URI and its descendants, and unregistered in
	 * onDestroy. Every change triggers getData(2), which returns early unless the newest log row
	 * carries this contact's name.
	 */
	private ContentObserver contentObserver = new ContentObserver(new Handler()) {

		@Override
		public void onChange(boolean selfChange) {

			super.onChange(selfChange);
			// 表示更新
			Logger.v(TAG, "onChange");
			getData(2);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.v(TAG, "on_create");
		// Trackerを生成
		mGaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);

		// startApp uses it to map an app name to a package name.
		vm = new ViewManager(getApplicationContext());
		setContentView(R.layout.activity_log);

		// アプリアイコンを設定
		String app="";
		String name="";
		Intent intent = getIntent();
		if (intent != null) {
			app = intent.getStringExtra("app");
			name = intent.getStringExtra("name");
			Logger.v(TAG,"COne" + intent.getStringExtra("app")+ "=="+intent.getStringExtra("name"));
		}

		//通知を解除
		((NotificationManager) getSystemService(
				Context.NOTIFICATION_SERVICE)).cancel(R.string.app_name);

		//ヘッダーを設定
		TextView headerCenter = (TextView)findViewById(R.id.headerCenter);
		headerCenter.setText(name);

		LinearLayout buttonAppBg = (LinearLayout) findViewById(R.id.buttonAppBg);
		ImageView buttonApp = (ImageView) findViewById(R.id.buttonApp);
		// Picks the launch button's images by comparing the app extra with string resources; any
		// other value hides the button, and clickApp then has no visible trigger.
		if (app.equals(getResources().getString(R.string.line_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_line_bg);
			buttonApp.setImageResource(R.drawable.btn_start_line_text);
		}else if (app.equals(getResources().getString(R.string.comm_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_comm_bg);
			buttonApp.setImageResource(R.drawable.btn_start_comm_text);
		}else if (app.equals(getResources().getString(R.string.kakaotalk_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_kakaotalk_bg);
			buttonApp.setImageResource(R.drawable.btn_start_kakaotalk_text);
		}else if (app.equals(getResources().getString(R.string.whatsapp_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_whatsapp_bg);
			buttonApp.setImageResource(R.drawable.btn_start_whatsapp_text);
		}else if (app.equals(getResources().getString(R.string.viber_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_viber_bg);
			buttonApp.setImageResource(R.drawable.btn_start_viber_text);
		}else if (app.equals(getResources().getString(R.string.facebook_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_facebook_bg);
			buttonApp.setImageResource(R.drawable.btn_start_facebook_text);
		}else if (app.equals(getResources().getString(R.string.facebookmessenger_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_facebookmessenger_bg);
			buttonApp.setImageResource(R.drawable.btn_start_facebookmessenger_text);
		}else if (app.equals(getResources().getString(R.string.skype_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_skype_bg);
			buttonApp.setImageResource(R.drawable.btn_start_skype_text);
		}else if (app.equals(getResources().getString(R.string.twitter_name))){
			buttonAppBg.setBackgroundResource(R.drawable.btn_start_twitter_bg);
			buttonApp.setImageResource(R.drawable.btn_start_twitter_text);
		}else{
			buttonAppBg.setVisibility(View.GONE);
		}

		//accesstimeを更新
		ContentValues values =  new ContentValues();
		// Records when this contact's log was opened in its t_friend row; updateAccesstime writes
		// the same value when the user leaves.
		values.put("f_accesstime", System.currentTimeMillis());
		getContentResolver().update(Uri
				.parse("content://jp.selvania.chirami5/t_linemessage/t_friend"),
				values,
				"f_app = ? and f_name = ?",
				new String[] { app,name });

		// 会話ログ
		mListView = (ListView) findViewById(R.id.listView1);
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setOnScrollListener( new AbsListView.OnScrollListener(){
			@Override
			public void onScrollStateChanged(AbsListView view,
					int scrollState) {
				// Every scroll-state change cancels a pending emoji refresh, so only the one
				// queued 200 ms after the list settles runs. A fling that stops and is touched
				// again within 200 ms schedules nothing.
				updateHandler.removeMessages(1);

				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// ListViewが停止した場合
					updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1), 200);
					Logger.v(TAG,"スクロールステート:アイドル");

				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Loads the next older page when the top row is visible, no task is running, older
				// rows may remain and the list is not empty.
				if (firstVisibleItem == 0 && mTask == null && !isNextDataEnd && totalItemCount != 0) {
					getData(1);
				}
			}
		});

		// 読み込み中ヘッダーの設定
		mHeaderView = getLayoutInflater().inflate(R.layout.row_progress, null);
		// The header goes in before setAdapter, which older ListView versions require. It stays
		// until isNextDataEnd is set.
		mListView.addHeaderView(mHeaderView);
		mLogCursorAdapter = new LogCursorAdapter(this,null,new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				// what 10 carries the _id of the row to delete.
				if (msg.what==10 && msg.obj != null ){
					final int _id = (Integer) msg.obj;
					// ロングクリックしたときに削除するためのダイアログを表示する
					AlertDialog.Builder builder = new AlertDialog.Builder(
							LogActivity.this);
					builder.setTitle(R.string.dialog_single_delete_title);
					builder.setMessage(R.string.dialog_single_delete_message);

					builder.setPositiveButton(
							R.string.dialog_single_delete_positivebutton,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									//対象のメッセージを削除する
									getContentResolver().delete(
											Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"),
											"_id = ? ", new String[]{String.valueOf(_id)});
									//カーソルとリストをリフレッシュする
									TableColumns.LineMessageItem del_obj = null;
									MatrixCursor mCursor = new MatrixCursor(TableColumns.LineMessage.mNewColumnList);
									for(TableColumns.LineMessageItem item : mLineMessageList){
										if (item.id == _id){
											del_obj = item;
										}else{
											// Column values must follow the order of
											// TableColumns.LineMessage.mNewColumnList, the same
											// order getData uses.
											mCursor.addRow(new Object[]{
													item.id, item.app,item.name, item.comment,item.comment_emoji,item.uptime,item.gettext,item.getpackage,item.status});
										}
									}
									//リストから消す
									if (del_obj != null){
										// Removal waits until after the loop; the loop iterates a
										// snapshot, so the item is found by reference and then
										// dropped.
										mLineMessageList.remove(del_obj);
									}
									//画面をリフレッシュ
									if (mLogCursorAdapter != null){
										mLogCursorAdapter.changeCursor(mCursor);
										mLogCursorAdapter.notifyDataSetChanged();
									}
									//ウィジェットを更新
									MyWidgetProvider.refreshWidgetList(getApplicationContext());

								}
							});
					builder.setNegativeButton(
							R.string.dialog_single_delete_negativebutton,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}});
		mListView.setAdapter(mLogCursorAdapter);
		
		//広告設定
		webViewAd = (WebView)findViewById(R.id.webViewAd);
		adView = (AdView)findViewById(R.id.adView);
		// Devices at API 10 or lower show a JavaScript WebView ad page loaded in onResume; newer
		// ones use the AdView. onResume, onPause and onDestroy branch on the same test, so each
		// view is touched only in the mode that set it up.
		if (Build.VERSION.SDK_INT <= 10){
			webViewAd.setVisibility(View.VISIBLE);
			adView.setVisibility(View.GONE);
			webViewAd.getSettings().setJavaScriptEnabled(true);
			webViewAd.setVerticalScrollBarEnabled(false);

		}else{
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);			
		}

		// 次データ終了のフラグをクリア
		isNextDataEnd = false;
		getData(0);

		// コンテントプロバイダ登録
		getContentResolver().registerContentObserver(
				MyContentProvider.LINEMESSAGE_CONTENT_URI, true, contentObserver);
	}

	@Override
	public void onResume(){
		Logger.v(TAG, "on_resume");
		super.onResume();
		if (Build.VERSION.SDK_INT <= 10){
			webViewAd.resumeTimers();
			// Appends the device language as a query parameter; a Japanese locale yields "?hl=ja"
			// after the resource URL.
			String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
			String lang_params = "?hl=" + lang;
			webViewAd.loadUrl(getResources().getString(R.string.url_ad) + lang_params);
		}else{
			adView.resume();
		}
	}

	@Override
	public void onPause(){
		if (Build.VERSION.SDK_INT <= 10){
			webViewAd.pauseTimers();
		}else{
			adView.pause();
		}
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		mGaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (Build.VERSION.SDK_INT > 10){
			adView.destroy();
		}
		// Pairs with the registration in onCreate, so no change callbacks reach a destroyed
		// activity.
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean ret = super.onCreateOptionsMenu(menu);

		Drawable ic_trash = getResources().getDrawable(R.drawable.ic_trash);
		// SRC_IN with 0xffc0c0c0 paints the icon light grey while keeping its alpha shape.
		ic_trash.setColorFilter(0xffc0c0c0, PorterDuff.Mode.SRC_IN);
		MenuItem mi1 = menu
				.add(0, 1, 0, R.string.menu_delete)
				.setIcon(ic_trash);
		mi1.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem mItem) {
				String app ="";
				String name="";
			    Intent intent = getIntent();
				if (intent != null) {
					app = intent.getStringExtra("app");
					name = intent.getStringExtra("name");
				}
				//友達削除
				dialogFriendDelete(app,name);
				return true;
			}
		});

		return ret;
	}

	private void startLoadList() {
		// ログ行を読み込む
		if (mThread == null) {
			mThread = new Thread(new LoadListProc());
			mThread.start();
		}
	}

	
	/**
	 * Loads this contact's visible log, capped at the newest 500 rows, and passes the cursor to
	 * mHandler as EVT_SET_CURSOR. HandlerCallback then refreshes the widget and closes the cursor.
	 */
	private class LoadListProc implements Runnable {

		@Override
		public void run() {

			try {
				String app ="";
				String name="";
			    Intent intent = getIntent();
				if (intent != null) {
					app = intent.getStringExtra("app");
					name = intent.getStringExtra("name");
				}

				String status = "0";
				String sortOrder = "f_uptime asc";
				
				// 新しい方から501件目の日時を取得し、それより新しいものを読み込む
        String sortOrder2 = "f_uptime desc limit 500,1";
            Cursor cursor2 =  getContentResolver().query(Uri
                    .parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null,
                    "f_app = ? and f_name = ? and f_status = ?", new String[]{app,name,status}, sortOrder2);

            Cursor cursor = null;
            if (cursor2 != null && cursor2.moveToFirst()){
                String uptime500 = cursor2.getString(cursor2.getColumnIndex("f_uptime"));
    			cursor =  getContentResolver().query(Uri
    					.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null,
    					"f_app = ? and f_name = ? and f_uptime > ? and f_status = ?", new String[]{app,name,uptime500,status}, sortOrder);
            }else{
    			cursor =  getContentResolver().query(Uri
    					.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null,
    					"f_app = ? and f_name = ? and f_status = ?", new String[]{app,name,status}, sortOrder);
            }
            // Only cursor2 is closed here; cursor is handed to the handler, which closes it.
            if (cursor2 != null) cursor2.close();
                				
				if (cursor != null && cursor.moveToFirst()) {
					//成功
					mHandler.sendMessage(mHandler.obtainMessage(EVT_SET_CURSOR, cursor));
				}else{
					//失敗
					mHandler.sendMessage(mHandler.obtainMessage(EVT_SET_CURSOR, null));
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Runs even after an exception, so a failed load does not block later calls to
				// startLoadList.
				mThread = null;
			}
		}
	}

	// ログを読み込んでリストに反映する
	// loadType 0: 初回読み込み 1: リストのトップまでスクロールした時に過去のログを読み込む 2: データ変更時に新しいログを読み込む
	public void getData(final int loadType) {

		mTask = new AsyncTask<Void, Void, Void>() {
			private MatrixCursor mCursor = new MatrixCursor(TableColumns.LineMessage.mNewColumnList);
			int item_cnt = 0;

			@Override
			protected void onPreExecute() {
			}

			@Override
			protected Void doInBackground(Void... params) {

				String app ="";
				String name="";
			    Intent intent = getIntent();
				if (intent != null) {
					app = intent.getStringExtra("app");
					name = intent.getStringExtra("name");
				}

            //データ変更時(2)は、最新のログがこの相手のものでなければ何もしない
            if (loadType == 2){
                // Checks the newest log row of all contacts by _id. If its f_name differs from
                // this contact's, the task ends with an empty mCursor, and onPostExecute leaves
                // the list untouched. Only the name is compared, not the app.
                String sortOrder = "_id desc limit 1";
                String selection = "";
                String[] selectionArgs = {};
                Cursor check_cursor =  getContentResolver().query(Uri
                        .parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null,
                        selection,selectionArgs,sortOrder);
                if (check_cursor != null && check_cursor.moveToFirst()){
                    if (! name.equals(check_cursor.getString(check_cursor.getColumnIndex("f_name")))){
                        check_cursor.close();
                        return null;
                    }
                }
                if (check_cursor != null) check_cursor.close();
            }

	            String status = "0";
				// Newest first, one row beyond the page size; see GET_DATA_MAX_NUM.
				String sortOrder = "_id desc limit " + GET_DATA_MAX_NUM;
				String selection = "f_app = ? and f_name = ? and f_status = ?";
				String[] selectionArgs = {app,name,status};
				// Only type 1 applies the bound. For ids 1..100, type 0 reads 100..70, shows
				// 100..71 and stores mNextId 70 and mFirstId 100; the next type 1 reads 70..40,
				// shows 70..41 and stores mNextId 40.
				if (mNextId != 0 && loadType == 1){
					selection = selection + " and _id <= ?";
					selectionArgs = new String[]{app,name,status,String.valueOf(mNextId)};
				}
				// Type 2 reads upward from mFirstId (0 when nothing is loaded yet) in ascending
				// order, so new rows can be appended.
				if (loadType == 2){
					// With mFirstId 100 and new rows 101 and 102, this reads 101 and 102 in order,
					// appends them and sets mFirstId to 102. At most 31 new rows are taken per
					// change.
					sortOrder = "_id asc limit " + GET_DATA_MAX_NUM;
					selection = selection + " and _id > ?";
					selectionArgs = new String[]{app,name,status,String.valueOf(mFirstId)};
				}
				Cursor cursor = getContentResolver().query(Uri
						.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null,
						selection,selectionArgs,sortOrder);
				if (cursor != null && cursor.moveToFirst()) {
					if (loadType != 2){
						// Rows returned, up to 31, including the unshown extra row; onPostExecute
						// uses it as the scroll position.
						item_cnt = cursor.getCount();

						if(item_cnt < GET_DATA_MAX_NUM){
							isNextDataEnd = true;
						}

						int cnt = 1;
						do{
							if (cnt <= VIEW_DATA_MAX_NUM){
								//次回データ読み込み表示ベースを更新
								if (cnt == 1 && loadType == 0){
									mFirstId = cursor.getInt(cursor.getColumnIndex("_id"));
								}
								// Rows arrive by descending _id, so inserting each at index 0
								// leaves the page in ascending order ahead of rows loaded earlier.
								mLineMessageList.add(0,new TableColumns.LineMessageItem(
										cursor.getInt(cursor.getColumnIndex("_id")),
										cursor.getString(cursor.getColumnIndex("f_app")),
										cursor.getString(cursor.getColumnIndex("f_name")),
										cursor.getString(cursor.getColumnIndex("f_comment")),
										cursor.getString(cursor.getColumnIndex("f_comment_emoji")),
										cursor.getLong(cursor.getColumnIndex("f_uptime")) ,
										cursor.getString(cursor.getColumnIndex("f_gettext")),
										cursor.getString(cursor.getColumnIndex("f_getpackage")),
										cursor.getInt(cursor.getColumnIndex("f_status"))));

							}else{
								//これ以上表示しないけど、次回読み込みの起点としてここのデータを使う
								mNextId = cursor.getInt(cursor.getColumnIndex("_id"));
								break;
							}
							cnt ++;
						} while (cursor.moveToNext());
					}else{
						do{
							mLineMessageList.add(new TableColumns.LineMessageItem(
									cursor.getInt(cursor.getColumnIndex("_id")),
									cursor.getString(cursor.getColumnIndex("f_app")),
									cursor.getString(cursor.getColumnIndex("f_name")),
									cursor.getString(cursor.getColumnIndex("f_comment")),
									cursor.getString(cursor.getColumnIndex("f_comment_emoji")),
									cursor.getLong(cursor.getColumnIndex("f_uptime")) ,
									cursor.getString(cursor.getColumnIndex("f_gettext")),
									cursor.getString(cursor.getColumnIndex("f_getpackage")),
									cursor.getInt(cursor.getColumnIndex("f_status"))));
						} while (cursor.moveToNext());
						//次回データ読み込み表示ベースを更新
						mFirstId = mLineMessageList.get(mLineMessageList.size() -1).id;

					}
				}else if (loadType != 2){
					// An empty page is the last page too.
					isNextDataEnd = true;
				}
				if (cursor != null) {
					cursor.close();
				}

				// The cursor always holds the whole list, not just the new page, because
				// changeCursor replaces the adapter's data outright.
				for(TableColumns.LineMessageItem item : mLineMessageList){
					mCursor.addRow(new Object[]{
							item.id, item.app,item.name, item.comment,item.comment_emoji,item.uptime,item.gettext,item.getpackage,item.status});
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void param) {
				// An empty mCursor, from an early return or an empty contact, changes nothing. A
				// type-2 load that found no new rows still rebuilds from the full list and scrolls
				// to the end.
				if (mLogCursorAdapter != null && mCursor.getCount() != 0) {
					mLogCursorAdapter.changeCursor(mCursor);
					mLogCursorAdapter.notifyDataSetChanged();
					//読み込んだ件数の位置へ移動
					if (loadType != 2){
						// Keeps the previous top row in place: after a type-1 page of 31 rows
						// prepends 30, that row sits at list position 31, counting the header at
						// position 0.
						mListView.setSelection(item_cnt);
					}
					//データ変更時は末尾へ移動
					if (loadType == 2){
						mListView.setSelection(mListView.getCount());
					}
					// Once no older rows remain, the loading header is removed and the top-scroll
					// trigger is off through isNextDataEnd.
					if (isNextDataEnd && mHeaderView != null){
						mListView.removeHeaderView(mHeaderView);
					}
					MyWidgetProvider.refreshWidgetList(getApplicationContext());
				}
				// Clearing it lets onScroll start the next older-page load.
				mTask = null;
			}

			@Override
			protected void onCancelled(Void result) {
				mTask = null;
			}
		}.execute();
	}

	/**
	 * モバイルデータ通信を切断したアプリを保存する
	 * @param app 対象のＡＰＰ
	 */
	private void setMobileDataDisconnection(String app) {
		// Records which app this activity cut mobile data for; "" means no record.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				this);
		sp.edit().putString("MobileDataDisconnection", app).commit();

	}

	private String getMobileDataDisconnection() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				this);
		// Returns "" when nothing was recorded.
		String app = sp.getString("MobileDataDisconnection", "");
		return app;
	}

	private void setWifiDisconnection(String app) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				this);
		// Records which app this activity turned Wi‑Fi off for; "" means no record.
		sp.edit().putString("WifiDisconnection", app).commit();

	}

	private String getWifiDisconnection() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				this);
		String app = sp.getString("WifiDisconnection", "");
		return app;
	}

	/**
	 * True only when the active connection is connected and its type name is "WIFI" or, in any
	 * case, "mobile". Other types count as disconnected.
	 */
	private boolean getNetworkState() {
		boolean ret = false;
	    ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo nInfo = conman.getActiveNetworkInfo();
	    if (nInfo != null && nInfo.isConnected()) {
	    	Logger.v("test", "NetworkInfo:" + nInfo.getTypeName());
	    	// "WIFI" is matched case-sensitively and "mobile" without regard to case.
	    	if (nInfo.getTypeName().equals("WIFI")){
	    		ret = true;
	    	}else if (nInfo.getTypeName().equalsIgnoreCase("mobile")){
	    		ret = true;
	    	}
	    }
	    return ret;
	}

	
	/**
	 *  モバイルのデータ接続を有効・無効にするメソッド
	 * Android のドキュメントには無い隠しメソッドをリフレクションで呼び出します。
	 */
	private void setMobileDataEnabled(boolean is_valid){
        ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // Reads ConnectivityManager's private mService field and calls its
            // setMobileDataEnabled(boolean) by reflection. Every reflection failure is only
            // printed, so the caller cannot tell whether it worked; startAppDisconnection learns
            // the outcome from getNetworkState two seconds later.
            Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(conman);
            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method setMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
            setMobileDataEnabledMethod.setAccessible(true);
            setMobileDataEnabledMethod.invoke(iConnectivityManager, is_valid);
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
	 *  モバイルのデータ接続が可能かを返すメソッド
	 */
	private boolean getMobileDataEnabled(){
		// Stays true when the reflective call fails, so startAppDisconnection then tries to switch
		// data off and records the app.
		boolean state = true;
        ConnectivityManager conman = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            Field iConnectivityManagerField = Class.forName(conman.getClass().getName()).getDeclaredField("mService");
            iConnectivityManagerField.setAccessible(true);
            Object iConnectivityManager = iConnectivityManagerField.get(conman);
            Class<?> iConnectivityManagerClass = Class.forName(iConnectivityManager.getClass().getName());
            Method getMobileDataEnabledMethod = iConnectivityManagerClass.getDeclaredMethod("getMobileDataEnabled");
            getMobileDataEnabledMethod.setAccessible(true);
            Object obj = getMobileDataEnabledMethod.invoke(iConnectivityManager);
            state = (Boolean) obj;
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
        return state;
	}

	public void startApp(String getApp){
		// An empty package name means the app is unknown and nothing happens.
		String pkgName = vm.getPkgByApp(getApp);
		if (!pkgName.equals("")){
			PackageManager mPackageMgr = getPackageManager();
			Intent appintent = mPackageMgr.getLaunchIntentForPackage(pkgName);
			try {
				startActivity(appintent);
			} catch (Exception e) {
				// Any failure to start the launch intent, including an uninstalled package, opens
				// the package's market: details page instead.
				Intent storeintent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkgName));
				startActivity(storeintent);
			}
		}
	}

	/**
	 * 通信を切断してアプリを起動する
	 * @param app 対象のアプリ
	 */
	public void startAppDisconnection(final String app){
		Logger.v("test","getMobileDataEnabled:"+getMobileDataEnabled());
		//通信切断
		if (getMobileDataEnabled()){
			setMobileDataEnabled(false);
			setMobileDataDisconnection(app);
		}else{
			if (! getMobileDataDisconnection().equals("")){
				//既に無効で設定がある場合は設定を更新する
				setMobileDataDisconnection(app);
			}
		}
		Logger.v("test","getMobileDataDisconnection:"+getMobileDataDisconnection());

		WifiManager wifi = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		Logger.v("test","isWifiEnabled:"+wifi.isWifiEnabled());
        if (wifi.isWifiEnabled()){
			//wifiを落とす
			wifi.setWifiEnabled(false);
			setWifiDisconnection(app);
		}else{
			if (! getWifiDisconnection().equals("")){
				//既に無効で設定がある場合は設定を更新する
				setWifiDisconnection(app);
			}
		}
		Logger.v("test","getWifiDisconnection:"+getWifiDisconnection());

		//少し待つ
		// The check runs two seconds later, without blocking the UI thread meanwhile.
		mHandler.postDelayed(new Runnable() { public void run() {
        //ネットワーク接続の有無をチェック
		if (getNetworkState() == true){
			Logger.v("test","通信切断失敗");
			Toast.makeText(LogActivity.this, R.string.toast_disconnection_failure,
                    Toast.LENGTH_LONG).show();

        }else{
        	Logger.v("test","通信切断成功");
        	Toast.makeText(LogActivity.this, R.string.toast_disconnection_success,
                    Toast.LENGTH_LONG).show();
        	//アプリを起動
        	startApp(app);
        }
		}}, 2000);

	}

	/**
	 * アプリアイコンクリック処理
	 *
	 * @param v
	 */
	public void clickApp(View v) {

		String app ="";
	    Intent intent = getIntent();
		if (intent != null) {
			app = intent.getStringExtra("app");
		}	
		//切断設定に関係なく起動
		startApp(app);
	}

	private void dialogDisconnection(final String app){
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		// The message is three string resources with the app name inserted between them.
		dialog.setMessage(
			getResources().getString(R.string.dialog_disconnection_message_1)
			+
			app 
			+
			getResources().getString(R.string.dialog_disconnection_message_2)
			 +
			 app 
			 +
			getResources().getString(R.string.dialog_disconnection_message_3)
			 );
		dialog.setPositiveButton(R.string.dialog_disconnection_positivebutton,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startAppDisconnection(app);
					}
				});
		dialog.setNegativeButton(R.string.dialog_disconnection_negativebutton,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startApp(app);
					}
				});
		dialog.show();
	}


	/**
	 * ゴミ箱アイコンクリック処理
	 *
	 * @param v
	 */
	public void clickTrash(View v) {

		String app ="";
		String name="";
	    Intent intent = getIntent();
		if (intent != null) {
			app = intent.getStringExtra("app");
			name = intent.getStringExtra("name");
		}
		//友達削除
		dialogFriendDelete(app,name);
	}

	private void dialogFriendDelete(final String app,final String name){
		String app_text = app;
		// The substitution is for display only; the delete below uses the original app value.
		if (app_text.equals(getResources().getString(R.string.chirami_name))){
			app_text = getResources().getString(R.string.initialdata_name);
		}
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("[" + app_text + "]" + name 
				+
				getResources().getString(R.string.dialog_frienddelete_message));

		dialog.setPositiveButton(R.string.dialog_frienddelete_positivebutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The deletes run only with a non-empty app and name. A delete with no
						// selection is first issued on LINEMESSAGE_CONTENT_URI, then this
						// contact's t_log and t_friend rows are removed.
						if (app.length()>0 && name.length() >0){
							getContentResolver().delete(
									MyContentProvider.LINEMESSAGE_CONTENT_URI,
									null,null);
							getContentResolver().delete(Uri
									.parse("content://jp.selvania.chirami5/t_linemessage/t_log"),
									"f_app = ? and f_name = ?",new String[] { app,name });
							getContentResolver().delete(Uri
									.parse("content://jp.selvania.chirami5/t_linemessage/t_friend"),
									"f_app = ? and f_name = ?",new String[] { app,name });
							//ウィジェットを更新する
							MyWidgetProvider.refreshWidgetList(getApplicationContext());
						}
						// Runs whether or not anything was deleted, and ends in a widget refresh
						// through HandlerCallback.
						startLoadList();
					}
				});
		dialog.setNegativeButton(R.string.dialog_frienddelete_negativebutton,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});

		dialog.show();
	}

	// 相手のaccesstimeを現在時刻に更新する
	private void updateAccesstime()
	{
		String app ="";
		String name="";
	    Intent intent = getIntent();
		if (intent != null) {
			app = intent.getStringExtra("app");
			name = intent.getStringExtra("name");
		}
		ContentValues values =  new ContentValues();
		values.put("f_accesstime", System.currentTimeMillis());
		getContentResolver().update(Uri
				.parse("content://jp.selvania.chirami5/t_linemessage/t_friend"),
				values,
				"f_app = ? and f_name = ?",
				new String[] { app,name });
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret=false;
		// Back stores the access time and opens FriendActivity, consuming the key. Every other key
		// returns false without calling super, so Activity's default key handling never runs for
		// them.
		if (keyCode==KeyEvent.KEYCODE_BACK){
			updateAccesstime();
			Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
			startActivity(intent);
			ret = true;
		}
		return ret;
	}

	/**
	 * 戻るアイコンクリック処理
	 *
	 * @param v
	 */
	public void clickBack(View v) {
		updateAccesstime();
		Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
		startActivity(intent);
	}

	public void clickInfo(View v) {
		Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
		intent.putExtra("REQ_URL", 10);
		startActivity(intent);
	}

	/*
	 * スクロール停止時に、表示中の行の絵文字をスレッドで読み込んで表示する
	 */
	Handler updateHandler = new Handler() {
	    @Override
		public void dispatchMessage(Message msg) {

	        if(msg.what == 1 && (mUpdateTask == null
	                || mUpdateTask.getStatus().equals(AsyncTask.Status.FINISHED) ) ){
				//データ更新スレッド
				mUpdateTask = new AsyncTask<Void,Void,Void>(){
					// Emoji built during this run; onPostExecute updates only rows whose emoji are
					// in it, so rows shown from earlier cache entries are left alone.
					ArrayList<String> comment_emoji_list = new ArrayList<String>();
					ArrayList<String> shown_emoji_list = new ArrayList<String>();

					@Override
					protected void onPreExecute() {
						// The rows' holders belong to the UI thread, so the emoji that they show
						// are read here and only these strings go to the worker thread.
	    		  		int child_cnt = mListView.getChildCount();

						for (int i=0;i<child_cnt;i++){
							View view = mListView.getChildAt(i);
	    		  			if (view != null && view.getTag() != null
	    		  				&& view.getTag() instanceof LogCursorAdapter.ViewHolder){
	    		  			LogCursorAdapter.ViewHolder holder = (LogCursorAdapter.ViewHolder)view.getTag();
	    		  			if (
	    		  					holder.comment_emoji_flg == 2
	    		  					&& !TextUtils.isEmpty(holder.comment_emoji)){
	    		  				shown_emoji_list.add(holder.comment_emoji);
	    		  			}
	    		  			}
						}
					}

					@Override
					protected Void doInBackground(Void... param) {
	    		  		Logger.v("DataUpdate","データ更新");

						for (String comment_emoji : shown_emoji_list){
	    		  			// Skips emoji already in SpannedCache. Each built one goes into the
	    		  			// cache, keyed by the emoji string.
	    		  			if (!SpannedCache.hasSpanned(comment_emoji)){

	    		  				comment_emoji_list.add(comment_emoji);

	    		  				// Wrapping the emoji string as an img src makes Html.fromHtml pass
	    		  				// that exact string to the ImageGetter.
	    		  				String comment_emoji_html = "<img src=\"" + comment_emoji +"\">";
	    		  				Logger.v("LogActivity", "Start_E:" + System.currentTimeMillis());
	    		  				final SpannedCache.SpannedObj spannedObj = new SpannedCache.SpannedObj();
	    		  				Spanned spanned;
	    		  				spanned = Html.fromHtml(comment_emoji_html, new Html.ImageGetter() {
	    		  					@Override
	    		  					public Drawable getDrawable(String source) {
	    		  						Logger.v("LogActivity", "Start2_E:" + System.currentTimeMillis());
	    		  						Drawable d = LogCursorAdapter.doGetDrawable(source);
	    		  						if (d != null) {
	    		  							// Bounds are ten times the intrinsic size: a 12x12
	    		  							// drawable becomes 120x120, and these sizes are later
	    		  							// set on imageTextComment's layout params.
	    		  							spannedObj.width = d.getIntrinsicWidth() * 10;
	    		  							spannedObj.height = d.getIntrinsicHeight() * 10;
	    		  							d.setBounds(0,0,spannedObj.width,spannedObj.height);
	    		  						};
	    		  						Logger.v("LogActivity", "End2_E:" + System.currentTimeMillis());
	    		  						return d;
	    		  					}
	    		  				}, null);
	    		  				// Only non-null results are cached, so a failed build is retried
	    		  				// on the next scroll stop.
	    		  				if (spanned != null){
	    		  					spannedObj.spanned = spanned;
	    		  					SpannedCache.setSpanned(comment_emoji,spannedObj);
	    		  				}
	    		  			}
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Rows may have been rebound while the worker ran, so each holder's emoji
						// is checked again against this run's list and the cache before anything
						// is applied.
						int child_cnt = mListView.getChildCount();
						for (int i=0;i<child_cnt;i++){
							View view = mListView.getChildAt(i);
	    		  			if (view != null && view.getTag() != null
	    		  				&& view.getTag() instanceof LogCursorAdapter.ViewHolder){
	    		  			LogCursorAdapter.ViewHolder holder = (LogCursorAdapter.ViewHolder)view.getTag();
	    		  			if (
	    		  					holder.comment_emoji_flg == 2
	    		  					&& !TextUtils.isEmpty(holder.comment_emoji)
	    		  					&& comment_emoji_list.contains(holder.comment_emoji)
	    		  					&& SpannedCache.hasSpanned(holder.comment_emoji)){
			    		  				Logger.v("LogActivity","セットすぱんｄ");
						    		  		SpannedCache.SpannedObj spannedObj = SpannedCache.getSpanned(holder.comment_emoji);
						    		  		// Width and height stay 0 unless this emoji's drawable
						    		  		// loaded, and then nothing is applied.
						    		  		if (spannedObj != null && spannedObj.width != 0 && spannedObj.height != 0){
						    		  			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageTextComment.getLayoutParams();
						    		  			lp.width = spannedObj.width;
					    		  				lp.height = spannedObj.height;
												holder.imageTextComment.setLayoutParams(lp);
												holder.imageTextComment.setText(spannedObj.spanned);
						    		  		}
	    		  			}
								
							}
						}
					
						// Clearing the task lets the next scroll stop start a new one.
						mUpdateTask = null;
					}
				
				};
				mUpdateTask.execute();

			}
	    }
	};
	/**
	 * Null or FINISHED means updateHandler may start a new emoji task.
	 */
	AsyncTask<Void, Void, Void> mUpdateTask;

	/**
	 * Holds the activity through a SoftReference; once it is cleared, messages are ignored.
	 */
	private class HandlerCallback implements Handler.Callback{

		private SoftReference<LogActivity> mRef;

		public HandlerCallback(LogActivity activity){
			mRef = new SoftReference<LogActivity>(activity);
		}

		@Override
		public boolean handleMessage(Message msg){
			LogActivity ref = mRef.get();
			if (ref != null){
				switch(msg.what){
				case EVT_SET_CURSOR:
					//ウィジェットを更新する
		            MyWidgetProvider.refreshWidgetList(getApplicationContext());
					// Only the widget is refreshed, so the loaded cursor is closed here.
					if (msg.obj != null) ((Cursor) msg.obj).close();
					break;
				}
			}
			// Returning false lets Handler.handleMessage also run, which by default does nothing.
			return false;
		}
	}
}
