/*
 * Progress dialog built from a fixed layout with an optional icon, a spinning progress image and a
 * message line. The constructor inflates the layout, looks up the three views and loads an
 * endlessly rotating animation once. show restarts that animation on the progress image and sizes
 * the dialog to its content before showing it.
 */
package zz.cn.appimb.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import zz.cn.appimb.R;

/**
 * Dialog组件，带旋转进度动画和提示文字。
 */
public class ProgressDialog extends Dialog {

	private View mView = null;
	private ImageView icon = null;
	private ImageView progress = null;
	private TextView message = null;

	private Animation mAnimation = null;

	public ProgressDialog(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		mView = inflater.inflate(R.layout.ctools_progressdialog, null);

		setContentView(mView);

		icon = (ImageView) mView
				.findViewById(R.id.ctools_img_progressdialog_icon);
		progress = (ImageView) mView
				.findViewById(R.id.ctools_img_progressdialog_progress);
		message = (TextView) mView
				.findViewById(R.id.ctools_tv_progressdialog_message);

		mAnimation = AnimationUtils.loadAnimation(context,
				R.anim.ctools_rotate_infinite);
		
		// The dialog starts out not cancelable; a caller must call setCancelable(true) after
		// construction to change that.
		setCancelable(false);
	}

	public void setIconDrawable(Drawable drawable) {
		// Setting an image also forces the icon visible.
		icon.setVisibility(View.VISIBLE);
		icon.setImageDrawable(drawable);
	}

	public void setIconResources(int resid) {
		icon.setVisibility(View.VISIBLE);
		icon.setImageResource(resid);
	}

	public void setProgressDrawable(Drawable drawable) {
		progress.setImageDrawable(drawable);
	}

	public void setProgressResources(int resid) {
		progress.setImageResource(resid);
	}

	@Override
	public void setMessage(String Message) {
		this.message.setText(Message);
	}

	@Override
	public void setCancelable(boolean cancel) {
		super.setCancelable(cancel);
	}

	@Override
	public void show() {
		// Started on every show call, before the size is set and the dialog appears.
		progress.startAnimation(mAnimation);
		setDialogWidth(LayoutParams.WRAP_CONTENT);
		setDialogHeight(LayoutParams.WRAP_CONTENT);
		super.show();
	}

	@Override
	public void cancel() {
		super.cancel();
	}
}
