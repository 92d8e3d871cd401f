// Stand-in for the guide overlay: dims the activity, cuts the target out of the dimming and places the step views
// beside it; a tap anywhere removes it and calls the listener's onDismiss.
package com.binioter.guideview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Guide {

    private final GuideBuilder config;
    private boolean checkTargetShown = true;

    Guide(GuideBuilder config) {
        this.config = config;
    }

    public void setShouldCheckLocInWindow(boolean checkTargetShown) {
        this.checkTargetShown = checkTargetShown;
    }

    public void show(Activity activity) {
        if (checkTargetShown && (config.target == null || !config.target.isShown())) {
            dismissed();
            return;
        }
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        final Overlay overlay = new Overlay(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        for (Component component : config.components) {
            overlay.addView(component.getView(inflater), new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        overlay.setOnClickListener(v -> {
            decor.removeView(overlay);
            dismissed();
        });
        decor.addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (config.listener != null) {
            config.listener.onShown();
        }
    }

    private void dismissed() {
        if (config.listener != null) {
            config.listener.onDismiss();
        }
    }

    private class Overlay extends FrameLayout {
        private final Paint clear = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole = new RectF();
        private final float density;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            density = getResources().getDisplayMetrics().density;
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            super.onLayout(changed, left, top, right, bottom);
            locateTarget();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                Component component = config.components.get(i);
                float x = component.getFitPosition() == 48 ? hole.centerX() - child.getWidth() / 2f
                        : component.getFitPosition() == 32 ? hole.right - child.getWidth() : hole.left;
                float y = component.getAnchor() == 4 ? hole.bottom : hole.top - child.getHeight();
                x = Math.max(0, Math.min(x + component.getXOffset() * density, getWidth() - child.getWidth()));
                child.setX(x);
                child.setY(y + component.getYOffset() * density);
            }
        }

        private void locateTarget() {
            if (config.target == null) {
                return;
            }
            int[] overlayAt = new int[2];
            int[] targetAt = new int[2];
            getLocationInWindow(overlayAt);
            config.target.getLocationInWindow(targetAt);
            float left = targetAt[0] - overlayAt[0];
            float top = targetAt[1] - overlayAt[1];
            float pad = config.padding * density;
            hole.set(left - pad, top - pad, left + config.target.getWidth() + pad,
                    top + config.target.getHeight() + pad);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
            canvas.drawColor(Color.argb(config.alpha, 0, 0, 0));
            if (config.circle) {
                canvas.drawCircle(hole.centerX(), hole.centerY(), Math.max(hole.width(), hole.height()) / 2, clear);
            } else {
                float radius = config.cornerRadius * density;
                canvas.drawRoundRect(hole, radius, radius, clear);
            }
            canvas.restoreToCount(layer);
        }
    }
}
