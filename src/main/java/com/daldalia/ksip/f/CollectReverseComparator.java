/*
 * Uses the same favourite ranking as CollectComparator but negates it, so lines with a nonzero
 * speed come before lines with a zero speed.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class CollectReverseComparator implements Comparator<VpnLine> {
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
        return -(a - b);
    }
}
