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
        int rank1 = 1;
        int rank2 = 1;
        String load1 = o1.getLoad();
        String load2 = o2.getLoad();
        if (!"".equals(load1)) {
            switch (load1) {
                case "空闲":
                    rank1 = 2;
                    break;
                case "低":
                    rank1 = 3;
                    break;
                case "中":
                    rank1 = 4;
                    break;
                case "高":
                    rank1 = 5;
                    break;
            }
        }
        if (!"".equals(load2)) {
            switch (load2) {
                case "空闲":
                    rank2 = 2;
                    break;
                case "低":
                    rank2 = 3;
                    break;
                case "中":
                    rank2 = 4;
                    break;
                case "高":
                    rank2 = 5;
                    break;
            }
        }
        // Negating flips the order: 低 (3) against 高 (5) gives 2, which places the 高 line first.
        return -(rank1 - rank2);
    }
}
