/*
 * Sets up process-wide state when the app starts: shared preferences, then the saved login user,
 * the greenDAO helper, Fresco and the default header for every SmartRefreshLayout. Fresco is given
 * a Java-only image pipeline with native code turned off. Preferences come first because the user
 * read right after depends on stored values.
 */
package com.kq.kanqiu;

import android.app.Application;
import android.content.Context;
import android.widget.ProgressBar;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.kq.kanqiu.db.greendao.DaoHelper;
import com.kq.kanqiu.util.AppState.SharedPrefs;
import com.kq.kanqiu.util.AppState.UserManager;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshHeader;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.DefaultRefreshHeaderCreator;
import com.scwang.smart.refresh.layout.wrapper.RefreshHeaderWrapper;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs before the saved user is read, since the login page stores the user's JSON in these
        // preferences.
        SharedPrefs.init(this);
        // 读取保存的登录用户
        UserManager.getUser();
        // Creates the shared database helper early; later callers such as the history page get the
        // same instance through getInstance.
        DaoHelper.getInstance(this);
        // 只用 Java 实现的图片管线
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);
        // 下拉刷新的头部（刷新控件的内核不带默认头部，没有头部时下拉不会刷新）
        SmartRefreshLayout.setDefaultRefreshHeaderCreator(new DefaultRefreshHeaderCreator() {
            @Override
            public RefreshHeader createRefreshHeader(Context context, RefreshLayout layout) {
                // Every refresh layout gets a plain ProgressBar wrapped as its header.
                return new RefreshHeaderWrapper(new ProgressBar(context));
            }
        });
    }
}
