/*
 * One match with both teams, their logos and the anchors streaming it; score_id matches
 * MatchScore.score_id, and status is held both as text and as status_int.
 */
package com.kq.kanqiu.model;

import java.util.List;

/**
 * 赛事
 */
public class MatchInfo {
    public String id;
    /**
     * 开赛时间，unix 秒
     */
    public String match_time;
    public String title;
    public String home_name;
    public String visiting_name;
    public String home_logo;
    public String visiting_logo;
    public String hot;
    /**
     * 1 篮球 2 足球
     */
    public String match_type;
    public String status;
    public int status_int;
    public String score_id;
    public List<LiveUser> list;
    public String data_page;
    public boolean isAppointment;
}
