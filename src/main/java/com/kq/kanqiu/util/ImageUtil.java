package com.kq.kanqiu.util;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 图片加载
 */
public class ImageUtil {

    /**
     * @param animated 动图（gif/webp）加载后自动播放
     */
    public static void loadImage(SimpleDraweeView view, String url, boolean animated) {
        Uri uri = url == null ? null : Uri.parse(url);
        if (!animated) {
            view.setImageURI(uri);
            return;
        }
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(view.getController())
                .build());
    }
}
