/*
 * Orders VpnLine items by ping time ascending, using the number before "ms"; "-" ranks as 10000
 * and a null ping as 20000, after any lower reading.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class SpeedComparator implements Comparator<VpnLine> {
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
            // "35ms" splits to "35"; text without an integer prefix makes parseInt throw
            // NumberFormatException.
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
        return ms1 - ms2;
    }
}
