/*
 * Sorts VpnLine items so that lines with a zero speed come before lines with any nonzero speed.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class CollectComparator implements Comparator<VpnLine> {
    @Override
    public int compare(VpnLine o1, VpnLine o2) {
        int a = o1.getCollectId();
        int b = o2.getCollectId();
        if (String.valueOf(a).equals("") || a == 0) {
            a = 1;
        } else {
            a = 2;
        }
        if (String.valueOf(b).equals("") || b == 0) {
            b = 1;
        } else {
            b = 2;
        }
        // Both sides are reduced to 1 or 2, so the result is only -1, 0 or 1.
        return a - b;
    }
}
