/*
 * Sorts VpnLine items so that lines with a zero favourite flag come before lines with any nonzero flag.
 */
package com.daldalia.ksip.f;

import java.util.Comparator;

public class CollectComparator implements Comparator<VpnLine> {
    @Override
    public int compare(VpnLine o1, VpnLine o2) {
        int rank1 = o1.getCollectId();
        int rank2 = o2.getCollectId();
        if (String.valueOf(rank1).equals("") || rank1 == 0) {
            rank1 = 1;
        } else {
            rank1 = 2;
        }
        if (String.valueOf(rank2).equals("") || rank2 == 0) {
            rank2 = 1;
        } else {
            rank2 = 2;
        }
        // Both sides are reduced to 1 or 2, so the result is only -1, 0 or 1.
        return rank1 - rank2;
    }
}
