/*
 * Wraps an android.app.Dialog built on a custom layout whose title, message and two buttons show
 * only once their setters are called. Each setter looks up its view in that layout, makes it
 * visible and sets text, colour, background or click listener. Width, height, gravity and offset
 * are only stored in fields and are written into the window's layout attributes inside show(), so
 * they must be set before show. The dialog starts cancelable by Back and by touching outside.
 * setContentView swaps in another layout, after which the title, message and button setters still
 * act on the original layout, which is no longer displayed.
 */
package zz.cn.appimb.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import zz.cn.appimb.R;

public class Dialog {
    private android.app.Dialog dialog = null;

    private View view = null;

    private TextView title = null;

    private TextView message = null;

    private TextView positive = null;

    private TextView negative = null;

    /**
     * Dimensions, gravity and offsets are only held here and take effect in show().
     */
    private int width = 0;

    private int height = 0;

    private int gravity = 0;

    private int x = 0;

    private int y = 0;

    public Dialog(Context mContext) {
        // Defaults to 90% of the screen width, e.g. 1080 px gives (int) 972.0 = 972.
        width = (int) ((ViewSizeManager.getScreenWidth(mContext)) * 0.9);

        height = LayoutParams.WRAP_CONTENT;

        gravity = Gravity.CENTER;

        x = 0;

        y = 0;

        view = LayoutInflater.from(mContext).inflate(
                R.layout.ctools_dialog, null);

        dialog = new android.app.Dialog(mContext,
                R.style.ctools_dialog_blank);

        dialog.setCanceledOnTouchOutside(true);

        dialog.setCancelable(true);

        dialog.setContentView(view);
    }

    /**
     * Same setup as the first constructor, plus a background drawable on the inflated layout.
     */
    public Dialog(Context mContext, Drawable mDrawable) {

        width = (int) ((ViewSizeManager.getScreenWidth(mContext)) * 0.9);

        height = LayoutParams.WRAP_CONTENT;

        gravity = Gravity.CENTER;

        x = 0;

        y = 0;

        view = LayoutInflater.from(mContext).inflate(
                R.layout.ctools_dialog, null);
        view.setBackgroundDrawable(mDrawable);

        dialog = new android.app.Dialog(mContext,
                R.style.ctools_dialog_blank);

        dialog.setCanceledOnTouchOutside(true);

        dialog.setCancelable(true);

        dialog.setContentView(view);
    }

    public void setTitle(String mStrTitle) {

        title = (TextView) view.findViewById(R.id.ctools_dialog_title);

        title.setVisibility(View.VISIBLE);

        title.setText(mStrTitle);
    }

    public void setTitle2(String mStrTitle) {

        title = (TextView) view.findViewById(R.id.ctools_dialog_title);
        // Same as setTitle, but fixes the title size at 16 sp.
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);//设置字体大小
        title.setVisibility(View.VISIBLE);
        title.setText(mStrTitle);
    }

    /**
     * setTitle runs first so the title field is assigned before its background is set.
     */
    public void setTitle(Drawable mDrawable, String mStrTitle) {
        setTitle(mStrTitle);

        title.setBackgroundDrawable(mDrawable);
    }

    /**
     * The title field stays null until setTitle or setTitle2 has been called, so one of them must
     * come first.
     */
    public void setTitleTextColor(int color) {

        title.setTextColor(color);
    }

    public void setMessage(String mStrMessage) {
        message = (TextView) view
                .findViewById(R.id.tv_normaldialog_message);

        message.setVisibility(View.VISIBLE);

        message.setText(mStrMessage);
    }

    public void setMessage(Drawable mDrawable, String mStrMessage) {
        setMessage(mStrMessage);

        message.setBackgroundDrawable(mDrawable);
    }

    /**
     * Replaces the displayed layout; views used by the other setters belong to the layout inflated
     * in the constructor.
     */
    public void setContentView(View mLayoutView) {

        dialog.setContentView(mLayoutView);
    }

    public void setPositiveButton(String mStrButton,
                                  android.view.View.OnClickListener mOnClickListener) {
        positive = (TextView) view
                .findViewById(R.id.ctools_dialog_positive);

        positive.setVisibility(View.VISIBLE);

        positive.setText(mStrButton);

        positive.setOnClickListener(mOnClickListener);
    }

    public void setPositiveButton(String mStrButton,
                                  android.view.View.OnClickListener mOnClickListener, int color) {
        positive = (TextView) view
                .findViewById(R.id.ctools_dialog_positive);

        positive.setVisibility(View.VISIBLE);

        positive.setTextColor(color);

        positive.setText(mStrButton);

        positive.setOnClickListener(mOnClickListener);
    }

    /**
     * Applies the plain variant, then overrides its background and text colour.
     */
    public void setPositiveButton(Drawable mDrawable, int mColors,
                                  String mStrButton,
                                  android.view.View.OnClickListener mOnClickListener) {
        setPositiveButton(mStrButton, mOnClickListener);

        positive.setBackgroundDrawable(mDrawable);

        positive.setTextColor(mColors);
    }

    public void setNegativeButton(String mStrButton,
                                  android.view.View.OnClickListener mOnClickListener) {
        negative = (TextView) view
                .findViewById(R.id.ctools_dialog_negative);

        negative.setVisibility(View.VISIBLE);

        negative.setText(mStrButton);

        negative.setOnClickListener(mOnClickListener);
    }

    public void setNegativeButton(Drawable mDrawable, int mColors,
                                  String mStrButton,
                                  android.view.View.OnClickListener mOnClickListener) {
        setNegativeButton(mStrButton, mOnClickListener);

        negative.setBackgroundDrawable(mDrawable);

        negative.setTextColor(mColors);

    }

    public void setCanceledOnTouchOutside(boolean mCancel) {

        dialog.setCanceledOnTouchOutside(mCancel);
    }

    public void setCancelable(boolean mCancel) {

        dialog.setCancelable(mCancel);
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * Stored only; applies on the next show().
     */
    public void setDialogWidth(int mWidth) {

        width = mWidth;
    }

    public void setDialogHeight(int mHeight) {

        height = mHeight;
    }

    /**
     * x and y are offsets measured from the position the gravity selects.
     */
    public void setGravity(int mGravity, int mX, int mY) {
        gravity = mGravity;

        x = mX;

        y = mY;
    }

    public void setOnCanceledListener(DialogInterface.OnCancelListener mOnCancelListener) {
        dialog.setOnCancelListener(mOnCancelListener);
    }

    /**
     * Looked up directly, so it works whether or not setPositiveButton has been called.
     */
    public View getPositiveBtn() {

        return view.findViewById(R.id.ctools_dialog_positive);
    }

    public View getNegativeBtn() {

        return view.findViewById(R.id.ctools_dialog_negative);
    }

    /**
     * Writes the stored size, gravity and offsets into the window's layout attributes just before
     * showing.
     */
    public void show() {

        dialog.getWindow().getAttributes().width = width;

        dialog.getWindow().getAttributes().height = height;

        dialog.getWindow().setGravity(gravity);

        dialog.getWindow().getAttributes().x = x;

        dialog.getWindow().getAttributes().y = y;

        dialog.show();
    }

    public void cancel() {

        // Canceling, unlike dismissing, also notifies the listener set through
        // setOnCanceledListener.
        dialog.cancel();
    }
}
