/*
 * Builds the update prompt through its Builder: create inflates the layout, fills the title and
 * the version text from the Version, and wires two buttons. Update dismisses and then reports
 * BUTTON_POSITIVE to the listener. Cancel calls cancel, so only that path reaches a cancel
 * listener.
 */
package com.kq.kanqiu.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.kq.kanqiu.R;
import com.kq.kanqiu.model.Version;

/**
 * 版本更新提示框
 */
public class UpdateDialog extends Dialog {

    public UpdateDialog(Context context) {
        super(context);
    }

    public static class Builder {
        Context context;
        Version version;
        DialogInterface.OnClickListener onUpdateClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setVersion(Version version) {
            this.version = version;
            return this;
        }

        public Builder setOnUpdateClickListener(DialogInterface.OnClickListener onUpdateClickListener) {
            this.onUpdateClickListener = onUpdateClickListener;
            return this;
        }

        /**
         * setVersion must be called first, because create reads version.server_version and
         * version.content with no null check. The content text is the version line, a newline,
         * then the notes.
         */
        public UpdateDialog create() {
            final UpdateDialog dialog = new UpdateDialog(context);
            dialog.setContentView(R.layout.dialog_update);
            ((TextView) dialog.findViewById(R.id.tvVersionTitle)).setText("发现新版本");
            ((TextView) dialog.findViewById(R.id.tvVersionContent)).setText("版本号 " + version.server_version + "\n" + version.content);
            dialog.findViewById(R.id.btnUpdate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the listener runs, so the listener receives a
                    // dialog that is already closed.
                    dialog.dismiss();
                    if (onUpdateClickListener != null) {
                        onUpdateClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
            dialog.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }
            });
            return dialog;
        }
    }
}
