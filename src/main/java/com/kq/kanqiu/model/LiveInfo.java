/*
 * Live-room card that doubles as a watch-history row; fields are public and mostly strings, and
 * implementing Serializable lets whole cards be put into Intent or Bundle extras.
 */
package com.kq.kanqiu.model;

import java.io.Serializable;

/**
 * 直播间（主播卡片）；也是观看历史的数据库实体，主键 room_num（LiveInfoDao）
 */
public class LiveInfo implements Serializable {
    public String room_num;
    public String img;
    public String head_pic;
    public String nickname;
    public String title;
    public String live_type;
    public String match;
    public String count;
    public int follow;
    public String status;
    public String uuid;
    public String url;
    public String flv_hd;
    public String flv_sd;
    public String ticket;
    /**
     * 存入观看历史的时间
     */
    public long saveTime;
}
