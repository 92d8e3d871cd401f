/*
 * Implements c.c.a.c_2 with the fixed integers 4, 0, 10 and 32, and a view inflated from
 * layer_guide_showstatus with no parent.
 */
package com.daldalia.ksip.f;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.daldalia.ksip.R;

public class TextTourStep implements c.c.a.c_2 {

    @Override
    public int a() {
        return 4;
    }

    @Override
    public int b() {
        return 0;
    }

    @Override
    public int c() {
        return 10;
    }

    @Override
    public int d() {
        return 32;
    }
    @Override
    public View a(LayoutInflater inflater) {
        // With a null root, the XML root's layout params are not applied; the cast requires that
        // root to be a LinearLayout.
        return (LinearLayout) inflater.inflate(R.layout.layer_guide_showstatus, null);
    }


}
