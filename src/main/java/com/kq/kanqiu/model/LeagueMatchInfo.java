package com.kq.kanqiu.model;

/**
 * 联赛球队
 */
public class LeagueMatchInfo {
}
