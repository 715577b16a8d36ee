/*
 * Reports the current connection type, and the name of the connected WiFi network, through the
 * system ConnectivityManager and WifiManager.
 */
package com.kq.kanqiu.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络状态
 */
public class NetworkUtil {

    /**
     * @return "NETWORK_WIFI"、"NETWORK_MOBILE" 或 "NETWORK_NONE"（调用方用 == 比较这些字面量）
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No active network, or one that isn't connected yet, counts as none.
        if (info == null || !info.isConnected()) {
            return "NETWORK_NONE";
        }
        // Any connected type other than WiFi is reported as mobile.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "NETWORK_WIFI";
        }
        return "NETWORK_MOBILE";
    }

    /**
     * 当前连接的 WiFi 名称，取不到时为 ""
     */
    public static String getWifiName(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
        // When the system can't give a name it returns UNKNOWN_SSID, and that also maps to "".
        if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return "";
        }
        // The SSID can come wrapped in double quotes; for example, "\"Home\"" becomes Home. The
        // length check stops a lone quote character from being cut with an invalid range.
        if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }
}
