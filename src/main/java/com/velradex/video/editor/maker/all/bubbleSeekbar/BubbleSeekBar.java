/*
 * Draws a horizontal slider whose value runs from min to max, read from XML attributes, with round
 * marks evenly spaced along the track and a label under each. While a finger is down only the
 * pixel position dragX changes, and onDraw uses it in place of progress. On release that position
 * is mapped back to a value, snapped to the nearest mark and stored in progress before the
 * listener's three callbacks run in order. valueToX and xToValue are the two directions of one
 * linear map over the track between the side insets.
 */
package com.velradex.video.editor.maker.all.bubbleSeekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.velradex.video.editor.maker.all.R;

/**
 * A slider from bsb_min to bsb_max split into bsb_section_count sections. The thumb follows the
 * finger, with the value shown in a bubble above it; on release it snaps to the nearest section
 * mark and the listener is told. Each mark is labelled with its value, or with the text from
 * setCustomSectionTextArray.
 */
public class BubbleSeekBar extends View {

    /**
     * Each callback gets the value both as a rounded int and as a float rounded to one decimal;
     * fromUser is true only when a drag is released.
     */
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat, boolean fromUser);

        /**
         * Runs last both in setProgress and on a drag release, so it sees the final value
         * whichever way it was set.
         */
        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }

    /**
     * Fixed at construction: min is never above max even when the attributes are given the other
     * way round.
     */
    private final float min;
    private final float max;
    private final int sectionCount;
    /**
     * Stays within min..max; during a drag it keeps the value from before the touch, since only
     * dragX moves until release.
     */
    private float progress;

    /**
     * Labels keyed by mark index 0..sectionCount; a missing key draws no label for that mark.
     */
    private SparseArray<String> sectionTexts = new SparseArray<>();
    private OnProgressChangedListener listener;

    /**
     * True from ACTION_DOWN until ACTION_UP or ACTION_CANCEL; while set, the thumb and bubble are
     * drawn at dragX, a pixel x already clamped to the track.
     */
    private boolean dragging;
    private float dragX;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bubbleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final int trackHeight = BubbleUtils.dpToPx(3);
    private final int markRadius = BubbleUtils.dpToPx(4);
    private final int thumbRadius = BubbleUtils.dpToPx(9);
    private final int thumbRadiusDragging = BubbleUtils.dpToPx(12);
    private final int bubbleRadius = BubbleUtils.dpToPx(16);
    private final int sidePadding = BubbleUtils.dpToPx(18);
    private final int textGap = BubbleUtils.dpToPx(6);

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The TypedArray has to be recycled after the last read, so all four values are copied
        // into locals first.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BubbleSeekBar, 0, 0);
        float minValue = a.getFloat(R.styleable.BubbleSeekBar_bsb_min, 0f);
        float maxValue = a.getFloat(R.styleable.BubbleSeekBar_bsb_max, 100f);
        int sections = a.getInteger(R.styleable.BubbleSeekBar_bsb_section_count, 10);
        // The default start is the bsb_min attribute as given, before any swap, so with bsb_min
        // 100 and bsb_max 0 the thumb starts at 100, the top end.
        float startValue = a.getFloat(R.styleable.BubbleSeekBar_bsb_progress, minValue);
        a.recycle();

        min = Math.min(minValue, maxValue);
        max = Math.max(minValue, maxValue);
        // A count of 0 or less becomes 1, which also keeps sectionValue and nearestSection from
        // dividing by zero.
        sectionCount = Math.max(1, sections);
        progress = clamp(startValue);
        // With the defaults 0..100 and 10 sections the labels are 0.0, 10.0, ... 100.0, because a
        // rounded float prints with its decimal.
        for (int i = 0; i <= sectionCount; i++) {
            sectionTexts.put(i, String.valueOf(round(sectionValue(i))));
        }

        trackPaint.setColor(Color.parseColor("#DDDDDD"));
        trackPaint.setStrokeWidth(trackHeight);
        trackPaint.setStrokeCap(Paint.Cap.ROUND);
        activePaint.setColor(Color.parseColor("#FF4081"));
        activePaint.setStrokeWidth(trackHeight);
        activePaint.setStrokeCap(Paint.Cap.ROUND);
        textPaint.setColor(Color.parseColor("#666666"));
        textPaint.setTextSize(BubbleUtils.spToPx(12));
        textPaint.setTextAlign(Paint.Align.CENTER);
        bubbleTextPaint.setColor(Color.WHITE);
        bubbleTextPaint.setTextSize(BubbleUtils.spToPx(12));
        bubbleTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** The value, rounded to one decimal (section marks of 1.0-2.5 in 3 sections give 1.5, 2.0, ...). */
    public float getProgressFloat() {
        return round(progress);
    }

    /** Moves the thumb to the value (kept within min..max) and tells the listener, not from the user. */
    public void setProgress(float value) {
        progress = clamp(value);
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgressInt(), getProgressFloat(), false);
            listener.getProgressOnFinally(this, getProgressInt(), getProgressFloat());
        }
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /**
     * The callback gets the section count and the default labels (the mark values, keyed 0 to
     * sectionCount) and returns the labels to draw; a mark it leaves out has no label.
     */
    public void setCustomSectionTextArray(CustomSectionTextArray customSectionTextArray) {
        // The callback gets a copy, so edits it makes only count if it returns that array;
        // returning null keeps the current labels.
        SparseArray<String> texts = customSectionTextArray.onCustomize(sectionCount, sectionTexts.clone());
        if (texts != null) {
            sectionTexts = texts;
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 200dp plus padding is only the wish; resolveSize lets an exact or at-most spec from the
        // parent win.
        int width = BubbleUtils.dpToPx(200) + getPaddingLeft() + getPaddingRight();
        // Same stack that trackY and onDraw use: the bubble and its gap, a band as tall as the
        // dragged thumb with the track at its centre, then a gap and one line of labels.
        int height = getPaddingTop() + bubbleTopSpace() + 2 * thumbRadiusDragging + textGap
                + (int) Math.ceil(textPaint.getFontSpacing()) + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = trackLeft();
        float right = trackRight();
        float y = trackY();
        float thumbX = dragging ? dragX : valueToX(progress);

        canvas.drawLine(left, y, right, y, trackPaint);
        canvas.drawLine(left, y, thumbX, y, activePaint);

        // ascent is negative, so subtracting it puts the top of the label text one gap below the
        // dragged-thumb band.
        float textY = y + thumbRadiusDragging + textGap - textPaint.ascent();
        for (int i = 0; i <= sectionCount; i++) {
            float x = valueToX(sectionValue(i));
            // Marks at or left of the thumb take the active colour, matching the coloured part of
            // the track.
            canvas.drawCircle(x, y, markRadius, x <= thumbX ? activePaint : trackPaint);
            String text = sectionTexts.get(i);
            if (text != null) {
                canvas.drawText(text, x, textY, textPaint);
            }
        }

        // Drawn after the marks so the thumb covers any mark it sits on.
        canvas.drawCircle(thumbX, y, dragging ? thumbRadiusDragging : thumbRadius, activePaint);

        if (dragging) {
            // The bubble's top lands exactly on the top padding: trackY minus thumb radius, gap
            // and two bubble radii cancels bubbleTopSpace.
            float bubbleY = y - thumbRadiusDragging - textGap - bubbleRadius;
            canvas.drawCircle(thumbX, bubbleY, bubbleRadius, activePaint);
            // Shows the unsnapped value under the finger, so it can differ from the result: on
            // 0..100 with 10 sections, a finger at 43% shows 43.0, then release snaps to 40.
            String value = String.valueOf(round(xToValue(thumbX)));
            canvas.drawText(value, thumbX,
                    bubbleY - (bubbleTextPaint.descent() + bubbleTextPaint.ascent()) / 2f, bubbleTextPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the touch, so it goes on to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a parent (such as a bottom sheet) from taking the drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                dragging = true;
                // The thumb jumps to the touch point at once, not only after a move.
                dragX = clampX(event.getX());
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    dragX = clampX(event.getX());
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    dragX = clampX(event.getX());
                    // On 0..100 with 10 sections, a release at value 43.7 gives 4.37 sections,
                    // rounded to 4, so progress becomes 40.
                    progress = sectionValue(nearestSection(xToValue(dragX)));
                    invalidate();
                    if (listener != null) {
                        listener.onProgressChanged(this, getProgressInt(), getProgressFloat(), true);
                        listener.getProgressOnActionUp(this, getProgressInt(), getProgressFloat(), true);
                        listener.getProgressOnFinally(this, getProgressInt(), getProgressFloat());
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // The value stays what it was before the touch.
                dragging = false;
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private int getProgressInt() {
        // Math.round rounds halves up, so a progress of 2.5 reports 3.
        return Math.round(progress);
    }

    private float sectionValue(int index) {
        // The last mark returns max itself, so it does not rest on a float sum that can land
        // slightly off.
        if (index >= sectionCount) {
            return max;
        }
        // On 1.0..2.5 with 3 sections, index 1 gives 1.0 + 1.5 * 1 / 3 = 1.5.
        return min + (max - min) * index / sectionCount;
    }

    private int nearestSection(float value) {
        // With min equal to max every mark sits on the same value, and the division below would be
        // by zero.
        if (max == min) {
            return 0;
        }
        return Math.round((value - min) / (max - min) * sectionCount);
    }

    private float clamp(float value) {
        return Math.max(min, Math.min(max, value));
    }

    private static float round(float value) {
        // 43.66 becomes 436.6, rounds to 437, and gives back 43.7.
        return Math.round(value * 10f) / 10f;
    }

    private int bubbleTopSpace() {
        return 2 * bubbleRadius + textGap;
    }

    private float trackLeft() {
        // The 18dp inset is wider than the 12dp dragged thumb, so the thumb fits at both ends of
        // the track.
        return getPaddingLeft() + sidePadding;
    }

    private float trackRight() {
        // Before layout getWidth is 0 and this is below trackLeft; xToValue checks for that.
        return getWidth() - getPaddingRight() - sidePadding;
    }

    private float trackY() {
        return getPaddingTop() + bubbleTopSpace() + thumbRadiusDragging;
    }

    private float clampX(float x) {
        return Math.max(trackLeft(), Math.min(trackRight(), x));
    }

    private float valueToX(float value) {
        // Equal ends put every value at the track's left end instead of dividing by zero.
        if (max == min) {
            return trackLeft();
        }
        // With 0..100 and a track from x 18 to 218, the value 40 maps to 18 + 0.4 * 200 = 98.
        return trackLeft() + (value - min) / (max - min) * (trackRight() - trackLeft());
    }

    private float xToValue(float x) {
        float width = trackRight() - trackLeft();
        // A zero or negative track width, as before layout, gives min instead of dividing by it.
        if (width <= 0) {
            return min;
        }
        return min + (x - trackLeft()) / width * (max - min);
    }
}
