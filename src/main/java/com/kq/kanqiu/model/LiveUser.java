/*
 * An anchor covering a match: head picture, nickname and room number.
 */
package com.kq.kanqiu.model;

/**
 * 比赛的主播
 */
public class LiveUser {
    public String head_pic;
    public String nickname;
    public String room_num;
}
