/*
 * Playback control overlay for a live stream. The constructor looks up the widgets in the inflated
 * layout and turns clicks on the full-screen, clarity and send buttons into listener callbacks,
 * while the hosting screen drives visibility and content through the setters. show starts a
 * countdown that hides the overlay again: each show restarts it and hide cancels it. isFullScreen
 * changes only through setFullScreenState, so the host must call that after it handles an
 * onFullScreen request.
 */
package com.kq.kanqiu.view.Video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.kq.kanqiu.R;

/**
 * 直播控制器：竖屏栏（清晰度、全屏按钮）和横屏栏（弹幕输入、礼物按钮）、横屏时的主播信息；
 * 弹幕开关（movableView）随横竖屏在两栏之间移动。显示后5秒自动隐藏。
 */
public class NEMediaController extends BaseControllerView {
    public static final String ACTION_GIFT_CHAT_SWITCH = "ACTION_GIFT_CHAT_SWITCH";
    /**
     * Milliseconds from show to the automatic hide.
     */
    static final long HIDE_DELAY = 5000;

    /**
     * Mirrors the value the host last passed to setFullScreenState. The full-screen button asks
     * for its opposite.
     */
    public boolean isFullScreen;
    public ViewGroup landscapeBar;
    public ViewGroup portraitBar;
    /**
     * Points at the barrage switch after construction. It is public so the hosting screen can
     * reach and reparent it directly.
     */
    public View movableView;

    View anchorInfoLayout;
    SimpleDraweeView anchorHead;
    TextView anchorNameText;
    TextView anchorInfoText;
    SeekBar seekBar;
    TextView clarityText;
    TextView fullScreenButton;
    CheckBox barrageSwitch;
    TextView giftButton;

    OnFullScreenListener onFullScreenListener;
    OnSendBarrageListener onSendBarrageListener;
    OnSwitchLineListener onSwitchLineListener;

    /**
     * A single shared instance, so the removeCallbacks calls in show and hide can cancel a pending
     * auto-hide.
     */
    Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public NEMediaController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The first child must already exist when the superclass constructor returns, because
        // every lookup below goes through it.
        View root = getChildAt(0);
        landscapeBar = root.findViewById(R.id.llLandscapeBar);
        portraitBar = root.findViewById(R.id.llPortraitBar);
        anchorInfoLayout = root.findViewById(R.id.llControllerAnchor);
        anchorHead = root.findViewById(R.id.ivControllerHead);
        anchorNameText = root.findViewById(R.id.tvControllerName);
        anchorInfoText = root.findViewById(R.id.tvControllerInfo);
        seekBar = root.findViewById(R.id.sbControllerSeek);
        clarityText = root.findViewById(R.id.tvControllerClarity);
        fullScreenButton = root.findViewById(R.id.ivFullScreen);
        barrageSwitch = root.findViewById(R.id.cbBarrage);
        giftButton = root.findViewById(R.id.ivControllerGift);
        movableView = barrageSwitch;

        // The button changes no state itself. It only passes the wanted state, the negation of
        // isFullScreen, to the listener.
        fullScreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onFullScreenListener != null) {
                    onFullScreenListener.onFullScreen(!isFullScreen);
                }
            }
        });
        clarityText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSwitchLineListener != null) {
                    onSwitchLineListener.onSwitchLine();
                }
            }
        });
        root.findViewById(R.id.tvSendBarrage).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onSendBarrageListener != null) {
                    onSendBarrageListener.onSendBarrage();
                }
            }
        });
    }

    @Override
    public View createControllerView() {
        // attachToRoot is false, so the inflated view is only returned here, and the caller has to
        // attach it.
        return LayoutInflater.from(getContext()).inflate(R.layout.view_ne_media_controller, this, false);
    }

    public void show() {
        setVisibility(VISIBLE);
        // Removing before posting keeps only one pending hide, 5 seconds after the latest show.
        // For example, shows at 0 s and 3 s hide the overlay at 8 s.
        removeCallbacks(hideRunnable);
        postDelayed(hideRunnable, HIDE_DELAY);
        // showListener and hiddenListener come from the superclass and may be unset.
        if (showListener != null) {
            showListener.onShown();
        }
    }

    public void hide() {
        // Cancels the countdown first, so an auto-hide cannot fire after a manual hide. The hidden
        // listener is notified on every call, even when already hidden.
        removeCallbacks(hideRunnable);
        setVisibility(GONE);
        if (hiddenListener != null) {
            hiddenListener.onHidden();
        }
    }

    public void exitFullScreen() {
        // Only asks the listener. isFullScreen stays true until the host calls
        // setFullScreenState(false).
        if (isFullScreen && onFullScreenListener != null) {
            onFullScreenListener.onFullScreen(false);
        }
    }

    public void setFullScreenState(boolean fullScreen) {
        isFullScreen = fullScreen;
        // The button text names what the next tap will do.
        fullScreenButton.setText(fullScreen ? "退出全屏" : "全屏");
    }

    public void setAnchorInfo(String headPic, String nickname, String info) {
        // The head URI is passed through as given. Null name or info become empty text rather than
        // keeping the previous values.
        anchorHead.setImageURI(headPic);
        anchorNameText.setText(nickname == null ? "" : nickname);
        anchorInfoText.setText(info == null ? "" : info);
    }

    public void setSeekEnabled(boolean enabled) {
        seekBar.setEnabled(enabled);
        // A disabled seek bar is also removed from the layout, so it takes no space.
        seekBar.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setClarity(boolean visible, String clarity) {
        // The text is set even when the label is hidden, so it is already correct once shown.
        clarityText.setText(clarity);
        clarityText.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPortraitControlsVisible(boolean visible) {
        portraitBar.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setLandscapeControlsVisible(boolean visible) {
        landscapeBar.setVisibility(visible ? VISIBLE : GONE);
        // The anchor info block always shares the landscape bar's visibility.
        anchorInfoLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setGiftButtonVisible(boolean visible) {
        giftButton.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBarrageEnabled(boolean enabled) {
        barrageSwitch.setChecked(enabled);
    }

    /** 弹幕开关状态：1 开，0 关 */
    public int getBarrageStatus() {
        return barrageSwitch.isChecked() ? 1 : 0;
    }

    /** 礼物特效开关在 OpenEffectsDialog 中，控制器上没有要刷新的 */
    public void refreshGiftChatState() {
    }

    public void setOnFullScreenListener(OnFullScreenListener onFullScreenListener) {
        this.onFullScreenListener = onFullScreenListener;
    }

    public void setOnSendBarrageListener(OnSendBarrageListener onSendBarrageListener) {
        this.onSendBarrageListener = onSendBarrageListener;
    }

    public void setSwitchLineLitener(OnSwitchLineListener onSwitchLineListener) {
        this.onSwitchLineListener = onSwitchLineListener;
    }

    public void setOnGiftOnClickListener(OnClickListener listener) {
        // The gift click is set straight on the button rather than kept in a listener field like
        // the other callbacks.
        giftButton.setOnClickListener(listener);
    }

    public interface OnFullScreenListener {
        void onFullScreen(boolean fullScreen);
    }

    public interface OnSendBarrageListener {
        void onSendBarrage();
    }

    public interface OnSwitchLineListener {
        void onSwitchLine();
    }
}
