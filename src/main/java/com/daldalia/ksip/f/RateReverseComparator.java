/*
 * Uses the same load ranking as RateComparator but negates it, so 高 comes first and empty or
 * unrecognized loads end up last.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class RateReverseComparator implements Comparator<VpnLine> {
    @Override
    public int compare(VpnLine o1, VpnLine o2) {
        // Unmatched or empty load keeps rank 1, the lowest, which after negation means last place.
        int a = 1;
        int b = 1;
        String x = o1.getLoad();
        String y = o2.getLoad();
        if (!"".equals(x)) {
            switch (x) {
                case "空闲":
                    a = 2;
                    break;
                case "低":
                    a = 3;
                    break;
                case "中":
                    a = 4;
                    break;
                case "高":
                    a = 5;
                    break;
            }
        }
        if (!"".equals(y)) {
            switch (y) {
                case "空闲":
                    b = 2;
                    break;
                case "低":
                    b = 3;
                    break;
                case "中":
                    b = 4;
                    break;
                case "高":
                    b = 5;
                    break;
            }
        }
        // Negating flips the order: 低 (3) against 高 (5) gives 2, which places the 高 line first.
        return -(a - b);
    }
}
