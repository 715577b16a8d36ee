/*
 * Loading dialog with one text line; the static show builds it, sets the text and displays it in
 * one call.
 */
package com.kq.kanqiu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.kq.kanqiu.R;

/**
 * 转圈加提示文字的等待框
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        setContentView(R.layout.dialog_loading);
        // Touching outside never dismisses it, but the back key still cancels, and that is what
        // fires the listener set in show.
        setCanceledOnTouchOutside(false);
    }

    /**
     * This works only after setContentView, which the constructor always runs, so the label view
     * exists.
     */
    public void setMessage(String message) {
        ((TextView) findViewById(R.id.tvLoadingMessage)).setText(message);
    }

    /**
     * 创建并显示；按返回键可取消，取消时回调 cancelListener（可为 null）
     */
    public static LoadingDialog show(Context context, String message, DialogInterface.OnCancelListener cancelListener) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setMessage(message);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();
        return dialog;
    }
}
