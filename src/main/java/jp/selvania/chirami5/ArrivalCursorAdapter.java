package jp.selvania.chirami5;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List adapter of the arrivals screen: the log rows of every app, each with its sender's app icon,
 * app and name. Long-press delete sends message 10 with the row _id, as in the log screen.
 */
public class ArrivalCursorAdapter extends LogCursorAdapter {

	public ArrivalCursorAdapter(Context context, Cursor c, Handler handler) {
		super(context, c, handler);
		// Every row of this adapter uses the arrival layout, which holds the imageApp, textApp,
		// textName and imageTextName views bound below.
		mRowLayout = R.layout.row_arrival;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The log fields are bound first, then the views that only the arrival row has.
		super.bindView(view, context, cursor);

		String app = cursor.getString(cursor.getColumnIndex("f_app"));
		String name = cursor.getString(cursor.getColumnIndex("f_name"));
		ImageView imageApp = (ImageView) view.findViewById(R.id.imageApp);
		// As in the friends list, an app with no icon falls back to the unknown icon.
		try {
			imageApp.setImageResource(vm.getIconByApp(app));
		} catch (Exception e) {
			imageApp.setImageResource(R.drawable.unknown);
		}
		((TextView) view.findViewById(R.id.textApp)).setText(app);
		((TextView) view.findViewById(R.id.textName)).setText(name);
		((TextView) view.findViewById(R.id.imageTextName)).setText(name);
	}
}
