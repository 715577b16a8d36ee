/*
 * One coin-history row whose ticket amount and time are both kept as strings.
 */
package com.kq.kanqiu.model;

/**
 * 球币明细的一条
 */
public class TicketDetails {
    public String title;
    public String ticket;
    /**
     * unix 秒
     */
    public String time;
}
