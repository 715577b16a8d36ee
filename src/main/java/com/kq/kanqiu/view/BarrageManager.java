/*
 * Wraps a DanmakuView. init prepares the view, and addBarrage adds white text, passing the accent
 * color as the border for the user's own messages and 0 for everyone else's.
 */
package com.kq.kanqiu.view;

import android.graphics.Color;

import com.kq.kanqiu.R;

import master.flame.danmaku.ui.widget.DanmakuView;

/**
 * 弹幕管理：把聊天消息作为弹幕加到 DanmakuView 上，自己发的弹幕加框标出
 */
public class BarrageManager {
    DanmakuView danmakuView;

    public BarrageManager(DanmakuView danmakuView) {
        this.danmakuView = danmakuView;
    }

    public void init() {
        danmakuView.prepare();
    }

    public void addBarrage(String text, boolean isMine) {
        int border = isMine ? danmakuView.getResources().getColor(R.color.colorAccent) : 0;
        danmakuView.addDanmaku(text, Color.WHITE, border);
    }
}
