/*
 * Category tab: the constructor sets name and type, while fragment, tag and lxconfig_id stay null
 * until assigned.
 */
package com.kq.kanqiu.model;

import android.support.v4.app.Fragment;

/**
 * 分类标签
 */
public class Label {
    public String name;
    public String type;
    public Fragment fragment;
    public Object tag;
    public String lxconfig_id;

    public Label(String name, String type) {
        this.name = name;
        this.type = type;
    }
}
