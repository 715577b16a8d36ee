/*
 * Shows a title, a QR image loaded from a URI and a notice, and closes when the background or the
 * close label is tapped.
 */
package com.kq.kanqiu.dialog;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;

/**
 * 微信二维码推送：标题、二维码图片和说明
 */
public class WXCodeDialog extends BaseDialogFragment {
    String title;
    String img;
    String notice;

    /**
     * Only stores the values; onCreateView reads them once, so this must be called before the
     * dialog's view is created to have any effect.
     */
    public void setData(String title, String img, String notice, String pushType) {
        this.title = title;
        this.img = img;
        this.notice = notice;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // A null title or notice is shown as an empty string; the image URI is passed on as it is.
        View view = inflater.inflate(R.layout.dialog_wx_code, container, false);
        ((TextView) view.findViewById(R.id.tvWxTitle)).setText(title == null ? "" : title);
        ((SimpleDraweeView) view.findViewById(R.id.ivWxCode)).setImageURI(img);
        ((TextView) view.findViewById(R.id.tvWxNotice)).setText(notice == null ? "" : notice);
        // One listener is shared by both close targets; dismissAllowingStateLoss lets it close
        // even after state is saved.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissAllowingStateLoss();
            }
        };
        view.findViewById(R.id.viewBg).setOnClickListener(close);
        view.findViewById(R.id.tvWxClose).setOnClickListener(close);
        return view;
    }
}
