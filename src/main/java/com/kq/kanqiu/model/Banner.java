/*
 * Plain holder for a home-page banner, carrying only its image string.
 */
package com.kq.kanqiu.model;

/**
 * 首页横幅
 */
public class Banner {
    public String img;
}
