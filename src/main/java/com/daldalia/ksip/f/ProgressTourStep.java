/*
 * Implements c.c.a.c_2 with the fixed integers 4, 0, 1 and 32, and a view inflated from
 * layer_guide_connect with no parent.
 */
package com.daldalia.ksip.f;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.daldalia.ksip.R;

public class ProgressTourStep implements c.c.a.c_2 {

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
        return 1;
    }

    @Override
    public int d() {
        return 32;
    }

    @Override
    public View a(LayoutInflater inflater) {
        // Without a root, the XML root's layout params are dropped; the cast requires a
        // LinearLayout root.
        return (LinearLayout) inflater.inflate(R.layout.layer_guide_connect, null);
    }
}
