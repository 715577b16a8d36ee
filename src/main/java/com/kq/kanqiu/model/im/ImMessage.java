/*
 * One IM push that ImService decodes from each JSON line; being Serializable, it can travel in
 * broadcast Intent extras, and fields a given type doesn't use stay null or zero.
 */
package com.kq.kanqiu.model.im;

import java.io.Serializable;

/**
 * IM 消息。type：2 聊天，3 人数，6 礼物，7 推送公众号二维码
 */
public class ImMessage implements Serializable, Cloneable {
    public String type;
    public String content;
    public String uuid;
    public String nickname;
    public String head_pic;
    /**
     * unix 秒
     */
    public long time;
    public boolean anchor;
    public String Count;
    public int fc;
    public String ticket;
    public String room;
    public String title;
    public String img;
    public String notice;
    public String push_type;
    public String gift_id;
    public String gift_url;
    public String num;
    public String level_img;

    /**
     * Shallow copy through Object.clone; the fields are strings and primitives, so strings are
     * shared but immutable and the copies don't affect each other.
     */
    @Override
    public ImMessage clone() throws CloneNotSupportedException {
        return (ImMessage) super.clone();
    }
}
