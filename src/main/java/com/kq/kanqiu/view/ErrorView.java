/*
 * Drives a status overlay inside a container it is given. The constructor fills the container if
 * needed, finds the icon, spinner, message and button, routes taps on the container and the button
 * to one click handler, and hides the overlay. showLoading shows only the spinner; the show and
 * showError methods hide the spinner and set the text, icon and button; hide and showContent take
 * the overlay away. The loading flag is set by showLoading and cleared by every other state, and
 * while it is set, taps do nothing.
 */
package com.kq.kanqiu.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kq.kanqiu.R;

/**
 * 盖在内容上的状态页（加载中、错误、空数据）。errorLayout 是布局中的容器，
 * 容器为空时填入 layout_error_view
 */
public class ErrorView {
    View errorLayout;
    ImageView iconView;
    View progressView;
    TextView messageView;
    TextView buttonView;
    View.OnClickListener errorClick;
    boolean loading;

    public ErrorView(Context context, View errorLayout) {
        this.errorLayout = errorLayout;
        // A container whose layout already has the message view is used as it is; otherwise
        // layout_error_view is inflated into it.
        if (errorLayout.findViewById(R.id.tvErrorMessage) == null) {
            LayoutInflater.from(context).inflate(R.layout.layout_error_view, (ViewGroup) errorLayout, true);
        }
        iconView = errorLayout.findViewById(R.id.ivErrorIcon);
        progressView = errorLayout.findViewById(R.id.pbErrorLoading);
        messageView = errorLayout.findViewById(R.id.tvErrorMessage);
        buttonView = errorLayout.findViewById(R.id.tvErrorButton);
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps during loading are ignored, so a retry handler can't start a second load.
                if (!loading && errorClick != null) {
                    errorClick.onClick(v);
                }
            }
        };
        errorLayout.setOnClickListener(click);
        buttonView.setOnClickListener(click);
        errorLayout.setVisibility(View.GONE);
    }

    public void setErrorClick(View.OnClickListener listener) {
        errorClick = listener;
    }

    public void setButtonVisible(boolean visible) {
        buttonView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public boolean isLoading() {
        return loading;
    }

    public void showLoading() {
        loading = true;
        errorLayout.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.GONE);
        messageView.setVisibility(View.GONE);
        // The icon and button are hidden here, so a later show(message) without showError leaves
        // them hidden.
        buttonView.setVisibility(View.GONE);
    }

    public void showContent() {
        hide();
    }

    public void hide() {
        loading = false;
        errorLayout.setVisibility(View.GONE);
    }

    /**
     * 只换提示文字，图标和按钮的显示保持不变
     */
    public void show(String message) {
        loading = false;
        errorLayout.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        messageView.setVisibility(View.VISIBLE);
        messageView.setText(message);
    }

    public void show(String message, String button) {
        show(message);
        // button may be null here; whether the button is shown is left to the caller, as showError
        // does through setButtonVisible.
        buttonView.setText(button);
    }

    public void showError(String message) {
        showError(message, null, 0, 0);
    }

    public void showError(String message, int icon) {
        showError(message, null, icon, 0);
    }

    public void showEmpty(String message, String button, int icon) {
        showError(message, button, icon, 0);
    }

    /**
     * icon、buttonBackground 为 0 时不设置；button 为 null 时不显示按钮
     */
    public void showError(String message, String button, int icon, int buttonBackground) {
        show(message, button);
        // For example, showEmpty(msg, null, 0) hides both the icon and the button, while a
        // non-zero icon and a non-null button show both.
        iconView.setVisibility(icon == 0 ? View.GONE : View.VISIBLE);
        if (icon != 0) {
            iconView.setImageResource(icon);
        }
        setButtonVisible(button != null);
        if (buttonBackground != 0) {
            // The background is only ever replaced, so passing 0 keeps whatever background was set
            // earlier.
            buttonView.setBackgroundResource(buttonBackground);
        }
    }
}
