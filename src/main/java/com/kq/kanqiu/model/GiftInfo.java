/*
 * Plain holder for one gift: id, title, image string and integer price.
 */
package com.kq.kanqiu.model;

/**
 * 礼物
 */
public class GiftInfo {
    public String id;
    public String title;
    public String img;
    public int price;
}
