/*
 * Holds the list of followed live rooms, each one a LiveInfo card.
 */
package com.kq.kanqiu.model;

import java.util.List;

/**
 * 关注的直播间
 */
public class FollowData {
    public List<LiveInfo> follow;
}
