/*
 * Turns a url or host name into IPv4 text, then packs that text into the int form that
 * requestRouteToHost takes.
 */
package com.unicom.xiaowo.login.network;

import android.net.Uri;

import java.net.Inet4Address;
import java.net.InetAddress;

/**
 * 主机地址解析
 */
class HostResolver {

    /**
     * url 或主机名解析为 IPv4 地址文本，失败为 null
     */
    static String resolveHost(String url) {
        try {
            // Only strings containing "://" are parsed as URIs; anything else is used as the host
            // itself. An IPv6 result gives null.
            String host = url.contains("://") ? Uri.parse(url).getHost() : url;
            InetAddress address = InetAddress.getByName(host);
            return address instanceof Inet4Address ? address.getHostAddress() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * IPv4 地址文本转为 requestRouteToHost 用的整数（首字节在低位），不是 IPv4 地址时为 -1
     */
    static int toRouteAddress(String address) {
        String[] parts = address == null ? new String[0] : address.split("\\.");
        if (parts.length != 4) return -1;
        int result = 0;
        try {
            for (int i = 3; i >= 0; i--) {
                int b = Integer.parseInt(parts[i]);
                if (b < 0 || b > 255) return -1;
                result = (result << 8) | b;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return result;
    }
}
