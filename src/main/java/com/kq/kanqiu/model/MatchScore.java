/*
 * Both scores and status are strings, so parse them before any numeric comparison.
 */
package com.kq.kanqiu.model;

/**
 * 比分，按 score_id 对应 MatchInfo.score_id
 */
public class MatchScore {
    public String score_id;
    public String home_score;
    public String visit_score;
    public String status;
}
