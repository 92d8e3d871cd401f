/*
 * Orders VpnLine items by load text in ascending order: empty or unknown load first, then 空闲, 低, 中
 * and 高.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class RateComparator implements Comparator<VpnLine> {
    @Override
    public int compare(VpnLine o1, VpnLine o2) {
        // Both ranks start at 1, so an empty string or any text outside the four cases sorts ahead
        // of every known load.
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
        // Example: 低 (3) against 高 (5) gives -2, which places the 低 line first.
        return rank1 - rank2;
    }
}
