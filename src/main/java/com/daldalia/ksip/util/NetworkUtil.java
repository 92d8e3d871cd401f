/*
 * Static helpers: a layered Base64 decoder with two fixed character swaps, a connectivity check
 * through the application's ConnectivityManager, and a DNS lookup that returns the first resolved
 * address.
 */
package com.daldalia.ksip.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;

import com.daldalia.ksip.VpnApplication;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetworkUtil {
    /**
     * 解码
     */
    public static String decodeValue(String value) {
        // 解base64 4次
        String a1 = new String(Base64.decode(Base64.decode(Base64.decode(Base64.decode(value, Base64.DEFAULT), Base64.DEFAULT), Base64.DEFAULT), Base64.DEFAULT));
        // 字符串拼接
        a1 = a1.substring(6, 12) + a1.substring(0, 6) + a1.substring(12);
        // 解base64 1次
        String a2 = new String(Base64.decode(a1, Base64.DEFAULT));
        // 字符串拼接
        a2 = a2.substring(4, 8) + a2.substring(0, 4) + a2.substring(8);
        // 再解base64 1次
        String a = new String(Base64.decode(a2, Base64.DEFAULT));
        // Six Base64 decodes run in total, with two swaps between them: after the fourth decode,
        // characters 6 to 11 move ahead of 0 to 5, and after the fifth, characters 4 to 7 move
        // ahead of 0 to 3, e.g. ABCDEFGH becomes EFGHABCD; a string shorter than 12 or 8
        // characters at those points makes substring throw.
        return a;
    }

    /**
     * 是否联网
     */
    public static boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) VpnApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null and so false; a network that is still connecting already
        // counts as available.
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    public static String resolveHostAddress(String hostName) {
        String[] ips = null;
        try {
            // Resolves every address for the name; the first one in the returned order is the
            // result, and an unknown host yields null.
            InetAddress[] inetAddresses = InetAddress.getAllByName(hostName);
            if (inetAddresses != null && inetAddresses.length > 0) {
                ips = new String[inetAddresses.length];
                for (int i = 0; i < inetAddresses.length; i++) {
                    ips[i] = inetAddresses[i].getHostAddress();
                }
            }
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
        return ips[0];
    }
}
