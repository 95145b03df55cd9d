/*
 * Wraps an android.app.Dialog around an inflated ctools_dialog layout that has a title, a message
 * and two button views. Each text or button setter looks up its view by id, makes it visible and
 * fills it, so parts never set keep whatever visibility the layout gives them. Size, gravity and
 * offsets stay in fields until show() copies them onto the window, so they must be set before
 * show(). The styling overloads call the plain setter first because only the plain setter assigns
 * the view field they then style.
 */
package com.gardanex.comparephotos;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import zz.cn.appimb.R;
import zz.cn.appimb.utils.ViewSizeManager;

@SuppressWarnings({ "deprecation" })
public class Dialog {

    // The platform dialog that owns the window; all showing, cancelling and cancel-flag calls go
    // to it.
    private android.app.Dialog dialog = null;
    // Inflated layout; every findViewById lookup uses it, even after setContentView swaps in
    // another view.
    private View view = null;
    private TextView title = null;
    private TextView message = null;
    private TextView positive = null;
    private TextView negative = null;
    // Pending window size and placement, applied only in show(); height defaults to WRAP_CONTENT.
    private int width = 0;
    private int height = 0;
    private int gravity = 0;
    private int offsetX = 0;
    private int offsetY = 0;

    public Dialog(Context context) {
        // Width is 90% of the screen, cast down: a 1080 px wide screen gives 972.
        width = (int) (ViewSizeManager.getScreenWidth(context) * 0.9);
        height = LayoutParams.WRAP_CONTENT;
        gravity = Gravity.CENTER;
        view = LayoutInflater.from(context).inflate(R.layout.ctools_dialog, null);
        dialog = new android.app.Dialog(context, R.style.ctools_dialog_blank);
        // Both tapping outside and the back key cancel by default; the setters below can turn
        // either off.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
    }

    public Dialog(Context context, Drawable drawable) {
        width = (int) (ViewSizeManager.getScreenWidth(context) * 0.9);
        height = LayoutParams.WRAP_CONTENT;
        gravity = Gravity.CENTER;
        view = LayoutInflater.from(context).inflate(R.layout.ctools_dialog, null);
        // The drawable becomes the background of the whole inflated layout.
        view.setBackgroundDrawable(drawable);
        dialog = new android.app.Dialog(context, R.style.ctools_dialog_blank);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        dialog.setContentView(view);
    }

    public void setTitle(String title_str) {
        title = (TextView) view.findViewById(R.id.ctools_dialog_title);
        title.setVisibility(View.VISIBLE);
        title.setText(title_str);
    }

    public void setTitle(Drawable drawable, String title_str) {
        setTitle(title_str);
        title.setBackgroundDrawable(drawable);
    }

    // Uses the field that setTitle assigns, so setTitle must run first.
    public void setTitleTextColor(int color) {
        title.setTextColor(color);
    }

    public void setMessage(String msg_str) {
        message = (TextView) view.findViewById(R.id.tv_normaldialog_message);
        message.setVisibility(View.VISIBLE);
        message.setText(msg_str);
    }

    public void setMessage(Drawable drawable, String msg_str) {
        setMessage(msg_str);
        message.setBackgroundDrawable(drawable);
    }

    // Replaces the inflated layout as the window content; the title, message and button setters
    // still change the inflated layout, which is then no longer shown.
    public void setContentView(View contentView) {
        dialog.setContentView(contentView);
    }

    public void setPositiveButton(String str, OnClickListener onClickListener) {
        positive = (TextView) view.findViewById(R.id.ctools_dialog_positive);
        positive.setVisibility(View.VISIBLE);
        positive.setText(str);
        positive.setOnClickListener(onClickListener);
    }

    public void setPositiveButton(Drawable drawable, int color, String str,
            OnClickListener onClickListener) {
        setPositiveButton(str, onClickListener);
        positive.setBackgroundDrawable(drawable);
        positive.setTextColor(color);
    }

    public void setNegativeButton(String str, OnClickListener onClickListener) {
        negative = (TextView) view.findViewById(R.id.ctools_dialog_negative);
        negative.setVisibility(View.VISIBLE);
        negative.setText(str);
        negative.setOnClickListener(onClickListener);
    }

    public void setNegativeButton(Drawable drawable, int color, String str,
            OnClickListener onClickListener) {
        setNegativeButton(str, onClickListener);
        negative.setBackgroundDrawable(drawable);
        negative.setTextColor(color);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void setDialogWidth(int width) {
        this.width = width;
}

    public void setDialogHeight(int height) {
        this.height = height;
}

    public void setGravity(int gravity, int offsetX, int offsetY) {
        this.gravity = gravity;
    this.offsetX = offsetX;
    this.offsetY = offsetY;
}

    public void setOnCanceledListener(DialogInterface.OnCancelListener onCancelListener) {
        dialog.setOnCancelListener(onCancelListener);
    }

    // Looks the view up directly, so it is returned even if setPositiveButton was never called.
    public View getPositiveBtn() {
        return view.findViewById(R.id.ctools_dialog_positive);
    }

    public View getNegativeBtn() {
        return view.findViewById(R.id.ctools_dialog_negative);
    }

    public void show() {
        // Writes the stored size and offsets into the window attributes right before showing; x
        // and y are offsets from the chosen gravity.
        dialog.getWindow().getAttributes().width = width;
        dialog.getWindow().getAttributes().height = height;
        dialog.getWindow().setGravity(gravity);
        dialog.getWindow().getAttributes().x = offsetX;
        dialog.getWindow().getAttributes().y = offsetY;
        dialog.show();
    }

    // Cancelling also runs any listener given to setOnCanceledListener.
    public void cancel() {
        dialog.cancel();
    }
}
