/*
 * Shows a star-rating prompt built from a layout and routes the user by their choice. The top
 * choice opens a store page and closes the prompt, while either lower choice closes it and opens a
 * plain support message. Cancel hands control to the hosting activity. Setters must run before
 * showRatingDialog is tapped through, since its click handlers read the fields at tap time, and
 * the context must be a FriendActivity for cancel to work.
 */
package jp.beldetix.apprating;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import jp.selvania.chirami5.FriendActivity;
import jp.selvania.chirami5.R;

public class RatingDialog {

	
	/**
	 * Both link targets start null, so until a setter runs, the top choice opens nothing.
	 */
	public RatingDialog(Context c) {
		mContext = c;
		mPackageName = null;
		mMarketUrl = null;
	}
	
	public void setAppPackageName(String package_name) {
		mPackageName = package_name;
	}
	
	public void setMarketUrl(String market_url) {
		mMarketUrl = market_url;
	}
	
	public void setSupportSiteUrl(String url) {
		mSuportSiteUrl = url;
	}
	
	public void showRatingDialog() {
		
		LayoutInflater inflater =
		          (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Inflated with no parent, since the dialog builder attaches this view as its content.
		View v_dialog = inflater.inflate(R.layout.app_rating_dialog_layout, null, false);
		
		LinearLayout app_rating_dialog_star5 = (LinearLayout) v_dialog.findViewById(R.id.app_rating_dialog_star5);
		app_rating_dialog_star5.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				
				// A non-empty market URL wins over the package name; if both are empty, or no app
				// handles the link, no activity starts and the dialog only closes.
				if ( ! TextUtils.isEmpty( mMarketUrl) ) {
			        // MarketURL
			    	Uri uri = Uri.parse(mMarketUrl);
			    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    	try {
			    		mContext.startActivity(intent);
			    	} catch (ActivityNotFoundException e) {
			    	}
			    } else if ( ! TextUtils.isEmpty( mPackageName ) ) {	
					
					// PackageURL
					String market_url = "market://details?id="+mPackageName+"&feature=search_result";
			    	Uri uri = Uri.parse(market_url);
			    	Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			    	try {
			    		mContext.startActivity(intent);
			    	} catch (ActivityNotFoundException e) {
			    	}
			    }
				
				// The field is read when tapped, by which time showRatingDialog has stored the
				// built dialog in it.
				if (star_dialog != null && star_dialog.isShowing() ) {
					star_dialog.dismiss();
				}
			}
			
		});

		LinearLayout app_rating_dialog_star3 = (LinearLayout) v_dialog.findViewById(R.id.app_rating_dialog_star3);
		app_rating_dialog_star3.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (star_dialog != null && star_dialog.isShowing() ) {
					star_dialog.dismiss();
				}
				
				// Closing the prompt first and then opening the support message leaves only that
				// message on screen.
				showSuportDialog();
			}
			
		});
		
		LinearLayout app_rating_dialog_star1 = (LinearLayout) v_dialog.findViewById(R.id.app_rating_dialog_star1);
		app_rating_dialog_star1.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (star_dialog != null && star_dialog.isShowing() ) {
					star_dialog.dismiss();
				}
				
				showSuportDialog();
			}
			
		});

		
	    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	    builder.setView(v_dialog);

	    
	    // The cast throws ClassCastException when the context is not a FriendActivity.
	    builder.setNegativeButton(R.string.app_rating_dialog_cancel , new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	((FriendActivity) mContext).dialogAppKill();
	        }
	    });	
	
	    
        // Kept in a field so the star handlers can close it, and each call replaces the earlier
        // reference.
        star_dialog = builder.create();
		star_dialog.show();
		
	}
	
	public void showSuportDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(R.string.app_rating_dialog_message_support);

        // The empty handler still closes the message, because an AlertDialog button dismisses its
        // dialog after the listener runs.
        builder.setPositiveButton(R.string.app_rating_dialog_close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
        
        AlertDialog suport_dialog = builder.create();
        suport_dialog.show();
        
	}
	
	private Context mContext;
    /**
     * Null until the first showRatingDialog call.
     */
    private AlertDialog star_dialog;
	
	private String mPackageName; 	// PackageName
	private String mMarketUrl;   	// MarketURL	
	private String mSuportSiteUrl;
}
