/*
 * Rebuilds every placed list widget of both kinds from outside the widget providers. Instances
 * owned by MyWidgetProviderbyName get listType "byName", and those owned by MyWidgetProviderbyTime
 * get "byTime". Each group with at least one instance receives RemoteViews whose list is fed by
 * ExAppWidgetRemoteViews, plus an empty-state view and a click template opening LogActivity. After
 * pushing the views it tells each list to reload its data, a step the providers' onUpdate does not
 * take.
 */
package jp.selvania.chirami5;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * メッセージリストのウィジェット
 *  しゃべっている人順・受信順のビュー
 *
 */
public class MyWidgetProvider {

    private static final String TAG = "HelloAppWidgetProvider";

	public static void refreshWidgetList(Context con) {
		// Below API level 12 nothing happens.
		if (Build.VERSION.SDK_INT > 11) {
			// しゃべっている人順
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(con);

            ComponentName thisWidget = new ComponentName(con.getPackageName(),
            		MyWidgetProviderbyName.class.getName());
            //update all instances
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
            // A group with no placed instances is skipped, which also keeps appWidgetIds[0] below
            // in range.
            if (appWidgetIds.length > 0) {
            	RemoteViews rv = new RemoteViews(con.getPackageName(), R.layout.widget_layout);

                Intent intent = new Intent(con, ExAppWidgetRemoteViews.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                               appWidgetIds);
                intent.putExtra("listType", "byName");
                // Copies the extras into the intent's data URI because intent equality ignores
                // extras; without it the byName and byTime adapter intents would compare as the
                // same.
                Uri intentUri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
                intent.setData(intentUri);
                rv.setRemoteAdapter(appWidgetIds[0], R.id.wMesseages_listview,
                                       intent);
                // Pending Action
                rv.setEmptyView(R.id.wMesseages_listview, R.id.wEmpty_textview);
                Intent templateIntent = new Intent(con, LogActivity.class);
                // Request code 1 keeps this PendingIntent apart from the byTime one with code 2,
                // since the template intents are otherwise identical; FLAG_UPDATE_CURRENT reuses
                // it on later refreshes.
                PendingIntent boot =
                        PendingIntent.getActivity(con, 1, templateIntent,
                                              PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.wMesseages_listview, boot);

                appWidgetManager.updateAppWidget(appWidgetIds, rv);
                // Asks each instance's list adapter to reload its rows.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds,
                        R.id.wMesseages_listview);
            }

            // 受信順
            AppWidgetManager appWidgetManager2 = AppWidgetManager.getInstance(con);

            ComponentName thisWidget2 = new ComponentName(con.getPackageName(),
            		MyWidgetProviderbyTime.class.getName());
            //update all instances
            int[] appWidgetIds2 = appWidgetManager2.getAppWidgetIds(thisWidget2);
            // Same steps for the byTime group, with its own ids and request code 2.
            if (appWidgetIds2.length > 0) {
            	RemoteViews rv = new RemoteViews(con.getPackageName(), R.layout.widget_layout);

                Intent intent = new Intent(con, ExAppWidgetRemoteViews.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                               appWidgetIds2);
                intent.putExtra("listType", "byTime");
                Uri intentUri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
                intent.setData(intentUri);
                rv.setRemoteAdapter(appWidgetIds2[0], R.id.wMesseages_listview,
                                       intent);
                // Pending Action
                rv.setEmptyView(R.id.wMesseages_listview, R.id.wEmpty_textview);
                Intent templateIntent = new Intent(con, LogActivity.class);
                PendingIntent boot =
                        PendingIntent.getActivity(con, 2, templateIntent,
                                              PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.wMesseages_listview, boot);

                appWidgetManager2.updateAppWidget(appWidgetIds2, rv);
                appWidgetManager2.notifyAppWidgetViewDataChanged(appWidgetIds2,
                        R.id.wMesseages_listview);
            }
		}

	}
}
