package com.kq.kanqiu.dialog;

/**
 * 清晰度选择：竖屏时从底部弹出，全屏时在右侧弹出，选项和切换由 ListDialogCallback 提供
 */
public class VideoClarityListDialog extends BaseListDialogFragment {
}
