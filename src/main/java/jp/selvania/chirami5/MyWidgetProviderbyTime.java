/*
 * Widget provider for the "byTime" list. On each update it binds all given instances to one
 * ExAppWidgetRemoteViews list with listType "byTime", an empty-state view and a LogActivity click
 * template, then pushes the views. MyWidgetProvider.refreshWidgetList repeats these steps for this
 * class and also signals a data change.
 */
package jp.selvania.chirami5;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import jp.selvania.chirami5.utils.Logger;

/**
 * メッセージリストのウィジェット
 *  受信順
 *
 */
public class MyWidgetProviderbyTime extends AppWidgetProvider {

    private static final String TAG = "HelloAppWidgetProviderTime";

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		Logger.v(TAG, "onUpdate" + appWidgetIds[0]);
		
		// 全ウィジェットに同じリストアダプタを設定する
		if (Build.VERSION.SDK_INT > 11) {
                RemoteViews rv = new RemoteViews(context.getPackageName(),
                        R.layout.widget_layout);

                Intent intent = new Intent(context, ExAppWidgetRemoteViews.class);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,
                               appWidgetIds);
                intent.putExtra("listType", "byTime");
                // Storing the extras in the data URI keeps this adapter intent distinct from the
                // byName one, since intent comparison ignores extras.
                Uri intentUri = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME));
                intent.setData(intentUri);
                rv.setRemoteAdapter(appWidgetIds[0], R.id.wMesseages_listview,
                                       intent);
                // Pending Action
                rv.setEmptyView(R.id.wMesseages_listview, R.id.wEmpty_textview);
                Intent templateIntent = new Intent(context, LogActivity.class);
                // Request code 2 matches the byTime block of refreshWidgetList, so both build the
                // same PendingIntent, which is updated in place.
                PendingIntent boot =
                        PendingIntent.getActivity(context, 2, templateIntent,
                                              PendingIntent.FLAG_UPDATE_CURRENT);
                rv.setPendingIntentTemplate(R.id.wMesseages_listview, boot);

                // One RemoteViews is applied to every id in appWidgetIds.
                appWidgetManager.updateAppWidget(appWidgetIds, rv);
        }
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
	

}
