/*
 * Category section built once through its constructor, pairing a name and two int image values
 * with the LiveInfo list shown under it.
 */
package com.kq.kanqiu.model;

import java.util.List;

/**
 * 直播分类：名称、左侧图标、右侧英文图、直播列表
 */
public class LiveType {
    public String name;
    public int englishImage;
    public int icon;
    public List<LiveInfo> listLiveInfo;

    public LiveType(String name, int englishImage, int icon, List<LiveInfo> listLiveInfo) {
        this.name = name;
        this.englishImage = englishImage;
        this.icon = icon;
        this.listLiveInfo = listLiveInfo;
    }
}
