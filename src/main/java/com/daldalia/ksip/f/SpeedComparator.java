/*
 * Orders VpnLine items by ping time ascending, using the number before "ms"; "-" ranks as 10000
 * and a null ping as 20000, after any lower reading.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class SpeedComparator implements Comparator<VpnLine> {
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
            // "35ms" splits to "35"; text without an integer prefix makes parseInt throw
            // NumberFormatException.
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
        return x - y;
    }
}
