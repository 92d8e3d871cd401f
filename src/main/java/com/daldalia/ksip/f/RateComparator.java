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
        // Example: 低 (3) against 高 (5) gives -2, which places the 低 line first.
        return a - b;
    }
}
