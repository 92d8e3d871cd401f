/*
 * Implements Component with the fixed integers 4, 0, 1 and 32, and a view inflated from
 * layer_guide_connect with no parent.
 */
package com.daldalia.ksip.f;

import android.view.LayoutInflater;
import android.view.View;

import com.binioter.guideview.Component;
import com.daldalia.ksip.R;

public class ProgressTourStep implements Component {

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getXOffset() {
        return 0;
    }

    @Override
    public int getYOffset() {
        return 1;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // Without a root, the XML root's layout params are dropped.
        return inflater.inflate(R.layout.layer_guide_connect, null);
    }
}
