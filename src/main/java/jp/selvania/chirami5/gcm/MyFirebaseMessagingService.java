/*
 * Turns each incoming push message into a status bar notification, but only after two filters on
 * its data map. The message's v_name_up and v_name_down bounds are compared with the installed app
 * version, and its lang field with the device language. A message that passes gets its title, text
 * and optional ticker from the map, posts to the "news" channel and opens either the URI in
 * "intent" or FriendActivity when tapped. All notifications share one id, so a new one replaces
 * the last.
 */
package jp.selvania.chirami5.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import jp.selvania.chirami5.FriendActivity;
import jp.selvania.chirami5.R;
import jp.selvania.chirami5.utils.Logger;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * 通知を受信したときに呼び出されます。
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Logger.v("test", "FirebaseMessagingService:onMessageReceived");

		generateNotification(getApplicationContext(), remoteMessage);
    }

    private static void generateNotification(Context context, RemoteMessage remoteMessage) {
		Map<String, String> data = remoteMessage.getData();

		float versionName = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// The version name is read as a float, for example "5.2" becomes 5.2f; when the
			// package lookup fails, versionName stays 0 and both version checks below are skipped.
			versionName = Float.valueOf(packageInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {}

		float v_name_up = 0;
		if (data.containsKey("v_name_up") && !data.get("v_name_up").isEmpty()) {
			v_name_up = Float.valueOf(data.get("v_name_up"));
		}

		float v_name_down = 0;
		if (data.containsKey("v_name_down") && !data.get("v_name_down").isEmpty()) {
			v_name_down = Float.valueOf(data.get("v_name_down"));
		}

		// A zero bound means it was not sent. For example, with app version 5.2, v_name_up 5.5
		// suppresses the notification (5.5 > 5.2), and so does v_name_down 5.0 (5.0 < 5.2).
		if ((v_name_up != 0 && versionName != 0 && v_name_up > versionName) ||
				(v_name_down != 0 && versionName != 0 && v_name_down < versionName)) {

			// 古すぎるか新しすぎるバージョンなら通知を出さない
		} else {
			String lang = "";
			if (data.containsKey("lang") && !data.get("lang").isEmpty()) {
				lang = data.get("lang");
			}

			// An empty lang shows nothing; "0" shows only when the device language is ja; "1"
			// shows only when it is not ja; any other value shows regardless of language.
			if (!lang.equals("") && (!lang.equals("0") || context.getResources().getConfiguration().locale.getLanguage().toLowerCase().equals("ja")) && (!lang.equals("1") || !context.getResources().getConfiguration().locale.getLanguage().toLowerCase().equals("ja"))) {

				String message = "";
				if (data.containsKey("message") && !data.get("message").isEmpty()) {
					message = data.get("message");
				}

				String title = context.getString(R.string.app_name);
				if (data.containsKey("title") && !data.get("title").isEmpty()) {
					title = data.get("title");
				}

				String tickertext = "";
				if (data.containsKey("tickertext") && !data.get("tickertext").isEmpty()) {
					tickertext = data.get("tickertext");
				}

				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

				String channelId = "news";
				// Notification channels exist from Android O; the "news" channel is created once
				// and reused afterwards.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if (null == manager.getNotificationChannel(channelId)) {
						NotificationChannel channel = new NotificationChannel(channelId, "news", NotificationManager.IMPORTANCE_DEFAULT);
						manager.createNotificationChannel(channel);
					}
				}

				// NotificationBuilderを作成する
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

				// The resource id of gcm_sender_id serves as both the notification id and the
				// PendingIntent request code, so each new notification replaces the previous one.
				int NOTIFICATION_ID = R.string.gcm_sender_id;

				Intent notificationIntent;
				// タップ時に開くインテント
				if (data.containsKey("intent") && !data.get("intent").isEmpty()) {
					Uri uri = Uri.parse(data.get("intent"));
					notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else {
					notificationIntent = new Intent(context, FriendActivity.class);
					notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}

				// FLAG_ONE_SHOT lets this PendingIntent be sent only once.
				PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFICATION_ID, notificationIntent, PendingIntent.FLAG_ONE_SHOT);

				// PendingIntentを設定する
				builder.setContentIntent(contentIntent);

				Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.ic_launcher);

				// 利用するNotificationモデルを作成する
				Notification notification = null;
				// The ticker is set only when the message supplies one; otherwise it is left
				// unset.
				if (!tickertext.equals("")) {
					builder.setTicker(tickertext);
				}

				// 小さいアイコン画像
				builder.setSmallIcon(R.drawable.ic_notifi_small);
				// 通知バーに表示されるタイトル
				builder.setContentTitle(title);
				// 通知バーに表示される詳細
				builder.setContentText(message);
				// 大きいアイコン画像
				builder.setLargeIcon(largeIcon);
				// 通知が発信された時間
				builder.setWhen(System.currentTimeMillis());
				// 通知をタップした時に自動的にキャンセルする
				builder.setAutoCancel(true);

				notification = builder.build();

				// ステータスバーに通知を表示する
				manager.notify(NOTIFICATION_ID, notification);
			}
		}
    }
}
