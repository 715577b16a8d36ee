/*
 * Loads images into Fresco SimpleDraweeViews. loadImage binds a URL, with autoplay for animated
 * images when asked. loadImageCode fetches a verification-code image from the network on every
 * call and keeps the view unclickable until the load ends.
 */
package com.kq.kanqiu.util;

import android.graphics.drawable.Animatable;
import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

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
        // Passing in the old controller lets Fresco reuse it rather than build a new one for every
        // bind.
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(uri)
                .setAutoPlayAnimations(true)
                .setOldController(view.getController())
                .build());
    }

    /**
     * 重新加载图片验证码（不用缓存），加载完成前不可点击
     */
    public static void loadImageCode(final SimpleDraweeView view, String url) {
        // Disabling the view blocks repeated taps that would start overlapping reloads. Both the
        // success and the failure callback enable it again.
        view.setEnabled(false);
        Uri uri = Uri.parse(url);
        // The code URL stays the same while the image changes. The cached copy is therefore
        // evicted, and disk caching is turned off for this request, so a fresh image is fetched.
        Fresco.getImagePipeline().evictFromCache(uri);
        view.setController(Fresco.newDraweeControllerBuilder()
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).disableDiskCache().build())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        view.setEnabled(true);
                    }

                    @Override
                    public void onFailure(String id, Throwable throwable) {
                        view.setEnabled(true);
                    }
                }).build());
    }
}
