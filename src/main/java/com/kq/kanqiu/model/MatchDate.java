/*
 * Wraps one day's matches as a list of MatchInfo.
 */
package com.kq.kanqiu.model;

import java.util.List;

/**
 * 一天的赛事
 */
public class MatchDate {
    public List<MatchInfo> data;
}
