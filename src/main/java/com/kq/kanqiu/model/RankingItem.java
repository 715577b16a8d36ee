/*
 * One leaderboard row; total and ticket arrive as strings, not numbers.
 */
package com.kq.kanqiu.model;

/**
 * 排行榜的一项
 */
public class RankingItem {
    public String nickname;
    public String head_pic;
    public String total;
    public String ticket;
}
