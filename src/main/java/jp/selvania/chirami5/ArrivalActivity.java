/*
 * Lists the stored messages whose status is "0" from the provider's t_log table, with the newest
 * at the bottom, in pages of 30. getData queries on an AsyncTask and adds the rows to
 * mLineMessageList, rebuilds a MatrixCursor from the whole list and swaps it into the adapter.
 * Scrolling to the top loads an older page, and every provider change loads the rows newer than
 * mFirstId. mNextId and mFirstId bound what is held, and isNextDataEnd stops older loads and
 * removes the progress header. When scrolling stops, updateHandler renders the emoji images of the
 * visible rows off the UI thread and applies them.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import jp.selvania.chirami5.TableColumns.LineMessage;
import jp.selvania.chirami5.TableColumns.LineMessageItem;
import jp.selvania.chirami5.utils.Logger;
import jp.selvania.chirami5.utils.SpannedCache;
import jp.selvania.chirami5.utils.SpannedCache.SpannedObj;

public class ArrivalActivity extends Activity {
	private static final String TAG = "ArrivalActivity";
	/**
	 * One row more than a page is asked for, so that a short result tells that no older rows are
	 * left. The extra row is not shown; its id becomes mNextId.
	 */
	private static final int VIEW_DATA_MAX_NUM = 30;
	private static final int GET_DATA_MAX_NUM = VIEW_DATA_MAX_NUM+1;

	private static final int EVT_SET_CURSOR = 1;
	/**
	 * Its callback holds the activity only through a SoftReference and returns false once the
	 * activity is gone.
	 */
	private Handler mHandler = new Handler(new HandlerCallback(this));
	private Thread mThread;
	ViewManager vm;
	private ListView mListView;
	private View mHeaderView;
	private WebView webViewAd;
	private AdView adView;
	ArrivalCursorAdapter mArrivalCursorAdapter;
	private AdRequest adRequest;
	/**
	 * Becomes true once a page of older rows comes back with fewer than GET_DATA_MAX_NUM rows, or
	 * empty. After that onScroll asks for no more older pages.
	 */
	private boolean isNextDataEnd = false;
	/**
	 * Id of the first row not yet shown, taken from the 31st row of the last older page. The next
	 * older query reads "_id <= mNextId" from it, so that row is the first one it gets back.
	 */
	private int mNextId = 0;
	/**
	 * Newest id held. It is set from the first row of the initial load and after each newer-rows
	 * load. Newer rows are queried as "_id > mFirstId".
	 */
	private int mFirstId = 0;
    /**
     * Written by doInBackground on worker threads and read on the UI thread by the delete handler,
     * so a copy-on-write list lets both iterate without locking. It stays in ascending id order,
     * with older pages at the front.
     */
    private CopyOnWriteArrayList<LineMessageItem> mLineMessageList = new CopyOnWriteArrayList<LineMessageItem>();

	// GA連携
	private Tracker mGaTracker;

	/**
	 * Non-null while a getData task runs. onScroll checks it so that only one older-page load
	 * starts at a time.
	 */
	AsyncTask<Void, Void, Void> mTask;
	AsyncTask<Void, Void, Void> mUpdateTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GA連携
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		mGaTracker = analytics.newTracker(R.xml.analytics);

		// ViewManagerクラス生成
		vm = new ViewManager(this.getApplicationContext());
		// レイアウトXMLをActivityに適用します
		setContentView(R.layout.activity_arrival);

		TextView headerCenter = (TextView)findViewById(R.id.headerCenter);
		headerCenter.setText(R.string.text_arrival);
	    LinearLayout buttonAppBg = (LinearLayout) findViewById(R.id.buttonAppBg);
	    ImageView buttonApp = (ImageView) findViewById(R.id.buttonApp);

	    buttonAppBg.setVisibility(View.GONE);

	    mListView = (ListView)findViewById(R.id.listView1);
		mListView.setEmptyView(findViewById(R.id.empty));
		mListView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Drops any pending message and posts a new one 200 ms after scrolling goes idle.
				// Emoji rendering therefore runs only once the list has stayed still that long.
				updateHandler.removeMessages(1);
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					updateHandler.sendMessageDelayed(updateHandler.obtainMessage(1), 200);
					Logger.v(TAG, "スクロールステート:アイドル");

				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// 一番上のセルまでスクロールしたら次のデータを取得
				if(firstVisibleItem == 0 && mTask == null && !isNextDataEnd && totalItemCount != 0 ) {
					getData(1);
				}
			}});

		// This progress row sits above the messages while older pages may exist. onPostExecute
		// removes it once isNextDataEnd is set.
		mHeaderView = getLayoutInflater().inflate(R.layout.row_progress, null);
		mListView.addHeaderView(mHeaderView);

	    mArrivalCursorAdapter = new ArrivalCursorAdapter(this, null, new Handler(){
	    	@Override
	    	public void dispatchMessage(Message msg) {
	    		super.dispatchMessage(msg);
	    	    // The adapter sends what 10 with the row's _id as obj to ask for a single-row
	    	    // delete.
	    	    if(msg.what == 10) {
	    	    	if(msg.obj != null) {
	    	    		final int _id = (Integer)msg.obj;
	    				AlertDialog.Builder builder = new AlertDialog.Builder(ArrivalActivity.this);
	    				builder.setTitle(R.string.dialog_single_delete_title);
	    				builder.setMessage(R.string.dialog_single_delete_message);

	    		    	// OK button
	    		    	builder.setPositiveButton(R.string.dialog_single_delete_positivebutton, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
    							// The row is deleted in the provider first. The cursor is then
    							// rebuilt from the held list without that id, so no reload is
    							// needed. For example, held ids 5, 6, 7 and _id 6 give a cursor
    							// with rows 5 and 7, and item 6 leaves the list.
    							getContentResolver().delete(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), "_id = ? ", new String[] {String.valueOf(_id)});
    							LineMessageItem del_obj = null;
    							MatrixCursor mCursor = null;
									mCursor = new MatrixCursor(LineMessage.mNewColumnList);
									for(LineMessageItem item : mLineMessageList) {
										if(item.id == _id) {
											del_obj = item;
										}	else {
											// The column order must match
											// LineMessage.mNewColumnList, the same as in getData.
											mCursor.addRow(new Object[] {item.id, item.app, item.name, item.comment, item.comment_emoji, item.uptime, item.gettext, item.getpackage, item.status});
										}
									}
									if(del_obj != null) {
										mLineMessageList.remove(del_obj);
									}
								if(mArrivalCursorAdapter != null) {
		    						mArrivalCursorAdapter.changeCursor(mCursor);
		    						mArrivalCursorAdapter.notifyDataSetChanged();
								}
		    					MyWidgetProvider.refreshWidgetList(getApplicationContext());
	    					}
	    				});
	    				// Cancel button
	    				builder.setNegativeButton(R.string.dialog_single_delete_negativebutton, new DialogInterface.OnClickListener() {
	    					public void onClick(DialogInterface dialog, int which) {
	    					}
	    				});

	    				AlertDialog alert = builder.create();
	    				alert.show();
	    	    	}
	    	    }
	    	}});
		mListView.setAdapter(mArrivalCursorAdapter);

// 	リスト設定完了
		webViewAd = (WebView)findViewById(R.id.webViewAd);
		adView =(AdView)findViewById(R.id.adView);

	    // API 10 and below show the ad page in a WebView with JavaScript enabled. Later versions
	    // load an AdView request, and the lifecycle methods below follow the same split.
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
	    	// API 10以下の場合のみ
			webViewAd.setVisibility(View.VISIBLE);
			adView.setVisibility(View.GONE);
			webViewAd.getSettings().setJavaScriptEnabled(true);
			webViewAd.setVerticalScrollBarEnabled(false);
	    } else {
			// API 10を超える場合
			// Load a request into the AdView.
			adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
			
	    }
		// The first load (type 0) runs before the observer is registered. The observer is
		// registered with descendants included, so changes under sub-URIs also call getData(2).
		getData(0);
		getContentResolver().registerContentObserver(MyContentProvider.LINEMESSAGE_CONTENT_URI, true, contentObserver);
	}

	@Override
	public void onResume(){
		super.onResume();
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
	    	// API 10以下の場合のみ
		    webViewAd.resumeTimers();
			// The language code of the locale is sent as an hl query parameter, for example
			// "?hl=ja".
			String lang = getResources().getConfiguration().locale.getLanguage().toLowerCase();
			String lang_params = "?hl=" + lang;
		    webViewAd.loadUrl(getResources().getString(R.string.url_ad) + lang_params);
	    } else {
			// API 10を超える場合
			adView.resume();
	    }
	}

	@Override
	public void onPause(){
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
	    	// API 10以下の場合のみ
		    webViewAd.pauseTimers();
	    } else {
			// API 10を超える場合
			adView.pause();
	    }
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		// An app-view hit is sent each time the activity becomes visible.
		mGaTracker.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
	    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
	    	// API 10以下の場合は何もしない
	    } else {
			// API 10を超える場合
			adView.destroy();
	    }
		// Unregistering here stops provider changes from starting getData after the activity is
		// destroyed.
		getContentResolver().unregisterContentObserver(contentObserver);
		super.onDestroy();
	}

	Handler updateHandler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            // A new render task starts only when none exists or the last one has FINISHED. A
            // message that arrives while one runs is dropped, and the next idle scroll posts
            // another.
            if (msg.what == 1 && (mUpdateTask == null || (mUpdateTask != null && mUpdateTask.getStatus().equals(Status.FINISHED)))) {
            	mUpdateTask = new AsyncTask<Void, Void, Void>() {
            		// Holds the emoji sources that this run decodes. onPostExecute uses it so that
            		// only those rows are touched.
            		ArrayList<String> comment_emoji_list = new ArrayList<String>();
            		ArrayList<String> shown_emoji_list = new ArrayList<String>();
                    @Override
                    protected void onPreExecute() {
                    	// The rows' holders belong to the UI thread, so the emoji that they show are
                    	// read here and only these strings go to the worker thread.
                    	int child_cnt = mListView.getChildCount();
                    	for(int i = 0; i < child_cnt; i++) {
                    		View view = mListView.getChildAt(i);
                    		if(view != null && view.getTag() != null && view.getTag() instanceof ArrivalCursorAdapter.ViewHolder) {
                    			final ArrivalCursorAdapter.ViewHolder holder = (ArrivalCursorAdapter.ViewHolder)view.getTag();
        						// Flag value 2 marks rows whose emoji image still needs rendering.
        						if(holder.comment_emoji_flg == 2 && !TextUtils.isEmpty(holder.comment_emoji)) {
        							shown_emoji_list.add(holder.comment_emoji);
        						}
                    		}
                    	}
                    }
                    @Override
                    protected Void doInBackground(Void... param) {
                    	Logger.v("DataUpdate", "データ更新");
                    	for(String comment_emoji : shown_emoji_list) {
        						// Images already in SpannedCache are skipped, so each source
        						// string is decoded once.
        						if(!SpannedCache.hasSpanned(comment_emoji)) {
            						comment_emoji_list.add(comment_emoji);
                        			// Wrapping the source in an img tag makes Html.fromHtml hand
                        			// it to the ImageGetter below.
                        			String comment_emoji_html = "<img src=\"" + comment_emoji + "\">";
                        	    	Logger.v(TAG, "Start_E:" + System.currentTimeMillis());
                        	    	final SpannedObj spannedObj = new SpannedObj();
                                	Spanned spanned = Html.fromHtml(comment_emoji_html, new Html.ImageGetter(){
                            	    	public Drawable getDrawable(String source) {
                            	        	Logger.v(TAG, "Start2_E:" + System.currentTimeMillis());
                            				Drawable d = LogCursorAdapter.doGetDrawable(source);
                        	    			if(d != null) {
                        	    				// The drawable is drawn at ten times its intrinsic
                        	    				// size, so a 16×16 image gets bounds of 160×160. If
                        	    				// no drawable comes back, width and height stay 0.
                        	    				spannedObj.width = d.getIntrinsicWidth() * 10;
                        	    				spannedObj.height = d.getIntrinsicHeight() * 10;
                        	    				d.setBounds(0, 0, spannedObj.width, spannedObj.height);
                        	    			}
                        	    			Logger.v(TAG, "End2_E:" + System.currentTimeMillis());
                        					return d;
                        				}
                        			}, null);
                    	    		if(spanned != null) {
                    	    			spannedObj.spanned = spanned;
                    	    			// The result is cached even when its size stayed 0, so
                    	    			// that source is not decoded again.
                    	    			SpannedCache.setSpanned(comment_emoji, spannedObj);
                    	    		}
                            	}
                    	}
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                    	int child_cnt = mListView.getChildCount();
                    	for(int i = 0; i < child_cnt; i++) {
                    		View view = mListView.getChildAt(i);
                    		if(view != null && view.getTag() != null && view.getTag() instanceof ArrivalCursorAdapter.ViewHolder) {
                    			final ArrivalCursorAdapter.ViewHolder holder = (ArrivalCursorAdapter.ViewHolder)view.getTag();
								// Only rows whose emoji was rendered in this run are updated. Zero
								// width or height means no drawable was obtained for that emoji, and
								// its span is then not applied.
								if(holder.comment_emoji_flg == 2 && !TextUtils.isEmpty(holder.comment_emoji) &&
									comment_emoji_list.contains(holder.comment_emoji) &&
									SpannedCache.hasSpanned(holder.comment_emoji)) {
									Logger.v(TAG, "セットすぱんｄ");
									SpannedObj spannedObj = SpannedCache.getSpanned(holder.comment_emoji);
									if(spannedObj != null && spannedObj.width != 0 && spannedObj.height != 0) {
										// The TextView is sized to the span so that the enlarged
										// image fits. The cast assumes the view's parent is a
										// LinearLayout.
										LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)holder.imageTextComment.getLayoutParams();
										lp.width = spannedObj.width;
										lp.height = spannedObj.height;
										holder.imageTextComment.setLayoutParams(lp);
										holder.imageTextComment.setText(spannedObj.spanned);
									}
                            	}
                    		}
                    	}
                		// Clearing the field lets the next idle message start a new task.
                		mUpdateTask = null;
                    }
            	};
            	mUpdateTask.execute();
            }
        }
    };

	public void startApp(String getApp) {
	}

	public void clickApp(View v) {
	}

	public void clickTrash(View v) {
	}

	private void dialogFriendDelete(String app, String name) {
	}

	private void updateAccesstime() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    boolean result = false;
	    // Back opens FriendActivity instead of finishing this activity and returns true to consume
	    // the key. Other keys return false without going to the superclass.
	    if ( keyCode == KeyEvent.KEYCODE_BACK ) {
	    	updateAccesstime();
			Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
			startActivity(intent);
		    result = true;
	    }
	    return result;
	}

	public void clickBack(View v)
	{
    	updateAccesstime();
		Intent intent = new Intent(getApplicationContext(), FriendActivity.class);
		startActivity(intent);
	}

	public void clickInfo(View v)
	{
		Intent intent = new Intent(getApplicationContext(), FaqDisplay.class);
		intent.putExtra("REQ_URL", 10);
		startActivity(intent);
	}

	private void startLoadList() {
		// This method starts a LoadListProc thread whenever mThread is null.
		if(mThread == null) {
			Thread t = new Thread(new LoadListProc());
			t.start();
		}
	}

	private class LoadListProc implements Runnable {
		public void run() {
			try {
				String status="0";
				String sortOrder = "f_uptime asc";
				// Sorting by uptime descending with "limit 500,1" picks the 501st newest row. When
				// that row exists, only rows strictly newer than its uptime are read, in ascending
				// order.
				String limitSortOrder = "f_uptime desc limit 500,1";
				Cursor limitCursor = getContentResolver().query(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null, "f_status = ?", new String[] {status}, limitSortOrder);

				Cursor cursor;
				if(limitCursor != null && limitCursor.moveToFirst()) {
					// 履歴ログが500件を超えるとき
					String uptime500 = limitCursor.getString(limitCursor.getColumnIndex("f_uptime"));
					cursor = getContentResolver().query(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null, "f_uptime > ? and f_status = ?", new String[] {uptime500, status}, sortOrder);
					
				} else {
					// 履歴ログが500件以内のとき
					cursor = getContentResolver().query(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null, "f_status = ?", new String[] {status}, sortOrder);
				}
				// The cursor, or null when no rows matched, is posted to mHandler as
				// EVT_SET_CURSOR.
				if(cursor != null && cursor.moveToFirst()) {
					mHandler.sendMessage(mHandler.obtainMessage(EVT_SET_CURSOR, cursor));
				} else {
					mHandler.sendMessage(mHandler.obtainMessage(EVT_SET_CURSOR, null));	
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mThread = null;
			}
		}
	}

	private class HandlerCallback implements Handler.Callback {
		private SoftReference<ArrivalActivity> mRef;

		public HandlerCallback(ArrivalActivity activity){
			this.mRef = new SoftReference<ArrivalActivity>(activity);
		}

		@Override
		public boolean handleMessage(Message msg) {
			// The referent can be cleared under memory pressure, and the message is then not
			// handled.
			ArrivalActivity ref = this.mRef.get();
			if(ref == null) return false;
			if(msg.what == EVT_SET_CURSOR) {
			}
			return false;
		}
	};

	/**
	 * loadType 0 is the first load, 1 is the next older page and 2 is the rows newer than
	 * mFirstId. Each run leaves mTask null when it finishes or is cancelled.
	 */
	public void getData(int loadType) {
		mTask = new AsyncTask<Void, Void, Void>() {
			private MatrixCursor mCursor = new MatrixCursor(LineMessage.mNewColumnList);
			int item_cnt = 0;
			@Override
            protected void onPreExecute() {
            }

			@Override
			protected Void doInBackground(Void... params) {
				//取得
				Cursor cursor = null;
				String status="0";
				String sortOrder = "_id desc limit " + GET_DATA_MAX_NUM;
				String selection = "f_status = ?";
				String[] selectionArgs = {status};
				// Worked case with ids 100 to 1, all of status 0. The first load reads 100 to 70,
				// keeps 100 to 71 and sets mNextId to 70. The next older load reads 70 to 40 and
				// keeps 70 to 41.
				if(mNextId != 0 && loadType == 1) {
					selection = selection + " and _id <= ?";
					selectionArgs = new String[] {status, String.valueOf(mNextId)};
				}
				// Newer rows (loadType 2) are read in ascending order after the newest id held (0
				// when nothing is held yet), so they can be appended in arrival order.
				if(loadType == 2) {
					sortOrder = "_id asc limit " + GET_DATA_MAX_NUM;
					selection = selection + " and _id > ?";
					selectionArgs = new String[] {status, String.valueOf(mFirstId)};
				}
				cursor = getContentResolver().query(Uri.parse("content://jp.selvania.chirami5/t_linemessage/t_log"), null, selection, selectionArgs, sortOrder);
				// 取得したデータを保持
				if(cursor != null && cursor.moveToFirst()) {
					LineMessageItem item;
					if(loadType != 2) {
						int cnt = 1;
						item_cnt = cursor.getCount();
						// item_cnt counts the extra row as well, so a full page reports 31.
						if((item_cnt) < GET_DATA_MAX_NUM) {
							isNextDataEnd = true;
						}
						do {
							if(cnt <= VIEW_DATA_MAX_NUM) {
								// Only the first row of the initial load sets mFirstId, because
								// later older pages hold smaller ids.
								if(cnt == 1 && loadType == 0) {
									mFirstId = cursor.getInt(cursor.getColumnIndex("_id"));
								}
								item = new LineMessageItem(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("f_app")), cursor.getString(cursor.getColumnIndex("f_name")), cursor.getString(cursor.getColumnIndex("f_comment")), cursor.getString(cursor.getColumnIndex("f_comment_emoji")), cursor.getLong(cursor.getColumnIndex("f_uptime")), cursor.getString(cursor.getColumnIndex("f_gettext")), cursor.getString(cursor.getColumnIndex("f_getpackage")), cursor.getInt(cursor.getColumnIndex("f_status")));
								// Rows arrive newest first, so inserting each at the front keeps
								// the list in ascending order.
								mLineMessageList.add(0, item);
								cnt++;
							} else {
								mNextId = cursor.getInt(cursor.getColumnIndex("_id"));
								break;
							}
						} while(cursor.moveToNext());
					} else {
						do {
							item = new LineMessageItem(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("f_app")), cursor.getString(cursor.getColumnIndex("f_name")), cursor.getString(cursor.getColumnIndex("f_comment")), cursor.getString(cursor.getColumnIndex("f_comment_emoji")), cursor.getLong(cursor.getColumnIndex("f_uptime")), cursor.getString(cursor.getColumnIndex("f_gettext")), cursor.getString(cursor.getColumnIndex("f_getpackage")), cursor.getInt(cursor.getColumnIndex("f_status")));
							mLineMessageList.add(item);
						} while(cursor.moveToNext());
						// Newer rows are appended in ascending order, so the last element holds
						// the newest id.
						mFirstId = mLineMessageList.get(mLineMessageList.size()-1).id;
					}
				} else if(loadType != 2) {
					// An empty page is the last page too.
					isNextDataEnd = true;
				}
				if(cursor != null) {
					cursor.close();
				}
				// The cursor is rebuilt from the entire held list, not just this page. It is empty
				// only when nothing is held.
				for(LineMessageItem item : mLineMessageList) {
					mCursor.addRow(new Object[] {item.id, item.app, item.name, item.comment, item.comment_emoji, item.uptime, item.gettext, item.getpackage, item.status});
				}
		        return null;
			}
			@Override
            protected void onPostExecute(Void param) {
				// With an empty cursor the adapter keeps its current data and the scroll position
				// is left as it is.
				if(mArrivalCursorAdapter != null && mCursor.getCount() != 0) {
					mArrivalCursorAdapter.changeCursor(mCursor);
					mArrivalCursorAdapter.notifyDataSetChanged();
					if(loadType != 2) {
						// With the header at position 0 and a full page of 30 new rows, position
						// 31 is the first row held before this load, so the view stays near where
						// the user was.
						mListView.setSelection(item_cnt);
					}
					if(loadType == 2) {
						// After newer rows are added, the list jumps to its end so that the latest
						// arrival is visible.
						mListView.setSelection(mListView.getCount());
					}
					if(isNextDataEnd && mHeaderView != null) {
						mListView.removeHeaderView(mHeaderView);
					}
					// The widget list is refreshed after each data change that reaches the
					// adapter.
					MyWidgetProvider.refreshWidgetList(getApplicationContext());
				}
				mTask = null;
            }

			@Override
            protected void onCancelled(Void result) {
            	// Clearing mTask here too keeps onScroll able to start a new load after a cancel.
            	mTask = null;
            }
		}.execute();

	}


	/**
	 * コンテントオブザーバー（メッセージテーブル）
	 */
	private ContentObserver contentObserver = new ContentObserver(new Handler()) {
		/** イベント通知 */
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			// Each change under the message URI, including this activity's own deletes, starts a
			// newer-rows load. The observer's Handler is created on the UI thread, so the task
			// starts from there.
			getData(2);
		}
	};


}
