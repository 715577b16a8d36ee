/*
 * Room-details response that combines room and match info with the math_order list of MatchInfo.
 */
package com.kq.kanqiu.model;

import java.util.List;

/**
 * 直播间详情 v1/room/{room}.json
 */
public class LiveDetailsData {
    public LiveInfo room_info;
    public MatchInfo match_info;
    public List<MatchInfo> math_order;
    public LiveInfo info;
}
