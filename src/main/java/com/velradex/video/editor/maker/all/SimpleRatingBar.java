/*
 * Keeps one rating value and changes it only through changeRating, which clamps it to
 * 0..numberOfStars, skips unchanged values, redraws and tells the listener. Touches turn the x
 * position into a whole star count through ratingAt, and the animator built by AnimationBuilder
 * sends each of its frames through the same path with fromUser false. The star size and positions
 * are worked out from the current view size on every draw and touch, and a fractional rating is
 * shown by clipping the fill of one star. Touch down, setRating and detaching all cancel a running
 * animation first, so only one source changes the rating at a time.
 */
package com.velradex.video.editor.maker.all;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * A row of srb_numberOfStars stars. A tap or drag sets the rating to the star under the finger
 * (whole stars, 0 left of the first); the listener is told with fromUser true. setRating and the
 * animation built by getAnimationBuilder() tell it with fromUser false.
 */
public class SimpleRatingBar extends View {

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }

    /** Fills the stars from the current rating to the target rating over a short animation. */
    public class AnimationBuilder {
        private int repeatCount = 0;
        private Interpolator interpolator = new AccelerateDecelerateInterpolator();
        /**
         * Starts at numberOfStars, so an animation started without a target fills every star.
         */
        private float ratingTarget = numberOfStars;

        public AnimationBuilder setRepeatCount(int repeatCount) {
            this.repeatCount = repeatCount;
            return this;
        }

        public AnimationBuilder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public AnimationBuilder setRatingTarget(float ratingTarget) {
            this.ratingTarget = ratingTarget;
            return this;
        }

        public void start() {
            // Starts from the current rating, so starting again mid-animation goes on from the
            // value already shown; the target is clamped, e.g. 7 with 5 stars animates to 5.
            cancelAnimation();
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(rating, clampRating(ratingTarget));
            valueAnimator.setDuration(ANIMATION_DURATION_MS);
            valueAnimator.setRepeatCount(repeatCount);
            valueAnimator.setInterpolator(interpolator);
            valueAnimator.addUpdateListener(
                    animation -> changeRating((Float) animation.getAnimatedValue(), false));
            // Kept so cancelAnimation can stop it from setRating, a touch or detaching.
            animator = valueAnimator;
            valueAnimator.start();
        }
    }

    private static final long ANIMATION_DURATION_MS = 700;

    private final int numberOfStars;
    private float rating;
    private OnRatingBarChangeListener listener;
    private ValueAnimator animator;

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint emptyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path starPath = new Path();
    private final float starSpacing;

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SimpleRatingBar, 0, 0);
        // At least one star, so starSize never divides by zero; 5 when the attribute is absent.
        numberOfStars = Math.max(1, a.getInteger(R.styleable.SimpleRatingBar_srb_numberOfStars, 5));
        a.recycle();

        starSpacing = dp(4);
        fillPaint.setColor(Color.parseColor("#FFC107"));
        emptyPaint.setColor(Color.parseColor("#E0E0E0"));
        borderPaint.setColor(Color.parseColor("#FFA000"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(1));
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    public AnimationBuilder getAnimationBuilder() {
        return new AnimationBuilder();
    }

    /** Stops a running animation and shows the given rating (kept within 0..numberOfStars). */
    public void setRating(float rating) {
        cancelAnimation();
        changeRating(rating, false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float star = dp(40);
        // Preferred size is 40dp stars with 4dp gaps, e.g. 5 stars at density 2 give 5 * 80 + 4 *
        // 8 = 432 px plus padding; resolveSize lets the parent's limits win.
        int width = (int) (numberOfStars * star + (numberOfStars - 1) * starSpacing)
                + getPaddingLeft() + getPaddingRight();
        int height = (int) star + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = starSize();
        // Padding larger than the view leaves no room, so nothing is drawn.
        if (size <= 0) {
            return;
        }
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - size) / 2f;
        for (int i = 0; i < numberOfStars; i++) {
            float left = starLeft(i, size);
            buildStar(left, top, size);
            canvas.drawPath(starPath, emptyPaint);
            // Fill part of star i: rating 2.5 fills stars 0 and 1, clips star 2 to its left half
            // and leaves the rest empty.
            float fill = Math.max(0f, Math.min(1f, rating - i));
            if (fill > 0f) {
                canvas.save();
                canvas.clipRect(left, top, left + size * fill, top + size);
                canvas.drawPath(starPath, fillPaint);
                canvas.restore();
            }
            // The border goes last so the fill never covers it.
            canvas.drawPath(starPath, borderPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves a disabled bar's touches to other views.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                cancelAnimation();
                changeRating(ratingAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_MOVE:
                changeRating(ratingAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_UP:
                changeRating(ratingAt(event.getX()), true);
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture keeps the rating it had reached.
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    private void changeRating(float newRating, boolean fromUser) {
        newRating = clampRating(newRating);
        // A drag across one star would otherwise report the same rating on every move.
        if (newRating == rating) {
            return;
        }
        rating = newRating;
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    private void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    /** The number of the star under x (1 for the first), 0 left of the first star. */
    private float ratingAt(float x) {
        float size = starSize();
        // Scanning from the last star, the first left edge at or before x wins, so x in a gap
        // counts as the star before it and x past the row gives numberOfStars.
        for (int i = numberOfStars - 1; i >= 0; i--) {
            if (x >= starLeft(i, size)) {
                return i + 1;
            }
        }
        return 0f;
    }

    private float clampRating(float value) {
        // Needed because Math.max and Math.min return NaN for a NaN argument.
        if (Float.isNaN(value)) {
            return 0f;
        }
        return Math.max(0f, Math.min(numberOfStars, value));
    }

    private float starSize() {
        // The smaller of the width share and the height; e.g. width 300, spacing 8, 5 stars give
        // (300 - 32) / 5 = 53.6, and a height of 40 makes it 40.
        float byWidth = (getWidth() - getPaddingLeft() - getPaddingRight()
                - (numberOfStars - 1) * starSpacing) / numberOfStars;
        float byHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        return Math.min(byWidth, byHeight);
    }

    private float starLeft(int index, float size) {
        float rowWidth = numberOfStars * size + (numberOfStars - 1) * starSpacing;
        // Centres the row when the height limits the star size and there is spare width.
        float start = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        return start + index * (size + starSpacing);
    }

    /** A five-pointed star filling the square at (left, top) of the given size. */
    private void buildStar(float left, float top, float size) {
        starPath.reset();
        float cx = left + size / 2f;
        float cy = top + size / 2f;
        float outer = size / 2f;
        float inner = outer * 0.4f;
        // Ten points, 36 degrees apart, alternate between the outer radius and 0.4 of it; -90
        // degrees puts the first point straight up because y grows downward.
        for (int i = 0; i < 10; i++) {
            double angle = Math.toRadians(-90 + i * 36);
            float r = (i % 2 == 0) ? outer : inner;
            float x = cx + (float) (r * Math.cos(angle));
            float y = cy + (float) (r * Math.sin(angle));
            if (i == 0) {
                starPath.moveTo(x, y);
            } else {
                starPath.lineTo(x, y);
            }
        }
        starPath.close();
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }
}
