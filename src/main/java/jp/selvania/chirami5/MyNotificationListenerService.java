/*
 * Listens for posted status-bar notifications, maps the posting package to an app name, and pulls
 * a sender name and message out of the notification extras using per-app rules and regex patterns
 * taken from a locale-keyed map. A message that passes the exclusion and repeat checks is written
 * as a t_log row and used to update a friend record through MyDatabaseHelper. After that the
 * service may post its own notification and a toast popup, and it tells the content provider and
 * widget to refresh. For the app named by line_name, stickers are stored by URL, and photos are
 * found by scanning that app's external-files folder for fresh thumbnail files. Each database step
 * opens a new helper and closes it afterwards, so no connection stays open between steps.
 */
package jp.selvania.chirami5;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selvania.chirami5.utils.Logger;

@TargetApi(18) 
public class MyNotificationListenerService extends NotificationListenerService {

	/**
	 * Taken from the runtime class's simple name and used as the tag for every log line.
	 */
	private String TAG = this.getClass().getSimpleName();
	
	/**
	 * Replaced with a new instance on every posted notification, so nothing parsed for one
	 * notification carries over to the next.
	 */
	ViewManager vm;
	RegexPatternText2 rpt2;
	/**
	 * Reassigned to a fresh helper before each query, insert or update and closed right after,
	 * including when a query throws.
	 */
	MyDatabaseHelper db;

	/**
	 * Created in onCreate. sendAnalyticsEvent checks it for null before sending.
	 */
	private Tracker mGaTracker;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Builds the tracker from the analytics XML configuration. It is used only to report
		// notifications that arrive with an empty title or text.
		mGaTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.analytics);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs the whole pipeline for one notification: resolve the app, read the extras, parse name
	 * and message by app, drop exclusions and repeats, then store, notify, pop up and refresh. An
	 * empty name or comment at any stage means nothing is stored for this notification.
	 */
	@Override
	@TargetApi(19) 
	public void onNotificationPosted(StatusBarNotification sbn) {
		
		Logger.v(TAG,"--------------- onNotificationPosted開始:" + sbn.getPackageName() + " ---------------");
		
		String app = "";
		String name = "";
		String comment = "";
		String comment_emoji = "";
		
		vm = new ViewManager(getApplicationContext());
		rpt2 = new RegexPatternText2();
		
		HashMap<String, String> map;
		// The locale string decides which pattern set is read. For example, "ja_jp" starts with
		// "ja" and selects ja_jp, while "fr_fr" or "en_gb" falls back to en_us.
		String lang_locale = Locale.getDefault().toString().toLowerCase();
		String lang_regex = "en_us";
		if (lang_locale.startsWith("ja")) {
			lang_regex = "ja_jp";
		}
		Logger.v(TAG,"lang_locale:" + lang_locale + "/lang_regex:" + lang_regex);
		
		String getpackage = "";
		if (sbn.getPackageName() != null) {
			getpackage = sbn.getPackageName();
		}

		app = vm.getAppByPkg(getpackage);

		// An empty app name ends handling before any extras are read, so packages that getAppByPkg
		// does not resolve are ignored.
		if (app.equals("")) {
			Logger.v(TAG,"アプリ名取得失敗（getpackage:" + getpackage + "）");
			return;
		}

		// Notifications whose app name equals this app's own name are skipped, so the alerts that
		// sendNotification posts are not read back and logged again.
		if (app.equals(getResources().getString(R.string.chirami_name))) {
			Logger.v(TAG,"自アプリは除外（getpackage:" + getpackage + "）");
			return;
		}
		
		Logger.v(TAG,"アプリ名:" + app + "（getpackage:" + getpackage + "）");

		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Logger.v(TAG,"NotificationListenerService有効");

			long gettime = 0;
			String gettitle = "";
			String gettext = "";
			String getchatid = "";
			String getsticker = "";
			
			// The post time is stored as f_uptime on every log row and friend update created from
			// this notification, including each photo row.
			gettime = sbn.getPostTime();

			Notification mNotification = sbn.getNotification();
			Bundle extras = mNotification.extras;
			// Each value stays an empty string when its key is missing or null, so later code can
			// call equals, length and endsWith on it without null checks.
			if (extras != null) {
				if (extras.containsKey(Notification.EXTRA_TITLE) && extras.getCharSequence(Notification.EXTRA_TITLE) != null) {
					gettitle = extras.getCharSequence(Notification.EXTRA_TITLE).toString();
				}
				if (extras.containsKey(Notification.EXTRA_TEXT) && extras.getCharSequence(Notification.EXTRA_TEXT) != null) {
					gettext = extras.getCharSequence(Notification.EXTRA_TEXT).toString();
				}
				// The chat id picks the per-chat photo folder, and the sticker URL becomes
				// comment_emoji for sticker messages.
				if (extras.containsKey("line.chat.id") && extras.getCharSequence("line.chat.id") != null) {
					getchatid = extras.getCharSequence("line.chat.id").toString();
				}
				if (extras.containsKey("line.sticker.url") && extras.getCharSequence("line.sticker.url") != null) {
					getsticker = extras.getCharSequence("line.sticker.url").toString();
				}
			}

			// Every key read below must be present in this map, because Pattern.compile throws on
			// a null pattern and equals would compare against null.
			map = rpt2.getRegexPatternText2(lang_regex);
			
			// 名前・メッセージの取得
			Pattern pat;
			Pattern pat1;
			Pattern pat2;
			Pattern pat3;
			Matcher mat;
			Matcher mat1;
			Matcher mat2;
			Matcher mat3;

			// Both title and text must be non-empty for any parsing to happen. Otherwise only the
			// analytics events are sent and nothing is stored.
			if (!TextUtils.isEmpty(gettitle) && !TextUtils.isEmpty(gettext)) {
				if (app.equals(getResources().getString(R.string.line_name))) {

					Logger.v(TAG, "LINE:通常取得(" + gettitle + "/" + gettext+ ")");

					// When the title is exactly the fixed literal compared here, the sender is
					// inside the text. The three patterns are tried in order and the first full
					// match wins, giving a trimmed name from group 1 and the message from group 2.
					if (gettitle.equals("LINE")) {
						pat1 = Pattern.compile(map.get("line_regex_pattern_1"), Pattern.DOTALL);
						pat2 = Pattern.compile(map.get("line_regex_pattern_2"),	Pattern.DOTALL);
						pat3 = Pattern.compile(map.get("line_regex_pattern_3"),	Pattern.DOTALL);

						mat1 = pat1.matcher(gettext);
						mat2 = pat2.matcher(gettext);
						mat3 = pat3.matcher(gettext);

						if (mat1.matches()) {
							name = mat1.group(1).trim();
							comment = mat1.group(2);
						} else if (mat2.matches()) {
							name = mat2.group(1).trim();
							comment = mat2.group(2);
						} else if (mat3.matches()) {
							name = mat3.group(1).trim();
							comment = mat3.group(2);
						}
					}

					// 通話について
					if (name.length() == 0 && comment.length() == 0) {
						pat1 = Pattern.compile(map.get("line_call_pattern_1"), Pattern.DOTALL);
						mat1 = pat1.matcher(gettitle);
						if (mat1.matches()) {
							name = mat1.group(1).trim();
							comment = map.get("call_message_1");
						} else {
							pat2 = Pattern.compile(map.get("line_call_pattern_2"), Pattern.DOTALL);
							pat3 = Pattern.compile(map.get("line_call_pattern_3"), Pattern.DOTALL);
							mat2 = pat2.matcher(gettext);
							mat3 = pat3.matcher(gettext);

							if (mat2.matches()) {
								name = mat2.group(1).trim();
								comment = map.get("call_message_2");
							} else if (mat3.matches()) {
								name = mat3.group(1).trim();
								comment = map.get("call_message_3");
							}
						}
					}
					
					// This is the fallback for ordinary titles: the title becomes the sender and
					// the text the message. A title equal to the generic literal is never used as
					// a sender name.
					if (name.length() == 0 && comment.length() == 0 && !gettitle.equals("LINE")) {
						name = gettitle;
						comment = gettext;
					}

					// スタンプ・写真・動画の取得
					if (name.length() > 0 && !getsticker.equals("")) {
						comment = "スタンプを送信しました";
						comment_emoji = getsticker;
						
						//まだ未登録かチェック
						db = new MyDatabaseHelper(this);
						try {
							String[] field = null;
							String where = "f_app = ? and f_name = ? and f_status = ?";
							String[] args = {app, name, "0"};
							// The orderBy text carries "limit 1", and only the first row, the
							// newest by f_uptime, is compared in any case.
							String orderBy = "f_uptime desc limit 1";
							Cursor cursor = db.query("t_log", field, where, args, orderBy);
							if (cursor != null && cursor.moveToFirst()) {
								String last_comment = cursor.getString(cursor.getColumnIndex("f_comment_emoji"));
								if (comment_emoji.equals(last_comment)) {
									Logger.v(TAG, app + ":" + comment_emoji + "を除外");
									name = "";
									comment = "";
									comment_emoji = "";
								}
							}
							if (cursor != null) cursor.close();
						} catch (Exception e) {
						}
						db.close();
					} else if (name.length() > 0 && (comment.endsWith("写真を送信しました") 
							|| comment.endsWith("動画を送信しました"))) {
						comment = "写真を送信しました";

						try {
							// Blocks the callback thread for 500 ms before the folder is listed.
							// An interrupt only ends the wait early.
							Thread.sleep(500);
						} catch (InterruptedException ie) {
						}
						
						// 自アプリの外部ファイルディレクトリから共通の親ディレクトリを求める
						File extFilesDir = getApplicationContext().getExternalFilesDir(null);
						String extDir = String.valueOf(extFilesDir);
						// Stripping this app's own package segment leaves the parent
						// external-files directory shared by all packages. For example,
						// ".../Android/data/jp.selvania.chirami5/files" becomes
						// ".../Android/data/", and the other app's folder is then appended to it.
						extDir = extDir.replace("jp.selvania.chirami5/files", "");
						
						// The folder is the other app's storage path plus the chat id. With an
						// empty chat id it is the parent storage folder itself.
						File LinePhotoDir = new File(extDir + "jp.naver.line.android/storage/mo/" + getchatid + "/");
						
						long phototime;

						// Without external storage there is no folder to scan.
						if (extFilesDir != null && LinePhotoDir.isDirectory()) {
							File[] targetFiles = LinePhotoDir.listFiles();
							if (targetFiles != null) {

								final Comparator<File> comparator = new Comparator<File>() {
									public int compare(File file1, File file2) {
										return file1.getName().compareTo(
												file2.getName());
									}
								};

								// Ascending name order decides the order in which thumbnails are
								// inserted, and which one ends up in photo_emoji.
								Arrays.sort(targetFiles, comparator);
								
								boolean photoupdated = false;
								String photo_emoji = "";
								// 120000 ms is two minutes, so only .thumb files modified within
								// the last two minutes count. For example, at time 1,000,000,000
								// the cutoff is 999,880,000.
								phototime = System.currentTimeMillis() - 120000;
								Logger.v(TAG, "-----phototime - " + DateFormat.format("yyyy/MM/dd kk:mm:ss", phototime) + "(" + phototime + ")-----");
								
								for (int i = 0; i < targetFiles.length; i++) {
									
									Logger.v(TAG, "-----" + targetFiles[i].getName() + " - " + DateFormat.format("yyyy/MM/dd kk:mm:ss", targetFiles[i].lastModified()) + "(" + targetFiles[i].lastModified() + ")-----");
										// Reset for each file, so a file that fails the time check
										// or is already saved does not reuse the previous file's
										// value.
										comment_emoji = "";
										if (targetFiles[i].getName().endsWith(".thumb")	&& targetFiles[i].lastModified() > phototime) {

											
											db = new MyDatabaseHelper(this);
											try {
												// Photos are keyed by this relative path, not by
												// sender. Any status-0 row for the same app with the
												// same path means the file was already saved.
												String comment_emoji_check = "jp.naver.line.android/storage/mo/" + getchatid + "/" + targetFiles[i].getName();
												String[] field = null;
												String where = "f_app = ? and f_comment_emoji = ? and f_status = ?";
												String[] args = { app, comment_emoji_check, "0" };
												String orderBy = "f_uptime desc limit 1";
												Cursor cursor = db.query("t_log", field, where, args, orderBy);

												if (cursor != null && cursor.moveToFirst()) {
													String last_comment = cursor.getString(cursor.getColumnIndex("f_comment_emoji"));
													if (comment_emoji_check.equals(last_comment)) {
														Logger.v(TAG, "-----保存済 : " + comment_emoji_check + "-----");
													} else {
														Logger.v(TAG, "-----未保存 : " + comment_emoji_check + "-----");
														comment_emoji = comment_emoji_check;
													}
												} else {
													Logger.v(TAG, "-----未保存 : " + comment_emoji_check + "-----");
													comment_emoji = comment_emoji_check;
												}
												if (cursor != null) cursor.close();
											} catch (Exception e) {
											}
											db.close();

											// Each new thumbnail becomes its own log row, and
											// every such row shares the same sender, photo message
											// text and post time.
											if (!comment_emoji.equals("")) {
												//ログに追加
												db = new MyDatabaseHelper(this);
												ContentValues valueslog = new ContentValues();
												valueslog.put("f_app", app);
												valueslog.put("f_name", name);
												valueslog.put("f_comment", comment);
												valueslog.put("f_comment_emoji", comment_emoji);
												valueslog.put("f_uptime", gettime);
												valueslog.put("f_gettext", gettext);
												valueslog.put("f_getpackage", getpackage);
												valueslog.put("f_status", 0);
												db.insertLog(valueslog);
												db.close();

												photoupdated = true;
												photo_emoji = comment_emoji;
												Logger.v(TAG, "-----画像追加 : " + name + " : " + comment + " : " + comment_emoji + "-----");
											}
										}
								}
								//１枚以上追加できればfriendのコメント更新
								if (photoupdated) {
									db = new MyDatabaseHelper(this);
									// The friend shows the last photo added, whatever file the loop
									// ended on.
									db.updateFriend(app, name, comment,	photo_emoji, gettime);
									db.close();

									String noticeticker = null;
									String noticetitle;
									String noticetext;
									String noticetext_emoji = "";

									noticetitle = name + "［" + app + "］";
									noticetext = comment;
									
									// With both preferences unset, the notification is sent
									// (default 0) and the popup is not (default 1).
									if (getNotificationState() == 0) {
										sendNotification(app, name, noticeticker, noticetitle, noticetext, noticetext_emoji);
									}
									if (getPopupState() == 0) {
										sendPopup(app, name, noticeticker, noticetitle, noticetext, noticetext_emoji);
									}

									getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
									MyWidgetProvider.refreshWidgetList(getApplicationContext());
								}
							}
						}
						Logger.v(TAG, "-------------------------画像取得終了-------------------------");

						// Cleared so the common save block does not store the photo message a
						// second time. In this branch photos are saved only inside the loop.
						name = "";
						comment = "";
					} else if (comment.equals("新着メッセージがあります。")) {
						name = "";
						comment = "";
					} else {
						// Repeats are dropped only against the newest status-0 row for this
						// sender. For example, "hi" then "hi" drops the second, but "hi", "ok",
						// "hi" keeps all three.
						if (name.length() > 0 && comment.length() > 0) {
							db = new MyDatabaseHelper(this);
							try {
								String[] field = null;
								String where = "f_app = ? and f_name = ? and f_status = ?";
								String[] args = {app, name, "0"};
								String orderBy = "f_uptime desc limit 1";
								Cursor cursor = db.query("t_log", field, where,
										args, orderBy);
								if (cursor != null && cursor.moveToFirst()) {
									String last_comment = cursor
											.getString(cursor
													.getColumnIndex("f_comment"));
									if (comment.equals(last_comment)) {
										Logger.v(TAG, app + ":" + comment
												+ "を除外");
										name = "";
										comment = "";
									}
								}
								if (cursor != null) cursor.close();
							} catch (Exception e) {
							}
							db.close();
						}

						// comment_emoji is the display form that sendPopup passes to
						// Html.fromHtml. comment keeps the plain text for the log and the
						// notification.
						if (name.length() > 0 && comment.length() > 0) {
							comment_emoji = comment;
							comment_emoji = vm.htmlspecialchars(comment_emoji);
							comment_emoji = vm.nl2br(comment_emoji);
							comment_emoji = vm.replaceEmojiLine(comment_emoji);
							comment_emoji = vm.replaceEmojiLineEn(comment_emoji);
						}
					}
					
					Logger.v(TAG, "-----LINE : " + name + " : " + comment + " : " + comment_emoji + "-----");
				} else if (app.equals(getResources().getString(R.string.comm_name))) {

					// コミュニティメッセージは取得しない

				} else if (app.equals(getResources().getString(R.string.kakaotalk_name))) {
					// The title is taken as the sender and the text as the message. A sender equal
					// to the mapped exclusion value is dropped.
					name = gettitle;
					comment = gettext;

					if (name.equals(map.get("kakaotalk_exclusion_pattern_1"))) {
						Logger.v(TAG, "kakaotalk:" + name + "を除外");
						name = "";
						comment = "";
					}
				} else if (app.equals(getResources().getString(R.string.whatsapp_name))) {
					name = gettitle;
					comment = gettext;

					// Call notices are dropped by exact text (patterns 1 and 2) or by a full regex
					// match on the title (pattern 3).
					if (comment.equals(map.get("whatsapp_call_pattern_1"))) {
						Logger.v(TAG, "whatsapp:" + comment + "を除外");
						name = "";
						comment = "";
					} else if (comment.equals(map.get("whatsapp_call_pattern_2"))) {
						Logger.v(TAG, "whatsapp:" + comment + "を除外");
						name = "";
						comment = "";
					} else {
						pat3 = Pattern.compile(map.get("whatsapp_call_pattern_3"), Pattern.DOTALL);
						mat3 = pat3.matcher(name);
						if (mat3.matches()) {
							Logger.v(TAG, "whatsapp:" + name + "を除外");
							name = "";
							comment = "";
						}
					}

					// A case-insensitive full match of the message against the exclusion pattern
					// also drops the notification.
					pat1 = Pattern.compile(map.get("whatsapp_exclusion_pattern_1"), Pattern.CASE_INSENSITIVE);
					mat1 = pat1.matcher(comment);
					if (mat1.matches()) {
						Logger.v(TAG, "whatsapp:" + comment + "を除外");
						name = "";
						comment = "";
					}
				} else if (app.equals(getResources().getString(R.string.viber_name))) {
					name = gettitle;
					comment = gettext;

					// When the text fully matches pattern 3, group 2, trimmed, replaces the
					// message and the rest of the text is discarded.
					pat3 = Pattern.compile(map.get("viber_regex_pattern_3"), Pattern.DOTALL);
					mat3 = pat3.matcher(comment);
					if (mat3.matches()) {
						comment = mat3.group(2).trim();
					}

					// Call pattern 1 turns the message into the generic call text. Call pattern 2
					// matches the title and swaps fields, so the text becomes the sender and the
					// pattern value becomes the message. A full match of call pattern 3 drops the
					// notification.
					if (comment.equals(map.get("viber_call_pattern_1"))) {
						comment = map.get("call_message_1");
					} else if (name.equals(map.get("viber_call_pattern_2"))) {
						name = comment;
						comment = map.get("viber_call_pattern_2");
					} else {
						pat3 = Pattern.compile(map.get("viber_call_pattern_3"),	Pattern.DOTALL);
						mat3 = pat3.matcher(comment);
						if (mat3.matches()) {
							name = "";
							comment = "";
						}
					}

					// Both exclusion patterns are tested against the sender name, and either full
					// match drops the notification.
					pat = Pattern.compile(map.get("viber_exclusion_pattern_1"),Pattern.DOTALL);
					pat1 = Pattern.compile(map.get("viber_exclusion_pattern_2"),Pattern.DOTALL);
					mat = pat.matcher(name);
					mat1 = pat1.matcher(name);
					if (mat.matches()) {
						Logger.v(TAG, "viber:" + name + "を除外");
						name = "";
						comment = "";
					}
					if (mat1.matches()) {
						Logger.v(TAG, "viber:" + name + "を除外");
						name = "";
						comment = "";
					}
				} else if (app.equals(getResources().getString(R.string.facebook_name))) {
					name = gettitle;
					comment = gettext;

					// A title equal to the app name itself means the notification has no
					// individual sender, so it is dropped.
					if (name.equals(app)) {
						Logger.v(TAG, "facebook:" + comment + "を除外");
						name = "";
						comment = "";
					}

					if (name.length() > 0 && comment.length() > 0) {
						String[] facebook_exclusion_array = getResources()
								.getStringArray(R.array.facebook_exclusion_array);
						Pattern expat_fb;
						Matcher exmat_fb;
						// Each exclusion regex from the resource array must fully match the
						// message. The first match clears both fields and stops the loop.
						for (int i = 0; i < facebook_exclusion_array.length; i++) {
							expat_fb = Pattern.compile(facebook_exclusion_array[i], Pattern.DOTALL);

							exmat_fb = expat_fb.matcher(comment);
							if (exmat_fb.matches()) {
								Logger.v(TAG, "facebook:" + comment + "を除外");
								name = "";
								comment = "";
								break;
							}
						}
					}

				} else if (app.equals(getResources().getString(R.string.facebookmessenger_name))) {
					name = gettitle;
					comment = gettext;

					// Quoting the sender makes any regex characters in the name literal. For
					// example, "A.B" matches only "A.B" and not "AxB" before the suffix pattern,
					// and group 1 of the suffix, trimmed, becomes the message.
					pat3 = Pattern.compile(Pattern.quote(name) + map.get("facebookmessenger_regex_pattern_3"), Pattern.DOTALL);
					mat3 = pat3.matcher(comment);
					if (mat3.matches()) {
						comment = mat3.group(1).trim();
					}

					if (comment.equals(map.get("facebookmessenger_call_pattern_1"))) {
						name = "";
						comment = "";
					}

					pat1 = Pattern.compile(map.get("facebookmessenger_exclusion_pattern_1"), Pattern.CASE_INSENSITIVE);
					mat1 = pat1.matcher(name);
					if (mat1.matches()) {
						Logger.v(TAG, "facebookmessenger:" + name + "を除外");
						name = "";
						comment = "";
					}
				} else if (app.equals(getResources().getString(R.string.skype_name))) {
					// Title and text are used as they are, with no exclusions.
					name = gettitle;
					comment = gettext;
				} else if (app.equals(getResources().getString(R.string.twitter_name))) {
					name = gettitle;
					comment = gettext;

					// Three fixed sender values are each dropped by exact comparison.
					if (name.equals(map.get("twitter_exclusion_pattern_1"))) {
						Logger.v(TAG, "twitter:" + name + "を除外");
						name = "";
						comment = "";
					}

					if (name.equals(map.get("twitter_exclusion_pattern_2"))) {
						Logger.v(TAG, "twitter:" + name + "を除外");
						name = "";
						comment = "";
					}

					if (name.equals(map.get("twitter_exclusion_pattern_3"))) {
						Logger.v(TAG, "twitter:" + name + "を除外");
						name = "";
						comment = "";
					}
				} else {
					// 該当アプリなし

					Logger.v(TAG, "該当アプリなし");
				}
			} else {
				// Each empty field is reported as its own analytics event, so a notification with
				// neither title nor text sends two.
				if (TextUtils.isEmpty(gettitle)) {
					sendAnalyticsEvent("NotificationListenerService", "notification title is empty", "onNotificationPosted", null);
				}
				if (TextUtils.isEmpty(gettext)) {
					sendAnalyticsEvent("NotificationListenerService", "notification text is empty", "onNotificationPosted", null);
				}
			}

			Logger.v(TAG, "app:" + app + "/gettime:" + gettime + "/name:" + name + "/comment:" + comment );
			// This is the repeat check for every app except line_name, whose branch already ran
			// its own check. The comm_name branch and the unknown-app branch leave the name empty,
			// so they never reach it.
			if (name.length() > 0 && comment.length() > 0 && !app.equals(getResources().getString(R.string.line_name))) {
				db = new MyDatabaseHelper(this);
				try {
					String[] field = null;
					String where = "f_app = ? and f_name = ? and f_status = ?";
					String[] args = {app, name, "0"};
					String orderBy = "f_uptime desc limit 1";
					Cursor cursor = db.query("t_log", field, where, args, orderBy);
					if (cursor != null && cursor.moveToFirst()) {
						String last_comment = cursor.getString(cursor.getColumnIndex("f_comment"));
						if (comment.equals(last_comment)) {
							Logger.v(TAG, app + ":" + comment + "を除外");
							name = "";
							comment = "";
						}
					}
					if (cursor != null) cursor.close();
				} catch (Exception e) {
				}
				db.close();
			}

            // For line_name, comment_emoji was already built with emoji replacement. Other apps
            // get only htmlspecialchars and nl2br applied to the message.
            if (name.length() > 0 && comment.length() > 0) {
				if (!app.equals(getResources().getString(R.string.line_name))) {
					comment_emoji = comment;
					comment_emoji = vm.htmlspecialchars(comment_emoji);
					comment_emoji = vm.nl2br(comment_emoji);
				}
				//ログを保存
				db = new MyDatabaseHelper(this);

				ContentValues valueslog = new ContentValues();
				valueslog.put("f_app", app);
				valueslog.put("f_name", name);
				valueslog.put("f_comment", comment);
				valueslog.put("f_comment_emoji", comment_emoji);
				valueslog.put("f_uptime", gettime);
				valueslog.put("f_gettext", gettext);
				valueslog.put("f_getpackage", getpackage);
				valueslog.put("f_status", 0);
				db.insertLog(valueslog);

				// The friend record gets the same values as the log row just inserted.
				db.updateFriend(app, name, comment, comment_emoji, gettime);
				db.close();

                String noticeticker = null;
                String noticetitle;
                String noticetext;
                String noticetext_emoji = "";
                
                noticetitle = name + "［" + app + "］";
				noticetext = comment;
				noticetext_emoji = comment_emoji;
				
				if (getNotificationState() == 0) {
					sendNotification(app, name, noticeticker, noticetitle, noticetext, noticetext_emoji);
				}
				if (getPopupState() == 0) {
					sendPopup(app, name, noticeticker, noticetitle, noticetext, noticetext_emoji);
				}

				// Observers of the message URI and the widget list are told to refresh only after
				// the row has been written.
				getContentResolver().notifyChange(MyContentProvider.LINEMESSAGE_CONTENT_URI, null);
				MyWidgetProvider.refreshWidgetList(getApplicationContext());
			}

			Logger.v(TAG,"--------------- onNotificationPosted終了:" + sbn.getPackageName() + " ---------------");
		} else {
			Logger.v(TAG,"NotificationListenerService無効");
		}

	}

	/**
	 * Returns 0 when the preference is unset, and 0 means the notification is sent.
	 */
	private int getNotificationState() {
		int state = PreferenceManager.getDefaultSharedPreferences(this)
				.getInt("NotificationState", 0);
		return state;
	}

	/**
	 * Returns 1 when the preference is unset, so popups stay off until the preference is set to 0.
	 */
	private int getPopupState() {
		int state = PreferenceManager.getDefaultSharedPreferences(this)
			.getInt("PopupState", 1);
		return state;
	}

	/**
	 * Posts a single reusable notification that opens LogActivity for the given app and sender. On
	 * API 26 and above the "message" channel is created only if it does not exist yet.
	 */
	public void sendNotification(String noticeapp, String noticename, String noticeticker, String noticetitle, String noticetext, String noticetext_emoji) {
		// Notification作成＆表示
		final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String id = "message";
			CharSequence name = "message";
			NotificationChannel channel = manager.getNotificationChannel(id);
			if (channel == null) {
				channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
				manager.createNotificationChannel(channel);
			}
		}
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "message");

		// One fixed ID is used for both notify and the PendingIntent request code, so each new
		// notification replaces the previous one.
		final int NOTIFICATION_ID = R.string.app_name;

    	final Intent intent = new Intent(getApplicationContext(), LogActivity.class);
    	intent.putExtra("app", noticeapp);
    	intent.putExtra("name", noticename);
    	intent.putExtra("ref", "Notification");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// Because the request code is the same every time, FLAG_UPDATE_CURRENT overwrites the
		// extras, and a tap always opens the latest app and sender.
		final PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
				NOTIFICATION_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(contentIntent);

		Bitmap largeIcon = null;
		largeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher);

		builder.setTicker(noticeticker);
		builder.setSmallIcon(R.drawable.ic_notifi_small);
		builder.setContentTitle(noticetitle);
		builder.setContentText(noticetext);
		builder.setLargeIcon(largeIcon);
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		manager.notify(NOTIFICATION_ID, builder.build());
	}

	public void sendPopup(String noticeapp, String noticename, String noticeticker, String noticetitle, String noticetext, String noticetext_emoji) {
		// No popup is shown while this app's own process is in the foreground.
		if (checkRunningAppProcess()) {
			Logger.v(TAG, "app is Foreground");
			return;
		} else {
			Logger.v(TAG, "app is Background");
		}

		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View toast_layout = inflater.inflate(R.layout.toast_notification, null);

		ImageView imageApp = (ImageView) toast_layout.findViewById(R.id.imageApp);
		imageApp.setImageResource(R.drawable.ic_launcher);

		TextView textName;
		TextView textComment;

		textName = (TextView) toast_layout.findViewById(R.id.textName);
		textName.setText(noticetitle);

		textComment = (TextView) toast_layout.findViewById(R.id.textComment);

		// With EmojiState unset (0) and non-empty HTML text, the comment is rendered with images
		// from ImageGetterImpl. Otherwise the plain message is shown.
		int emojistate = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext())
				.getInt("EmojiState", 0);
		if (emojistate == 0 && !noticetext_emoji.equals("")) {
			ImageGetterImpl imageGetter = new ImageGetterImpl(getApplicationContext());
			Spanned commentHtml = Html.fromHtml(noticetext_emoji, imageGetter, null);
			textComment.setText(commentHtml);
		} else {
			textComment.setText(noticetext);
		}

		// A Toast needs a thread with a Looper. It is shown from the main looper, which already
		// runs, so no thread is left looping after the popup.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Toast toast = new Toast(getApplicationContext());
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(toast_layout);
				// The toast is placed at the top of the screen, moved down by 50 pixels.
				toast.setGravity(Gravity.TOP , 0, 50);
				toast.show();
			}
		});
	}

	/**
	 * Returns the first .thumb file name, in descending name order, that has no status-0 row for
	 * the fixed app value and its relative path. It returns null when the folder is missing,
	 * cannot be listed, or every thumbnail is already stored.
	 */
	public String getPhotoFileName(File dirFile, String chatid) {
		
		String result_name = null;
		
		if (!dirFile.isDirectory()) {
			return result_name;
		}

		File[] targetFiles = dirFile.listFiles();
		if (targetFiles == null) {
			return result_name;
		}

		final Comparator<File> comparator = new Comparator<File>() {
			public int compare(File file1, File file2) {
				return file2.getName().compareTo(
						file1.getName()); // 降順
			}
		};

		Arrays.sort(targetFiles, comparator);
		
		String app = ""; 
		String comment_emoji = "";
		
		for (int i = 0; i < targetFiles.length; i++) {
			if (targetFiles[i].getName().endsWith(".thumb")) {

				db = new MyDatabaseHelper(this);
				try {
					app = "LINE";
					comment_emoji = "jp.naver.line.android/storage/mo/"	+ chatid + "/" + targetFiles[i].getName();
					
					String[] field = null;
		            String where = "f_app = ? and f_comment_emoji = ? and f_status = ?";
		    		String[] args = {app, comment_emoji, "0"};
		    		String orderBy = "f_uptime desc limit 1";
		    		Cursor cursor = db.query("t_log", field, where, args, orderBy);
		    		if (!(cursor != null && cursor.moveToFirst())) {
		    			Logger.v(TAG, "-----" + targetFiles[i].getName() + "なし-----");
		    			result_name = targetFiles[i].getName();
		    		} else {
		    			Logger.v(TAG, "-----" + targetFiles[i].getName() + "あり-----");
		    		}
		    		if (cursor != null) cursor.close();
				} catch (Exception e) {
				}
				db.close();

				if (result_name != null) {
					return result_name;
				}
			}
		}

		return result_name;
	}

	/**
	 * Returns true only when a running process named after this package reports
	 * IMPORTANCE_FOREGROUND. It returns false when no such process is listed.
	 */
	private boolean checkRunningAppProcess() {
		boolean isForeground = false;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

		List<ActivityManager.RunningAppProcessInfo> processInfoList = am
				.getRunningAppProcesses();
		for (ActivityManager.RunningAppProcessInfo info : processInfoList) {
			if (info.processName.equals(getPackageName())) {
				if (info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					Logger.v(TAG, "app is FOREGROUND");
					isForeground = true;
					break;
				}
			}
		}
		return isForeground;
	}

    /**
     * Sends one analytics event. A null value leaves the event without a value, and nothing is
     * sent when no tracker exists.
     */
    public void sendAnalyticsEvent(String category, String action, String label, Long value) {
        if (mGaTracker != null) {
            HitBuilders.EventBuilder bilder = new HitBuilders.EventBuilder();
            bilder.setCategory(category);
            bilder.setAction(action);
            bilder.setLabel(label);
            if (value != null) bilder.setValue(value);
            mGaTracker.send(bilder.build());
        }
    }
}
