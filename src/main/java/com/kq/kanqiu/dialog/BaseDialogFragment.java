/*
 * DialogFragment base with no title, the BaseDialogStyle theme, a transparent window background
 * and a window that fills the screen. The subclass layout therefore draws everything visible.
 */
package com.kq.kanqiu.dialog;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ViewGroup;
import android.view.Window;

import com.kq.kanqiu.R;

/**
 * 全屏、透明、无标题的对话框，内容由子类自己布置
 */
public class BaseDialogFragment extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is built, for the style to apply.
        setStyle(STYLE_NO_TITLE, R.style.BaseDialogStyle);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once super.onStart has shown the dialog, and getDialog is null
        // when the fragment is not shown as a dialog.
        Window window = getDialog() == null ? null : getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
