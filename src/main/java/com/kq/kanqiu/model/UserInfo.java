/*
 * Logged-in user profile; AddParameterInterceptor appends uuid and auth to requests, ImService
 * matches uuid against gift messages, and level_data.img_2 holds a level image string.
 */
package com.kq.kanqiu.model;

/**
 * 用户信息
 */
public class UserInfo {
    public String uuid;
    public String im_id;
    public String nickname;
    public String head_pic;
    public String phone;
    public String Unixtimestamp;
    public String auth;
    /**
     * 1 男 2 女
     */
    public String sex;
    public int follow;
    public int exp;
    public String room;
    public int ticket;
    /**
     * 2 今天已签到
     */
    public int qiandao;
    public int continuity_day;
    public boolean anchor;
    public LevelData level_data;

    public static class LevelData {
        public String img_2;
    }
}
