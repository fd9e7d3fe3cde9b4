/*
 * Fills each friend-list row from the current cursor row. newView inflates row_friend once and
 * stores its subviews in a ViewHolder tag, and bindView reuses that holder on recycled rows.
 * bindView shows the app icon and name, a timestamp shortened by how close it is to today, and the
 * comment as HTML or plain text. The unread marker depends on the "EmojiState" and "UnreadState"
 * default preferences and on comparing the f_uptime and f_accesstime columns.
 */
package jp.selvania.chirami5;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FriendCursorAdapter extends CursorAdapter{

	ViewManager vm;
	private LayoutInflater mLayoutInflater;
	
	public FriendCursorAdapter(Context context, Cursor c) {
		super(context, c, false);
		// XMLレイアウトからViewを生成するLayoutInflaterの取得
        mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		vm = new ViewManager(context);
		
		
		String app = cursor.getString(cursor.getColumnIndex("f_app"));
		String name = cursor.getString(cursor.getColumnIndex("f_name"));
		String comment = cursor.getString(cursor.getColumnIndex("f_comment"));
		String comment_emoji = cursor.getString(cursor.getColumnIndex("f_comment_emoji"));
		String uptime;
		
		// The year and full-date strings for the row and for now decide the format. A row from
		// today shows only "kk:mm", for example "14:05". One from earlier this year shows "MM/dd
		// kk:mm", for example "03/09 14:05". Anything older gets the full "yyyy/MM/dd kk:mm".
		String uptime_y = DateFormat.format("yyyy", cursor.getLong(cursor.getColumnIndex("f_uptime"))).toString(); 
		String uptime_ymd = DateFormat.format("yyyyMMdd", cursor.getLong(cursor.getColumnIndex("f_uptime"))).toString(); 
		String today_y = DateFormat.format("yyyy", System.currentTimeMillis()).toString();
		String today_ymd = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
		if(uptime_ymd.equals(today_ymd) == true){
			uptime = DateFormat.format("kk:mm", cursor.getLong(cursor.getColumnIndex("f_uptime"))).toString();
		}else if(uptime_y.equals(today_y) == true){
			uptime = DateFormat.format("MM/dd kk:mm", cursor.getLong(cursor.getColumnIndex("f_uptime"))).toString();
		}else{
			uptime = DateFormat.format("yyyy/MM/dd kk:mm", cursor.getLong(cursor.getColumnIndex("f_uptime"))).toString();
		}
		
		// The tag is the holder that newView attached, so every view passed here must have come
		// from newView.
		ViewHolder holder = (ViewHolder)view.getTag();
		// If the icon lookup throws for an app value, the row falls back to the unknown drawable
		// instead of failing the whole bind.
		try{
			holder.imageApp.setImageResource(vm.getIconByApp(app));
		}catch(Exception e){
			holder.imageApp.setImageResource(R.drawable.unknown);
		}
		holder.textApp.setText(app);
		holder.textName.setText(name);
		
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int emojistate = sp.getInt("EmojiState", 0);
		// A local image path ending in ".thumb" or a remote ".png" sticker URL is not rendered in
		// this list. The row shows the plain comment text instead.
		if(comment_emoji.startsWith("jp.naver.line.android/storage/mo/") == true && comment_emoji.endsWith(".thumb") == true){
			holder.textComment.setText(comment);
		}else if(comment_emoji.startsWith("https://stickershop.line-scdn.net/") == true && comment_emoji.endsWith(".png") == true){
			holder.textComment.setText(comment);
		}else if(emojistate == 0 && comment_emoji.equals("") == false){
			ImageGetterImpl imageGetter = new ImageGetterImpl(context);
			Spanned commentHtml = Html.fromHtml(comment_emoji, imageGetter, null);	 
			holder.textComment.setText(commentHtml);
		}else{
			holder.textComment.setText(comment);
		}
	 
        holder.textUptime.setText(uptime);
        
        // 未読
        int unreadstate = sp.getInt("UnreadState", 0);
        if(unreadstate == 0){
            // 未読配色
			long uptimelong = cursor.getLong(cursor.getColumnIndex("f_uptime"));
			long accesstimelong = cursor.getLong(cursor.getColumnIndex("f_accesstime"));
			// The comparison is strict, so a row whose access time equals its update time counts
			// as read. Alpha 0 hides the marker but keeps its layout space.
			if(uptimelong > accesstimelong){
				holder.imageNew.setAlpha(255);
			}else{
				holder.imageNew.setAlpha(0);
			}
        }else{
			holder.imageNew.setAlpha(0);
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mLayoutInflater.inflate(R.layout.row_friend, parent, false);
		ViewHolder holder = new ViewHolder();
		
		holder.imageApp = (ImageView) view.findViewById(R.id.imageApp);
		holder.textApp = (TextView) view.findViewById(R.id.textApp);
		holder.textName = (TextView) view.findViewById(R.id.textName);
		holder.textComment = (TextView) view.findViewById(R.id.textComment);
		holder.textUptime = (TextView) view.findViewById(R.id.textUptime);
		holder.imageNew = (ImageView) view.findViewById(R.id.imageNew);
		
		view.setTag(holder);

		return view;
	}

	/**
	 * Caches the row's subviews so bindView avoids repeated findViewById calls on recycled rows.
	 */
	class ViewHolder{
		ImageView imageApp;
		TextView textApp;
		TextView textName;
		TextView textComment;
		TextView textUptime;
		ImageView imageNew;
	}
}
