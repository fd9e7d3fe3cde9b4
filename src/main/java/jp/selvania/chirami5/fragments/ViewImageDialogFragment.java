/*
 * Builds a dialog that shows one picture file: newInstance stores the path in the argument bundle,
 * and onCreateView decodes a drawable from that path into the full-size image view.
 */
package jp.selvania.chirami5.fragments;

import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.selvania.chirami5.R;

/**
 * Shows one stored picture of the log at full size.
 */
public class ViewImageDialogFragment extends DialogFragment {

	public static final String TAG = ViewImageDialogFragment.class.getSimpleName();

	private static final String ARG_PATH = "path";

	/**
	 * The path goes in the arguments rather than a field, so it survives the framework recreating
	 * the fragment with its no-argument constructor.
	 */
	public static ViewImageDialogFragment newInstance(String path) {
		ViewImageDialogFragment fragment = new ViewImageDialogFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PATH, path);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_view_image_dialog, container, false);
		ImageView imageView = (ImageView) view.findViewById(R.id.cl_full_image_view);
		// Drawable.createFromPath gives null for a file it cannot decode, and the view is then
		// left empty.
		imageView.setImageDrawable(Drawable.createFromPath(getArguments().getString(ARG_PATH)));
		return view;
	}
}
