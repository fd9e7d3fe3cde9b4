/*
 * Feeds a home-screen widget list with up to ten message rows read from the app's content
 * provider. onDataSetChanged queries the per-friend table or the log table, chosen by the listType
 * extra, and keeps the cursor in field c. getCount and getViewAt read that cursor, so the host
 * must call onDataSetChanged before them. Each row gets app, name, comment, a time whose format
 * depends on its age, an app icon and, for the per-friend list only, a New mark. Tapping a row
 * supplies that row's app and name.
 */
package jp.selvania.chirami5;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import jp.selvania.chirami5.utils.Logger;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ExAppWidgetRemoteViews extends RemoteViewsService {
	private static final String TAG = "ExAppWidgetRemoteViews";
	// ----------------------------------------------------
	// 【オーバーライド】RemoteViewsService
	// ----------------------------------------------------
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		// listType is read once from this intent, so each factory keeps reading the same table for
		// its whole life.
		MyAppWidgetRemoteViewsFactory mFactory = new MyAppWidgetRemoteViewsFactory(getApplicationContext(), intent);
		return mFactory;
	}
	// ----------------------------------------------------
	// 【内部クラス】MyAppWidgetRemoteViewsFactory
	// ----------------------------------------------------
	@SuppressLint("NewApi")
	class MyAppWidgetRemoteViewsFactory implements RemoteViewsFactory {
		private Context mContext;
		private int[] mAppWidgetId;
		private String listType;
		/**
		 * Null until the first onDataSetChanged; replaced on each refresh and closed there and in
		 * onDestroy.
		 */
		private Cursor c = null;
		public MyAppWidgetRemoteViewsFactory(Context context, Intent intent) {
			this.mContext = context;
			this.mAppWidgetId = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);
			this.listType = intent.getStringExtra("listType");
		}
		@Override
		public int getCount() {
			return c.getCount();
		}
		@Override
		public long getItemId(int position) {
			Logger.v(TAG, "getItemId()");
			return position;
		}
		@Override
		public RemoteViews getLoadingView() {
			Logger.v(TAG, "getLoadingView()");
			// Returning null makes the host show its default loading view.
			return null;
		}
		@Override
		public RemoteViews getViewAt(int position) {
			Logger.v(TAG, "getViewAt()" + position);
			// アイコンを取得するためのViewManagerを準備
			ViewManager vm = new ViewManager(mContext);
			// 表示データを設定
			String app = "";
			String name = "";
			String comment = "";
			String comment_emoji = "";
			String uptime = "";
			// Today's year and day are formatted once per row and compared as text with the row's
			// own, which picks one of three time formats.
			String today_y = DateFormat.format("yyyy", System.currentTimeMillis()).toString();
			String today_ymd = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
			// If the cursor cannot reach this position every field stays empty, and a blank row is
			// built.
			if (c.moveToPosition (position) == true) {
				app = c.getString(c.getColumnIndex("f_app"));
				name = c.getString(c.getColumnIndex("f_name"));
				comment = c.getString(c.getColumnIndex("f_comment"));
				comment_emoji = c.getString(c.getColumnIndex("f_comment_emoji"));
				String uptime_y = DateFormat.format("yyyy", c.getLong(c.getColumnIndex("f_uptime"))).toString();
				String uptime_ymd = DateFormat.format("yyyyMMdd", c.getLong(c.getColumnIndex("f_uptime"))).toString();
				// A message from today at 9:05 shows as 09:05; from an earlier day this year month
				// and day are put before it; from another year the full year, month and day are
				// put before it.
				if (uptime_ymd.equals(today_ymd)) {
					// 当日の場合、時：分を表示
					uptime = DateFormat.format("kk:mm", c.getLong(c.getColumnIndex("f_uptime"))).toString();
				} else if (uptime_y.equals(today_y)) {
					// 当年の場合、月/日　時：分を表示
					uptime = DateFormat.format("MM/dd kk:mm", c.getLong(c.getColumnIndex("f_uptime"))).toString();
				} else {
					// 上記以外の場合、年/月/日　時：分を表示
					uptime = DateFormat.format("yyyy/MM/dd kk:mm", c.getLong(c.getColumnIndex("f_uptime"))).toString();
				}
			}
			RemoteViews rv = new RemoteViews(mContext.getPackageName(), R.layout.row_widget);
			// Appを設定
			rv.setTextViewText(R.id.w_textApp, app);
			// Nameを設定
			rv.setTextViewText(R.id.w_textName, name);
			// Commentを設定
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
			int emojistate = sp.getInt("EmojiState", 0);
			// Stored comment_emoji values that are a thumbnail path under that package's storage,
			// or a sticker image URL ending in .png, are not parsed as HTML; the plain comment is
			// shown in their place.
			if (comment_emoji.startsWith("jp.naver.line.android/storage/mo/") && comment_emoji.endsWith(".thumb")) {
				// スタンプURL取得エラー時：画像を表示しない
				rv.setTextViewText(R.id.w_textComment, comment);
			} else if (comment_emoji.startsWith("https://stickershop.line-scdn.net/") && comment_emoji.endsWith(".png")) {
				// プレゼントスタンプURL取得エラー時：画像を表示しない
				rv.setTextViewText(R.id.w_textComment, comment);
			} else {
				// Same rule as the dialog: EmojiState 0, the default, renders inline images, and
				// an empty comment_emoji always falls back to plain text.
				if (emojistate == 0 && !comment_emoji.equals("")) {
					// 絵文字表示ありの場合
					ImageGetterImpl imageGetter = new ImageGetterImpl(mContext);
					Spanned commentHtml = Html.fromHtml(comment_emoji, imageGetter, null);
					rv.setTextViewText(R.id.w_textComment, commentHtml);
				} else {
					// 絵文字表示なしの場合
					rv.setTextViewText(R.id.w_textComment, comment);
				}
			}
			// Uptimeを設定
			rv.setTextViewText(R.id.w_textUptime, uptime);
			// Newマークを設定
			int unreadstate = sp.getInt("UnreadState", 0);
			// The New mark appears only on the per-friend list with UnreadState 0. There
			// f_accesstime is compared with f_uptime: uptime 1000 against access 900 shows the
			// mark, equal values hide it.
			if (listType.equals("byName")) {
				if (unreadstate == 0) {
					// Uptimeが既読日時よりも新しいかを判定
					long uptimelong = c.getLong(c.getColumnIndex("f_uptime"));
					long accesstimelong = c.getLong(c.getColumnIndex("f_accesstime"));
					if (uptimelong > accesstimelong) {
						rv.setViewVisibility(R.id.w_imageNew, View.VISIBLE);
					} else {
						rv.setViewVisibility(R.id.w_imageNew, View.INVISIBLE);
					}
				} else {
					rv.setViewVisibility(R.id.w_imageNew, View.INVISIBLE);
				}
			} else {
				rv.setViewVisibility(R.id.w_imageNew, View.INVISIBLE);
			}
			// アイコン画像を設定
			try {
				rv.setImageViewResource(R.id.w_imageApp, vm.getIconByApp(app));
			} catch (Exception e) {
				rv.setImageViewResource(R.id.w_imageApp, R.drawable.unknown);
			}
			// ListViewのクリックイベントをセット
			Intent fillInIntent = new Intent();
			fillInIntent.putExtra("app", app);
			fillInIntent.putExtra("name", name);
			fillInIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			                      Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The host merges these extras and flags into the pending-intent template of the list
			// when the row is tapped, so each row opens with its own app and name.
			rv.setOnClickFillInIntent(R.id.w_layout, fillInIntent);
			return rv;
		}
		@Override
		public int getViewTypeCount() {
			Logger.v(TAG, "getViewTypeCount()");
			return 2;
		}
		@Override
		public boolean hasStableIds() {
			Logger.v(TAG, "hasStableIds()");
			return true;
		}
		@Override
		public void onCreate() {
			Logger.v(TAG, "onCreate()");
		}
		@Override
		public void onDataSetChanged() {
			// The old cursor is closed before the reference is replaced, so each refresh releases
			// the previous query.
			if (c != null) c.close();
			Thread thread = new Thread(){
				@Override
				public void run() {
					Uri uri = null;
					if (listType.equals("byName")) {
						// The limit parameter asks the provider for at most ten rows; only
						// f_status 0 rows are taken, newest f_uptime first.
						uri = Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_friend").buildUpon()
						          .appendQueryParameter("limit", "10")
						          .build();
						c = mContext.getContentResolver().query(
							uri,
							null, 
							"f_status = ?",
							new String[]{"0"}, 
							"f_uptime desc");
					} else {
						uri = Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log").buildUpon()
						          .appendQueryParameter("limit", "10")
						          .build();
						c = mContext.getContentResolver().query(
							uri,
							null, 
							"f_status = ?",
							new String[]{"0"}, 
							"f_uptime desc");
					}
				}
			};
			thread.start();
			try {
				// join blocks until the query thread has stored the new cursor, so c is set when
				// this method returns to the host.
				thread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Logger.v(TAG, "onDataSetChanged()appIdsCu=" + this.listType);
		}
		@Override
		public void onDestroy() {
			Logger.v(TAG, "onDestroy()");
			// The cursor is released when the host drops this factory.
			if (c != null) c.close();
		}
	}
}
