/*
 * Builds an AppCompat alert without showing it; its single button has no listener, so tapping it
 * just dismisses the dialog.
 */
package com.gardanex.utils;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

public class HWFaceDialogFactory {

    /**
     * 只有一条消息和一个关闭按钮的对话框
     */
    public static Dialog getSimpleMsgDialog(Context context, String msg) {
        return new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton("确定", null)
                .create();
    }
}
