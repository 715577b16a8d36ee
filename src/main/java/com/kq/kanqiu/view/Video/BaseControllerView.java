/*
 * Abstract FrameLayout base for video controller overlays: the constructor adds the subclass's
 * controller view as its child, and setters store a player control and show and hide listeners in
 * package-visible fields for subclasses to read.
 */
package com.kq.kanqiu.view.Video;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public abstract class BaseControllerView extends FrameLayout{
    /**
     * These fields stay null until their setters are called, so readers must check first.
     */
    ShowListener showListener;
    HiddenListener hiddenListener;
    MediaPlayerControl mediaPlayerControl;

    public BaseControllerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // This runs during the superclass constructor, before subclass field initializers, so
        // implementations must not depend on their own fields.
        addView(createControllerView());

    }

    public void setMediaPlayerControl(MediaPlayerControl mediaPlayerControl) {
        this.mediaPlayerControl = mediaPlayerControl;
    }

    /**
     * 控制器的主要view
     * 请将你的子view置于此view中
     *
     * @return 要展示的view
     */
    public abstract View createControllerView();

    public void setShowListener(ShowListener showListener) {
        this.showListener = showListener;
    }

    public void setHiddenListener(HiddenListener hiddenListener) {
        this.hiddenListener = hiddenListener;
    }

    public interface HiddenListener {
        void onHidden();
    }

    public interface ShowListener {
        void onShown();
    }

    public interface MediaPlayerControl {
    }
}
