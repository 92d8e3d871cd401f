/*
 * Implements Component with the fixed integers 4, -20, 1 and 48, and a view inflated from
 * layer_guide_chooseline with no parent.
 */
package com.daldalia.ksip.f;

import android.view.LayoutInflater;
import android.view.View;

import com.binioter.guideview.Component;
import com.daldalia.ksip.R;

public class ImageTourStep implements Component {

    @Override
    public int getAnchor() {
        return 4;
    }

    @Override
    public int getXOffset() {
        return -20;
    }

    @Override
    public int getYOffset() {
        return 1;
    }

    @Override
    public int getFitPosition() {
        return 48;
    }

    @Override
    public View getView(LayoutInflater inflater) {
        // With a null root, layout params on the XML root are not applied.
        return inflater.inflate(R.layout.layer_guide_chooseline, null);
    }
}
