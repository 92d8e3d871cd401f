// Stand-in for the guide overlay's step component: the view shown beside the highlighted target and where it goes.
// getAnchor(): side of the target (4 = below, otherwise above); getXOffset(), getYOffset(): offsets in dp;
// getFitPosition(): horizontal fit (48 = centred on the target, 32 = aligned to its end, otherwise its start).
package com.binioter.guideview;

import android.view.LayoutInflater;
import android.view.View;

public interface Component {

    View getView(LayoutInflater inflater);

    int getAnchor();

    int getXOffset();

    int getYOffset();

    int getFitPosition();
}
