/*
 * Binds log rows from a cursor. Each row shows either a text or HTML comment in linearLayout1, or
 * a picture in imageLayout. A picture is either a local image file or a remote sticker. It is
 * taken from SpannedCache when cached, or built off the main thread by DrawableLoadTask, which
 * stores it in the cache and applies it to the row only if the row still shows the same content.
 * Long-press menus send delete requests to the Handler given to the constructor. Tapping a local
 * image opens ViewImageDialogFragment. A subclass picks its row layout through mRowLayout.
 */
package jp.selvania.chirami5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;

import jp.selvania.chirami5.fragments.ViewImageDialogFragment;
import jp.selvania.chirami5.utils.Logger;
import jp.selvania.chirami5.utils.SpannedCache;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class LogCursorAdapter extends CursorAdapter{
	
	private static final String TAG = LogCursorAdapter.class.getSimpleName();
	
	ViewManager vm;
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Receives delete requests as messages with what == 10 and the row's _id as obj.
	 */
	private Handler mHandler;
	/** Row layout; ArrivalCursorAdapter swaps in row_arrival. */
	protected int mRowLayout = R.layout.row_log;

	/**
	 * The context must be an Activity, because the image click handler casts mContext to reach the
	 * FragmentManager.
	 */
	public LogCursorAdapter(Context context, Cursor c, Handler handler) {
		super(context, c, false);
		mContext = context;
		mHandler = handler;
		// XMLレイアウトからViewを生成するLayoutInflaterの取得
        mLayoutInflater = LayoutInflater.from(context);
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		vm = new ViewManager(context);
		
		// Declared final because the long-click menu listeners capture it and use it after
		// bindView returns.
		final int _id = cursor.getInt(cursor.getColumnIndex("_id"));
		final String comment = cursor.getString(cursor.getColumnIndex("f_comment"));
		String comment_emoji = cursor.getString(cursor.getColumnIndex("f_comment_emoji"));
		String uptime;
		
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
		
		final ViewHolder holder = (ViewHolder)view.getTag();
		// The flag is reset on every bind because rows are recycled. It is 0 for text or HTML, 1
		// for a local image and 2 for a remote sticker. The listener wiring below is chosen from
		// it.
		holder.comment_emoji_flg = 0;
		// Records which content this row currently shows. DrawableLoadTask compares its own value
		// against it before applying a result, so a late load cannot overwrite a row that has
		// since been rebound.
		holder.comment_emoji = comment_emoji;
		
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		int emojistate = sp.getInt("EmojiState", 0);
		if(comment_emoji.startsWith("jp.naver.line.android/storage/mo/") == true && comment_emoji.endsWith(".thumb") == true){
			holder.comment_emoji_flg = 1;
			holder.imageLayout.setVisibility(LinearLayout.VISIBLE);
			holder.linearLayout1.setVisibility(LinearLayout.GONE);
			// Removing this app's own "jp.selvania.chirami5/files" suffix from getExternalFilesDir
			// gives the shared parent directory the relative path is joined to.
			String extDir = context.getExternalFilesDir(null).toString().replace("jp.selvania.chirami5/files", "");
			// For example, if the files dir is
			// "/storage/emulated/0/Android/data/jp.selvania.chirami5/files", the base becomes
			// "/storage/emulated/0/Android/data/". The stored relative path is appended to that
			// base.
			comment_emoji = extDir + comment_emoji;
			holder.comment_emoji = comment_emoji;
			Logger.v(TAG, "Start:" + System.currentTimeMillis());
			// The cache is keyed by the full path. An entry with zero width or height counts as a
			// miss and triggers a fresh load.
			SpannedCache.SpannedObj spannedObj = SpannedCache.getSpanned(comment_emoji);
			if(spannedObj != null && spannedObj.width != 0 && spannedObj.height != 0){
				Logger.v(TAG, "スパンキャッシュ画像");
				// The text view is resized to the cached picture's bounds. The cast assumes its
				// parent is a LinearLayout.
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageTextComment.getLayoutParams();
				lp.width = spannedObj.width;
				lp.height = spannedObj.height;
				holder.imageTextComment.setLayoutParams(lp);
				holder.imageTextComment.setText(spannedObj.spanned);
			}else{
				Logger.v(TAG, "ノン画像");
		        // Cancelling the previous task for this holder stops its onPostExecute from
		        // running. A task that escapes cancellation is still rejected by the comment_emoji
		        // check.
		        if(holder.drawableLoadTask != null){ holder.drawableLoadTask.cancel(false); }
		        // The same path serves as the cache key, the row-match token and the source. Type
		        // 1 makes the task decode it from a file.
		        holder.drawableLoadTask = new DrawableLoadTask(mContext, holder, comment_emoji, holder.comment_emoji, comment_emoji, 1);
		        // Using the thread pool lets several rows load at once instead of queueing behind
		        // the default serial executor.
		        holder.drawableLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
	        holder.imageTextUptime.setText(uptime);
			Logger.v(TAG, "End:" + System.currentTimeMillis());
		}else if(comment_emoji.startsWith("https://stickershop.line-scdn.net/") == true && comment_emoji.endsWith(".png") == true){
			holder.comment_emoji_flg = 2;
			holder.imageLayout.setVisibility(LinearLayout.VISIBLE);
			holder.linearLayout1.setVisibility(LinearLayout.GONE);
			// Clears the recycled row's previous picture so it does not show while the sticker
			// loads.
			holder.imageTextComment.setText("");
			Logger.v(TAG, "Start_E:" + System.currentTimeMillis());
			SpannedCache.SpannedObj spannedObj = SpannedCache.getSpanned(comment_emoji);
			if(spannedObj != null && spannedObj.width != 0 && spannedObj.height != 0){
				Logger.v(TAG, "スパンキャッシュスタンプ");
				LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageTextComment.getLayoutParams();
				lp.width = spannedObj.width;
				lp.height = spannedObj.height;
				holder.imageTextComment.setLayoutParams(lp);
				holder.imageTextComment.setText(spannedObj.spanned);
			}else{
				Logger.v(TAG, "ノンスタンプ");
		        if(holder.drawableLoadTask != null){ holder.drawableLoadTask.cancel(false); }
		        // Type 2 makes the task fetch the sticker over HTTP.
		        holder.drawableLoadTask = new DrawableLoadTask(mContext, holder, comment_emoji, holder.comment_emoji, comment_emoji, 2);
		        holder.drawableLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
	        holder.imageTextUptime.setText(uptime);
			Logger.v(TAG, "End_E:" + System.currentTimeMillis());
		}else if(emojistate == 0 && comment_emoji.equals("") == false){
			// Text rows hide the image area and show the normal comment area. The layout the row
			// last had is never assumed.
			holder.imageLayout.setVisibility(LinearLayout.GONE);
			holder.linearLayout1.setVisibility(LinearLayout.VISIBLE);
			ImageGetterImpl imageGetter = new ImageGetterImpl(context);
			Spanned commentHtml = Html.fromHtml(comment_emoji, imageGetter, null);	 
			holder.textComment.setText(commentHtml);
	        holder.textUptime.setText(uptime);
		}else{
			holder.imageLayout.setVisibility(LinearLayout.GONE);
			holder.linearLayout1.setVisibility(LinearLayout.VISIBLE);
			holder.textComment.setText(comment);
	        holder.textUptime.setText(uptime);
		}
        
        // Every branch sets or clears each listener, because a recycled row keeps the listeners
        // from its previous binding.
        if(holder.comment_emoji_flg == 1){
        	 holder.imageLayout.setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v) {
        			Fragment fragment = ((Activity)mContext).getFragmentManager().findFragmentByTag(ViewImageDialogFragment.TAG);
        			// Opens the viewer only when no dialog with that tag is showing, so repeated
        			// taps do not stack dialogs.
        			if(fragment == null || !fragment.isVisible()){
        				ViewImageDialogFragment dlg = ViewImageDialogFragment.newInstance(holder.comment_emoji);
	            		dlg.show(((Activity)mContext).getFragmentManager(), ViewImageDialogFragment.TAG);
	            	}
        		}
        	});
			holder.imageLayout.setOnLongClickListener(new View.OnLongClickListener(){
	            @Override
	            public boolean onLongClick(View v) {
	                String[] items={mContext.getString(R.string.dialog_menu_delete_image)};
	                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
	                builder.setItems(items, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// The menu has a single entry, so any choice sends the delete message.
	                    	// The int _id is boxed into the message's obj.
	                    	mHandler.sendMessage(Message.obtain(mHandler, 10, _id));
	                    }
	                    });
	                AlertDialog dialog=builder.create();
	                dialog.show();
					// Returning true consumes the long click, so the image viewer does not open too.
					return true;
				}
           	});
			holder.linearLayout1.setOnLongClickListener(null);
        }else if(holder.comment_emoji_flg == 2){
        	holder.imageLayout.setOnClickListener(null);
			holder.imageLayout.setOnLongClickListener(new View.OnLongClickListener(){
	            @Override
	            public boolean onLongClick(View v) {
	                String[] items={mContext.getString(R.string.dialog_menu_delete_stamp)};
	                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
	                builder.setItems(items, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// Index 0 is the only item, the delete-stamp entry.
	                    	if (which == 0) {
	                        	mHandler.sendMessage(Message.obtain(mHandler, 10, _id));
	                    	}
	                    }
	                    });
	                AlertDialog dialog=builder.create();
	                dialog.show();
					return false;
				}
           	});
			holder.linearLayout1.setOnLongClickListener(null);
        }else{
        	holder.imageLayout.setOnClickListener(null);
			holder.linearLayout1.setOnLongClickListener(new View.OnLongClickListener(){
	            @Override
	            public boolean onLongClick(View v) {
	                String[] items={mContext.getString(R.string.dialog_menu_copy_message),
	                				mContext.getString(R.string.dialog_menu_delete_message),
	                				mContext.getString(R.string.dialog_menu_share_message)};
	                AlertDialog.Builder builder=new AlertDialog.Builder(mContext);
	                builder.setItems(items, new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                    	// The indexes follow the items array: 0 copies, 1 deletes and 2 shares
	                    	// the plain comment.
	                    	if(which == 0){
		            		    // クリップボードにコピー
		            			ClipboardManager clipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
		            			if(clipboardManager != null){
		            				// Copies the plain f_comment text, not the emoji HTML.
		            				clipboardManager.setPrimaryClip(ClipData.newPlainText(null, comment));
		            			}
	                    	}else if(which == 1){
	                        	mHandler.sendMessage(Message.obtain(mHandler, 10, _id));
	                    	}else if(which == 2){
		            			// Hands the comment to any app that accepts plain-text sharing
		            			// through the system chooser flow for ACTION_SEND.
		            			Intent sendIntent = new Intent();
		            			sendIntent.setAction(Intent.ACTION_SEND);
		            			sendIntent.putExtra(Intent.EXTRA_TEXT, comment);
		            			sendIntent.setType("text/plain");
		            			mContext.startActivity(sendIntent);
	                    	}
	                    }
	                    });
	                AlertDialog dialog=builder.create();
	                dialog.show();
					return false;
				}	
           	});
        }
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// mRowLayout is read here, so a subclass must set it before the first row is created.
		View view = mLayoutInflater.inflate(mRowLayout, parent, false);
		ViewHolder holder = new ViewHolder();
		
		holder.linearLayout1 = (LinearLayout) view.findViewById(R.id.linearLayout1);
		holder.textComment = (TextView) view.findViewById(R.id.textComment);
		holder.textUptime = (TextView) view.findViewById(R.id.textUptime);
		
		holder.imageLayout = (LinearLayout) view.findViewById(R.id.imageLayout);
		holder.imageTextComment = (TextView) view.findViewById(R.id.imageTextComment);
		holder.imageTextUptime = (TextView) view.findViewById(R.id.imageTextUptime);
		// Starts as an empty string so the equals check in DrawableLoadTask never sees null before
		// the first bind.
		holder.comment_emoji = "";
		
		view.setTag(holder);

		return view;
	}

	/**
	 * Blocking HTTP GET that decodes the response body into a Drawable. It must run off the main
	 * thread. It returns null when the status is not 200 or when anything throws.
	 */
	public static Drawable doGetDrawable(String url){  
		
		Drawable drawable = null;
		DefaultHttpClient client = new DefaultHttpClient();  

	    try {  
	        //インターネットからデータを読み込む  
	        //URLをGETで指定している  
	        HttpGet method = new HttpGet(url);  
	        method.setHeader("Connection", "Keep-Alive");  
	        HttpResponse response = client.execute(method);  
	        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {  
	            // 取得したinputStreamを使う  
	            InputStream is = response.getEntity().getContent();  
	            // streamからDrawableに変換  
	            drawable = Drawable.createFromStream(is, "");  
	            is.close();  
	        }  
	      
	    } catch (Exception e) {  
	       e.printStackTrace();  
	       drawable = null;  
	    } finally {
	       // Closes the connection, and with it the stream on every path.
	       client.getConnectionManager().shutdown();
	    }  
	  
	    return drawable;  
	} 
	
	/**
	 * Builds the image Spanned in the background, stores it in SpannedCache under prefix, then
	 * applies it on the main thread. The row must still show ucode when the result arrives.
	 */
	public class DrawableLoadTask  extends AsyncTask<Void, Void, Void>{  
		Context mContext;
        Spanned spanned;
        String imageUrl;
        String ucode;
        ViewHolder holder;
        String prefix;
        int imgType;
        /**
         * Set inside the ImageGetter during doInBackground and read in onPostExecute. AsyncTask
         * makes the background writes visible to the main thread. Zero means no usable image.
         */
        int width = 0;
        int height = 0;
        
        DrawableLoadTask(Context context, ViewHolder holder, String prefix, String ucode, String url, int imgType){  
        	mContext = context;
            imageUrl = url;
            this.ucode = ucode;
            this.holder = holder;
            this.prefix = prefix;
            this.imgType = imgType;
        }  
      
        @Override  
        protected void onPreExecute(){
        }
        
        @Override
        protected Void doInBackground(Void... params){  
        	// Wrapping the source in an img tag makes Html.fromHtml call the ImageGetter below
        	// with that source.
        	String comment_emoji_html = "<img style=\"background-color:#FFFFFFFF\" src=\"" + imageUrl + "\">";
            
			Logger.v(TAG, "Start_E:" + System.currentTimeMillis());
            
            spanned = Html.fromHtml(comment_emoji_html, new Html.ImageGetter() {
            	@Override
            	public Drawable getDrawable(String source) {
        			Logger.v(TAG, "Start2_E:" + System.currentTimeMillis());
            		Drawable d = null;
            		// Type 1 decodes a file path and type 2 downloads. Any other type leaves d
            		// null, so no size is set.
            		if(imgType == 1){
            			d = Drawable.createFromPath(source);
            		}else if(imgType == 2){
            			d = doGetDrawable(source);
            		}
            		if (d!=null) {  
            			if(imgType == 1){
	            			int buf_width = d.getIntrinsicWidth();
	            			int buf_height = d.getIntrinsicHeight();
	            			int min_width_size = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_image_width_min);
	            			int min_height_size = mContext.getResources().getDimensionPixelSize(R.dimen.list_item_image_height_min);
	            			// Taller images are scaled to the minimum height and keep their aspect
	            			// ratio. For 100x200 with a minimum height of 300, the width becomes
	            			// 150 and the height 300. For 400x800, the result is also 150x300.
	            			if(buf_width < buf_height){
	            				if(buf_height < min_height_size){
	            					width = (int)(buf_width*((float)min_height_size/buf_height));
	            					height = min_height_size;
	            				}else{
	            					width = (int)(buf_width*((float)min_height_size/buf_height));
	            					height = (int)(buf_height*((float)min_height_size/buf_height));
	            				}
	            			}else{
	            				// Wide or square images are scaled to the minimum width. For
	            				// 800x400 with a minimum width of 300, the result is about
	            				// 300x150.
	            				if(buf_width < min_width_size){
	            					width = min_width_size;
	            					height = (int)(buf_height*((float)min_width_size/buf_width));
	            				}else{
	            					width = (int)(buf_width*((float)min_width_size/buf_width));
	            					height = (int)(buf_height*((float)min_width_size/buf_width));
	            				}
	            			}
	            			Logger.v(TAG, "BUF : " + width + ":" + height + ":" + buf_width + ":" + buf_height + ":" + min_width_size + ":" + min_height_size);
            			}else{
	            			width = d.getIntrinsicWidth()*mContext.getResources().getDimensionPixelSize(R.dimen.list_item_stamp_size);
	            			height = d.getIntrinsicHeight()*mContext.getResources().getDimensionPixelSize(R.dimen.list_item_stamp_size);
            			}
            			// An ImageSpan draws the drawable within its bounds, so without setBounds
            			// the image would have no size.
            			d.setBounds(0, 0, width, height);
            		}
        			Logger.v(TAG, "End2_E:" + System.currentTimeMillis());
            		return d;  
            	}
            }, null);  
            
        	// The entry is cached even when width or height stayed 0. bindView treats such an
        	// entry as a miss and reloads it.
        	if(spanned != null){
        		SpannedCache.SpannedObj spannedObj = new SpannedCache.SpannedObj();
        		spannedObj.spanned = spanned;
        		spannedObj.width = width;
        		spannedObj.height = height;
        		SpannedCache.setSpanned(prefix, spannedObj);
        	}
        	
            return null;
        }  
      
        @Override  
        protected void onPostExecute(Void result){
        	if(spanned != null && holder != null){
        		// onPostExecute runs on the main thread. A result for a row that has been rebound
        		// to other content is dropped, and so is a zero-size result.
        		if(ucode.equals(holder.comment_emoji)){
        			if(width != 0 && height != 0){
	        			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.imageTextComment.getLayoutParams();
	    				lp.width = width;
	    				lp.height = height;
	    				holder.imageTextComment.setLayoutParams(lp);
	    	        	holder.imageTextComment.setText(spanned);
        			}
        		}
        	}
        }  
    }  
	
	class ViewHolder{
		LinearLayout linearLayout1;
		TextView textComment;
		TextView textUptime;
		LinearLayout imageLayout;
		TextView imageTextComment;
		TextView imageTextUptime;
		/**
		 * Holds 0, 1 or 2, as set at the start of bindView.
		 */
		int comment_emoji_flg;
		String comment_emoji;
		/**
		 * The holder's in-flight load, kept so the next bind of this row can cancel it.
		 */
		DrawableLoadTask drawableLoadTask;
	}
}
