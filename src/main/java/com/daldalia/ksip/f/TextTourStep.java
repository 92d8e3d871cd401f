/*
 * Implements Component with the fixed integers 4, 0, 10 and 32, and a view inflated from
 * layer_guide_showstatus with no parent.
 */
package com.daldalia.ksip.f;

import android.view.LayoutInflater;
import android.view.View;

import com.binioter.guideview.Component;
import com.daldalia.ksip.R;

public class TextTourStep implements Component {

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
        return 10;
    }

    @Override
    public int getFitPosition() {
        return 32;
    }
    @Override
    public View getView(LayoutInflater inflater) {
        // With a null root, the XML root's layout params are not applied.
        return inflater.inflate(R.layout.layer_guide_showstatus, null);
    }


}
