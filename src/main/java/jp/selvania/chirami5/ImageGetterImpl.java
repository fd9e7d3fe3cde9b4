package jp.selvania.chirami5;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

/**
 * Turns the src of an emoji img tag ("em_smile") into the drawable of this package with that
 * name. An unknown name gives null.
 */
public class ImageGetterImpl implements Html.ImageGetter {

	private Context mContext;

	public ImageGetterImpl(Context context) {
		mContext = context;
	}

	@Override
	public Drawable getDrawable(String source) {
		int id = mContext.getResources().getIdentifier(source, "drawable", mContext.getPackageName());
		// getIdentifier gives 0 when the package has no drawable of that name.
		if (id == 0) {
			return null;
		}
		Drawable d = mContext.getResources().getDrawable(id);
		// Without bounds the drawable is 0 by 0 and its span draws nothing. The intrinsic size
		// keeps the emoji at its own size.
		d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		return d;
	}
}
