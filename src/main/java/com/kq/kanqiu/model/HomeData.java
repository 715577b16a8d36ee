/*
 * Holds home-page data; the nested Anchor splits the LiveInfo cards into hot, football, basketball
 * and other lists.
 */
package com.kq.kanqiu.model;

import java.util.List;

/**
 * 首页 v1/index.json
 */
public class HomeData {
    public Anchor anchor;

    public static class Anchor {
        public List<LiveInfo> hot;
        public List<LiveInfo> football;
        public List<LiveInfo> basketball;
        public List<LiveInfo> other;
    }
}
