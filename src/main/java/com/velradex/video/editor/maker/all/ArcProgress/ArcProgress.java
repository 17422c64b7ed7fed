/*
 * Draws a circular gauge: a grey 270 degree track open at the bottom, a pink arc over it whose
 * sweep is progress / max of those 270 degrees, and the whole percent in the middle. setMax and
 * setProgress only store a value and request a redraw. onDraw works out the circle from the
 * current size and padding on every pass, so nothing about the layout is cached.
 */
package com.velradex.video.editor.maker.all.ArcProgress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A 270 degree arc that fills with progress / max, with the percentage written in its middle.
 * Values outside 0..max (or not numbers) are drawn as the nearest end.
 */
public class ArcProgress extends View {

    private static final float START_ANGLE = 135f;
    private static final float SWEEP_ANGLE = 270f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    /**
     * Stays above 0, because setMax rejects anything else, which keeps the division in onDraw
     * defined.
     */
    private int max = 100;
    private float progress = 0f;

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        float stroke = dp(8);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(stroke);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.parseColor("#FF4081"));
        textPaint.setColor(Color.parseColor("#333333"));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        // Zero or negative values are ignored and the previous max is kept.
        if (max > 0) {
            this.max = max;
            invalidate();
        }
    }

    public void setProgress(float progress) {
        // The clamp uses the max in force at this call, so set the max before the progress.
        if (Float.isNaN(progress) || progress < 0f) {
            progress = 0f;
        } else if (progress > max) {
            progress = max;
        }
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 120 dp is the wanted size; resolveSize lets an exact spec win and caps the size under an
        // at-most spec.
        int size = (int) dp(120);
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Subtracting the stroke width keeps the half of the stroke that lies outside the arc's
        // rectangle inside the view.
        float diameter = Math.min(width, height) - trackPaint.getStrokeWidth();
        if (diameter <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        arcRect.set(cx - diameter / 2f, cy - diameter / 2f, cx + diameter / 2f, cy + diameter / 2f);

        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        // Example: progress 25 with max 100 gives 0.25, a 67.5 degree sweep.
        float fraction = progress / max;
        if (fraction > 0f) {
            canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE * fraction, false, progressPaint);
        }

        textPaint.setTextSize(diameter / 4f);
        // The cast truncates, so 0.999 shows as 99%.
        String text = (int) (fraction * 100) + "%";
        // Ascent is negative, so shifting by half of descent plus ascent centres the glyphs
        // vertically on cy.
        float textY = cy - (textPaint.descent() + textPaint.ascent()) / 2f;
        canvas.drawText(text, cx, textY, textPaint);
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
