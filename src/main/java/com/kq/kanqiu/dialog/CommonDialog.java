/*
 * Two-button dialog using the LoadingDialogStyle theme and the dialog_common layout.
 * CommonDialogBuilder collects the title, the message and both buttons' text and listeners. create
 * then builds a new dialog, fills its views and wires each button. A tap only calls that button's
 * listener with the dialog and BUTTON_NEGATIVE or BUTTON_POSITIVE; nothing closes the dialog
 * automatically.
 */
package com.kq.kanqiu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.kq.kanqiu.R;

/**
 * 标题、内容和两个按钮的提示框。按钮只回调监听，是否关闭由监听决定
 */
public class CommonDialog extends Dialog {

    public CommonDialog(Context context) {
        super(context, R.style.LoadingDialogStyle);
        // The layout is set in the constructor so create can find the views right away.
        setContentView(R.layout.dialog_common);
    }

    /**
     * which is passed through so a single listener can tell the two buttons apart.
     */
    void setButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
        TextView button = findViewById(id);
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is passed as the DialogInterface so the listener can dismiss it when
                // it chooses.
                listener.onClick(CommonDialog.this, which);
            }
        });
    }

    public static class CommonDialogBuilder {
        Context context;
        String title;
        String message;
        String negativeText;
        String positiveText;
        DialogInterface.OnClickListener negativeListener;
        DialogInterface.OnClickListener positiveListener;

        public CommonDialogBuilder(Context context) {
            this.context = context;
        }

        public CommonDialogBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public CommonDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public CommonDialogBuilder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeText = text;
            negativeListener = listener;
            return this;
        }

        public CommonDialogBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveText = text;
            positiveListener = listener;
            return this;
        }

        /**
         * Each call builds a fresh dialog from the builder's current values; a title or message
         * that was never set is null and shows as empty text.
         */
        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog(context);
            ((TextView) dialog.findViewById(R.id.tvDialogTitle)).setText(title);
            ((TextView) dialog.findViewById(R.id.tvDialogMessage)).setText(message);
            dialog.setButton(R.id.tvDialogNegative, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setButton(R.id.tvDialogPositive, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE);
            return dialog;
        }
    }
}
