/*
 * Orders VpnLine items by ping time descending: null pings (20000) first, then "-" (10000), then
 * parsed millisecond values from slowest to fastest.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class ReverseSpeedComparator implements Comparator<VpnLine> {
    @Override
    public int compare(VpnLine o1, VpnLine o2) {
        String ping1 = o1.getPing();
        String ping2 = o2.getPing();
        int ms1;
        if ("-".equals(ping1)) {
            ms1 = 10000;
        } else if (ping1 == null) {
            ms1 = 20000;
        } else {
            ping1 = ping1.split("ms")[0];
            ms1 = Integer.parseInt(ping1);
        }
        int ms2;
        if ("-".equals(ping2)) {
            ms2 = 10000;
        } else if (ping2 == null) {
            ms2 = 20000;
        } else {
            ping2 = ping2.split("ms")[0];
            ms2 = Integer.parseInt(ping2);
        }
        // Example: 30ms against 80ms gives -(30 - 80) = 50, so the 80ms line sorts first.
        return -(ms1 - ms2);
    }
}
