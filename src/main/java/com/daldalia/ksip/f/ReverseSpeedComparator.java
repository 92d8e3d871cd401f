/*
 * Orders VpnLine items by ping time descending: null pings (20000) first, then "-" (10000), then
 * parsed millisecond values from slowest to fastest.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class ReverseSpeedComparator implements Comparator<VpnLine> {
    @Override
    public int compare(VpnLine o1, VpnLine o2) {
        String a = o1.getPing();
        String b = o2.getPing();
        int x;
        if ("-".equals(a)) {
            x = 10000;
        } else if (a == null) {
            x = 20000;
        } else {
            a = a.split("ms")[0];
            x = Integer.parseInt(a);
        }
        int y;
        if ("-".equals(b)) {
            y = 10000;
        } else if (b == null) {
            y = 20000;
        } else {
            b = b.split("ms")[0];
            y = Integer.parseInt(b);
        }
        // Example: 30ms against 80ms gives -(30 - 80) = 50, so the 80ms line sorts first.
        return -(x - y);
    }
}
