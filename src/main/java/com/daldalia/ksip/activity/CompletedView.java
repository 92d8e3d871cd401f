/*
 * Draws a circular loading indicator: a filled disc, a full background ring around it, and, once
 * progress is above zero, a progress arc with a loading label. The constructor reads the radius,
 * stroke width and three colours from XML attributes, and only then builds the paints, since the
 * paints are configured from those values. setProgress stores the new value and calls
 * postInvalidate, so it can be called from a background thread such as BuylogActivity's
 * ProgressRunnable. onDraw then redraws everything from the stored fields.
 */
package com.daldalia.ksip.activity;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.daldalia.ksip.R;

public class CompletedView extends View {


    private Paint textPaint;


    private int centerX;
    private int centerY;
    private float radius;

    private float strokeWidth;

    private float textWidth;
    private float textHeight;

    private int max = 100;
    private int progress;

    private float arcRadius;


    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint fillPaint;

    private int fillColor;
    private int backgroundColor;
    private int progressColor;

    public CompletedView(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(fillColor);
        fillPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setColor(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);

        progressPaint = new Paint();
        progressPaint.setAntiAlias(true);
        progressPaint.setColor(progressColor);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(progressColor);
        // Text size follows the radius, so the default radius of 80 gives a text size of 20.
        textPaint.setTextSize(radius / 4);

        // fonts
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        // This is the full line height rounded up; onDraw uses a quarter of it to push the
        // baseline down so the label sits near the vertical centre.
        textHeight = (int) (Math.ceil(fontMetrics.descent - fontMetrics.ascent));

    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // read attributes
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.TasksCompletedView, 0, 0);

        radius = a.getDimension(R.styleable.TasksCompletedView_tcvRadius, 80);
        strokeWidth = a.getDimension(R.styleable.TasksCompletedView_tcvStrokeWidth, 10);
        fillColor = a.getColor(R.styleable.TasksCompletedView_tcvCircleColor, Color.WHITE);
        progressColor = a.getColor(R.styleable.TasksCompletedView_tcvRingColor, Color.WHITE);
        backgroundColor = a.getColor(R.styleable.TasksCompletedView_tcvRingBgColor, Color.WHITE);
        a.recycle();

        // A stroke is centred on its path, so placing the path half a stroke outside the disc
        // makes the ring's inner edge meet the disc's edge; the defaults 80 and 10 give 85.
        arcRadius = radius + strokeWidth / 2;
    }



    @Override
    protected void onDraw(Canvas canvas) {

        // The centre is recomputed on every draw so the drawing follows the view's current size.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;

        canvas.drawCircle(centerX, centerY, radius, fillPaint);

        RectF oval = new RectF();
        oval.left = (centerX - arcRadius);
        oval.top = (centerY - arcRadius);
        oval.right = arcRadius * 2 + (centerX - arcRadius);
        oval.bottom = arcRadius * 2 + (centerY - arcRadius);

        canvas.drawArc(oval, 0, 360, false, backgroundPaint);

        if(progress>0){
            RectF arc = new RectF();
            arc.left = (centerX - arcRadius);
            arc.top = (centerY - arcRadius);
            arc.right = arcRadius * 2 + (centerX - arcRadius);
            arc.bottom = arcRadius * 2 + (centerY - arcRadius);
            // The sweep starts at the top (-90 degrees) and runs clockwise in proportion to
            // progress over max; progress 25 with max 100 sweeps 90 degrees, to the three o'clock
            // position.
            canvas.drawArc(arc, -90, ((float)progress / (float)max) * 360, false, progressPaint);
            final String text = "正在加载中...";
            textWidth = textPaint.measureText(text, 0, text.length());

            canvas.drawText(text, centerX - textWidth / 2, centerY + textHeight / 4, textPaint);

        }
    }

    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

}
