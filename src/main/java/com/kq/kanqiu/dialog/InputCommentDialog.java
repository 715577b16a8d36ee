/*
 * Shows a comment input over a background view and raises the keyboard when it starts. Tapping the
 * background calls closeDialog, which hides the keyboard and dismisses. Tapping send passes
 * non-blank text to the listener and leaves the dialog open. The hint may be set before or after
 * the view exists.
 */
package com.kq.kanqiu.dialog;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.kq.kanqiu.R;

/**
 * 底部评论输入框，点击发送时把内容交给 OnCommentSendListener，由调用方决定是否关闭。
 */
public class InputCommentDialog extends BaseDialogFragment {
    EditText commentEdit;
    String hint;
    OnCommentSendListener onCommentSendListener;

    /**
     * Stores the hint so onCreateView can apply it later; if the view already exists, the EditText
     * is updated at once.
     */
    public void setHint(String hint) {
        this.hint = hint;
        if (commentEdit != null) {
            commentEdit.setHint(hint);
        }
    }

    public void setOnCommentSendListener(OnCommentSendListener onCommentSendListener) {
        this.onCommentSendListener = onCommentSendListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.dialog_input_comment, null);
        commentEdit = view.findViewById(R.id.etComment);
        commentEdit.setHint(hint);
        view.findViewById(R.id.viewBg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
        view.findViewById(R.id.tvSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String comment = commentEdit.getText().toString();
                // Empty or whitespace-only text is ignored, but a non-blank comment is passed
                // untrimmed, so "  hi " arrives with its spaces.
                if ("".equals(comment.trim())) {
                    return;
                }
                if (onCommentSendListener != null) {
                    onCommentSendListener.onCommentSend(comment);
                }
            }
        });
        // Focus here, together with the ALWAYS_VISIBLE soft input mode set in onStart, brings the
        // keyboard up when the dialog opens; ADJUST_RESIZE lets the window shrink above the
        // keyboard.
        commentEdit.requestFocus();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                    | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    public void closeDialog() {
        // The keyboard is hidden first using this window's token; dismissAllowingStateLoss lets
        // the close run even after the host has saved its state.
        if (commentEdit != null && getActivity() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentEdit.getWindowToken(), 0);
        }
        dismissAllowingStateLoss();
    }

    public interface OnCommentSendListener {
        void onCommentSend(String comment);
    }
}
