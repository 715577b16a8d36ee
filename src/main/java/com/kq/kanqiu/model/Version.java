/*
 * Latest release info: integer server_version, the apkurl to download and content text.
 */
package com.kq.kanqiu.model;

/**
 * 最新版本 v1/ver_app/android.json
 */
public class Version {
    public int server_version;
    public String apkurl;
    public String content;
}
