/*
 * Opens a new gift panel for a room each time show is called, holding only a Context.
 */
package com.kq.kanqiu.gift;

import android.app.Activity;
import android.content.Context;

import com.kq.kanqiu.dialog.GiftDialog;

/**
 * 创建并显示礼物面板。
 */
public class GiftDialogBuilder {
    Context context;

    public GiftDialogBuilder(Context context) {
        this.context = context;
    }

    public void show(Activity activity, String roomNum, boolean fullscreen,
                     GiftDialog.OnGiftClickListener onGiftClickListener,
                     GiftDialog.OnGiftDismissListener onGiftDismissListener) {
        // Both the stored context and the given activity are handed to GiftDialog, along with the
        // room, the fullscreen flag and the listeners.
        new GiftDialog(context, activity, roomNum, fullscreen, onGiftClickListener, onGiftDismissListener).show();
    }
}
