/*
 * Keeps an ordered list of stickers, each placed by its own Matrix, and draws them above the child
 * views. Touch handling is a small state machine: onTouchDown picks a mode (handle, drag or none)
 * and snapshots the sticker's matrix, a second finger switches to pinch, each move rebuilds the
 * matrix from that snapshot, and finger lifts end the mode and notify the listener.
 * currentSticker, mode and the down fields are shared by all events of one gesture. Border and
 * handle positions come from getCorners, so drawing and hit tests agree.
 */
package com.velradex.video.editor.maker.all.StickerView_String;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import sticker.StickerItem;

/**
 * Holds stickers over its children and draws them in draw(), so a capture of the view includes
 * them. Touching a sticker makes it the current one and shows its border with three handles:
 * delete (top left), flip (top right) and zoom/rotate (bottom right). A sticker is moved by
 * dragging it, and zoomed and rotated by the handle or a two-finger pinch.
 */
public class StickerViewString extends FrameLayout {

    public interface StickerActionListener {
        void onStickerAdded(StickerItem sticker);

        void onStickerClicked(StickerItem sticker);

        void onStickerDeleted(StickerItem sticker);

        void onStickerDragFinished(StickerItem sticker);

        void onStickerTouchedDown(StickerItem sticker);

        void onStickerZoomFinished(StickerItem sticker);

        void onStickerFlipped(StickerItem sticker);
    }

    private static final int MODE_NONE = 0;
    private static final int MODE_DRAG = 1;
    private static final int MODE_HANDLE = 2;
    /**
     * Pinch is entered only from another active mode when a second finger goes down.
     */
    private static final int MODE_PINCH = 3;

    // Corner indexes in the array from getCorners.
    private static final int CORNER_DELETE = 0;
    private static final int CORNER_FLIP = 1;
    private static final int CORNER_ZOOM = 2;

    /**
     * List order is drawing order: the last sticker is drawn on top and is hit first.
     */
    private final List<StickerItem> stickers = new ArrayList<>();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float handleRadius;
    private final int touchSlop;
    /**
     * Snapshot at gesture start; each move sets the matrix from it and applies the whole change
     * since down, so small steps never add up errors.
     */
    private final Matrix downMatrix = new Matrix();

    private StickerItem currentSticker;
    private boolean showBorder = true;
    private boolean constrained;
    private StickerActionListener listener;

    private int mode = MODE_NONE;
    /**
     * Turns true once the finger passes the touch slop; until then a drag counts as a click.
     */
    private boolean moved;
    private float downX;
    private float downY;
    /**
     * Pivot of the gesture: the sticker centre for the handle, the midpoint of both fingers for a
     * pinch.
     */
    private float midX;
    private float midY;
    /**
     * Reference distance and angle at gesture start, compared with the current ones on each move.
     */
    private float downDistance;
    private float downRotation;

    public StickerViewString(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        handleRadius = 12.0f * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        borderPaint.setColor(0xFFFFFFFF);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2.0f * density);
        iconPaint.setColor(0xFFFFFFFF);
        iconPaint.setStrokeWidth(2.0f * density);
        iconPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnStickerActionListener(StickerActionListener listener) {
        this.listener = listener;
    }

    /** When constrained, a sticker's centre can't be dragged out of the view. */
    public void setConstrained(boolean constrained) {
        this.constrained = constrained;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
        invalidate();
    }

    public void clearCurrentSticker() {
        currentSticker = null;
        invalidate();
    }

    /**
     * Adds the sticker in the middle of the view, its longer side half the view's shorter side,
     * and makes it the current one.
     */
    public void addSticker(final StickerItem sticker) {
        // Before layout the size is zero, which would give a zero scale, so the call is posted to
        // run again later.
        if (getWidth() == 0 || getHeight() == 0) {
            post(new Runnable() {
                @Override
                public void run() {
                    addSticker(sticker);
                }
            });
            return;
        }
        // E.g. a 1080 x 1920 view and a 400 x 200 sticker give scale 540 / 400 = 1.35, a 540 x 270
        // sticker moved to (270, 825).
        float scale = Math.min(getWidth(), getHeight()) / 2.0f / Math.max(sticker.getWidth(), sticker.getHeight());
        Matrix matrix = sticker.getMatrix();
        // Reset so any earlier transform on a reused sticker is dropped.
        matrix.reset();
        matrix.postScale(scale, scale);
        matrix.postTranslate((getWidth() - sticker.getWidth() * scale) / 2.0f, (getHeight() - sticker.getHeight() * scale) / 2.0f);
        stickers.add(sticker);
        currentSticker = sticker;
        showBorder = true;
        invalidate();
        if (listener != null) {
            listener.onStickerAdded(sticker);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Children first, so stickers are drawn over them.
        super.dispatchDraw(canvas);
        for (StickerItem sticker : stickers) {
            sticker.draw(canvas);
        }
        // Only the current sticker gets a border and handles, and hiding the border leaves the
        // stickers themselves drawn.
        if (showBorder && currentSticker != null) {
            float[] c = getCorners(currentSticker);
            for (int i = 0; i < 4; i++) {
                // j wraps to 0, so the last edge joins the bottom left corner to the top left.
                int j = (i + 1) % 4;
                canvas.drawLine(c[2 * i], c[2 * i + 1], c[2 * j], c[2 * j + 1], borderPaint);
            }
            drawHandle(canvas, c, CORNER_DELETE, 0xFFE53935);
            float r = handleRadius * 0.4f;
            float x = c[2 * CORNER_DELETE];
            float y = c[2 * CORNER_DELETE + 1];
            canvas.drawLine(x - r, y - r, x + r, y + r, iconPaint);
            canvas.drawLine(x - r, y + r, x + r, y - r, iconPaint);
            drawHandle(canvas, c, CORNER_FLIP, 0xFF1E88E5);
            // Flip handle gets a horizontal double arrow; the zoom handle gets the same arrow
            // turned 45 degrees.
            drawDoubleArrow(canvas, c[2 * CORNER_FLIP], c[2 * CORNER_FLIP + 1], 0.0f);
            drawHandle(canvas, c, CORNER_ZOOM, 0xFF43A047);
            drawDoubleArrow(canvas, c[2 * CORNER_ZOOM], c[2 * CORNER_ZOOM + 1], 45.0f);
        }
    }

    private void drawHandle(Canvas canvas, float[] corners, int corner, int color) {
        handlePaint.setColor(color);
        canvas.drawCircle(corners[2 * corner], corners[2 * corner + 1], handleRadius, handlePaint);
    }

    private void drawDoubleArrow(Canvas canvas, float x, float y, float degrees) {
        float r = handleRadius * 0.5f;
        float h = r * 0.5f;
        canvas.save();
        canvas.rotate(degrees, x, y);
        // Five segments: the shaft, then two strokes for each arrow head.
        canvas.drawLines(new float[]{
                x - r, y, x + r, y,
                x + r, y, x + r - h, y - h,
                x + r, y, x + r - h, y + h,
                x - r, y, x - r + h, y - h,
                x - r, y, x - r + h, y + h}, iconPaint);
        canvas.restore();
    }

    /** Corners in view coordinates: top left, top right, bottom right, bottom left (x, y pairs). */
    private static float[] getCorners(StickerItem sticker) {
        float w = sticker.getWidth();
        float h = sticker.getHeight();
        // Corners in the sticker's own space, mapped by its matrix so they follow scaling and
        // rotation.
        float[] corners = {0, 0, w, 0, w, h, 0, h};
        sticker.getMatrix().mapPoints(corners);
        return corners;
    }

    private static float[] getCenter(StickerItem sticker) {
        float[] center = {sticker.getWidth() / 2.0f, sticker.getHeight() / 2.0f};
        sticker.getMatrix().mapPoints(center);
        return center;
    }

    private static boolean contains(StickerItem sticker, float x, float y) {
        // Maps the touch back into the sticker's own space, so a rotated sticker is hit only
        // inside its turned rectangle; a matrix that can't be inverted is never hit.
        Matrix inverse = new Matrix();
        if (!sticker.getMatrix().invert(inverse)) {
            return false;
        }
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point[0] >= 0 && point[0] <= sticker.getWidth() && point[1] >= 0 && point[1] <= sticker.getHeight();
    }

    private boolean hitsHandle(float[] corners, int corner, float x, float y) {
        // The hit circle is 1.5 times the drawn radius, e.g. 18dp around a 12dp handle.
        return Math.hypot(x - corners[2 * corner], y - corners[2 * corner + 1]) <= handleRadius * 1.5f;
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.hypot(x2 - x1, y2 - y1);
    }

    private static float angle(float x1, float y1, float x2, float y2) {
        return (float) Math.toDegrees(Math.atan2(y2 - y1, x2 - x1));
    }

    /** Pulls the sticker back so its centre stays inside the view. */
    private void keepInside(StickerItem sticker) {
        float[] center = getCenter(sticker);
        // E.g. a centre at (-30, 500) in a 1080 wide view gives dx = 30 and dy = 0.
        float dx = Math.max(0, Math.min(getWidth(), center[0])) - center[0];
        float dy = Math.max(0, Math.min(getHeight(), center[1])) - center[1];
        sticker.getMatrix().postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A false result for empty space leaves the gesture to the views below, so its
                // later events do not come here.
                return onTouchDown(x, y);
            case MotionEvent.ACTION_POINTER_DOWN:
                // Uses pointers 0 and 1; a pinch needs a gesture that already began on a sticker
                // or handle.
                if (currentSticker != null && mode != MODE_NONE && event.getPointerCount() >= 2) {
                    mode = MODE_PINCH;
                    downMatrix.set(currentSticker.getMatrix());
                    midX = (event.getX(0) + event.getX(1)) / 2.0f;
                    midY = (event.getY(0) + event.getY(1)) / 2.0f;
                    downDistance = distance(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                    downRotation = angle(event.getX(0), event.getY(0), event.getX(1), event.getY(1));
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                if (mode == MODE_PINCH) {
                    // Lifting one finger ends the pinch, and the finger left down does nothing
                    // until the next touch down.
                    mode = MODE_NONE;
                    if (listener != null) {
                        listener.onStickerZoomFinished(currentSticker);
                    }
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Copies taken before the reset, so the callbacks see a finished gesture.
                StickerItem sticker = currentSticker;
                int endedMode = mode;
                mode = MODE_NONE;
                if (listener != null && sticker != null) {
                    if (endedMode == MODE_DRAG) {
                        if (moved) {
                            listener.onStickerDragFinished(sticker);
                        } else {
                            listener.onStickerClicked(sticker);
                        }
                    } else if (endedMode == MODE_HANDLE) {
                        listener.onStickerZoomFinished(sticker);
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture reports nothing to the listener.
                mode = MODE_NONE;
                return true;
        }
        return true;
    }

    /**
     * The handles of the current sticker come first, then the topmost sticker under the finger.
     * A touch on no sticker drops the current one and is left to the views below.
     */
    private boolean onTouchDown(float x, float y) {
        mode = MODE_NONE;
        moved = false;
        downX = x;
        downY = y;
        StickerItem current = currentSticker;
        // Handles are tested only while visible and before any sticker body, so a handle over
        // another sticker still wins.
        if (current != null && showBorder) {
            float[] corners = getCorners(current);
            if (hitsHandle(corners, CORNER_DELETE, x, y)) {
                // Delete and flip act on touch down and leave the mode at none, so the rest of
                // that gesture moves nothing.
                stickers.remove(current);
                currentSticker = null;
                invalidate();
                if (listener != null) {
                    listener.onStickerDeleted(current);
                }
                return true;
            }
            if (hitsHandle(corners, CORNER_FLIP, x, y)) {
                current.setFlipped(!current.isFlipped());
                invalidate();
                if (listener != null) {
                    listener.onStickerFlipped(current);
                }
                return true;
            }
            if (hitsHandle(corners, CORNER_ZOOM, x, y)) {
                mode = MODE_HANDLE;
                downMatrix.set(current.getMatrix());
                float[] center = getCenter(current);
                midX = center[0];
                midY = center[1];
                downDistance = distance(midX, midY, x, y);
                downRotation = angle(midX, midY, x, y);
                return true;
            }
        }
        StickerItem touched = null;
        // From the end of the list, so the topmost sticker under the finger is chosen.
        for (int i = stickers.size() - 1; i >= 0; i--) {
            if (contains(stickers.get(i), x, y)) {
                touched = stickers.get(i);
                break;
            }
        }
        if (touched == null) {
            // Touching empty space deselects the current sticker.
            if (currentSticker != null) {
                currentSticker = null;
                invalidate();
            }
            return false;
        }
        // The touched sticker goes on top of the others.
        stickers.remove(touched);
        stickers.add(touched);
        currentSticker = touched;
        showBorder = true;
        mode = MODE_DRAG;
        downMatrix.set(touched.getMatrix());
        invalidate();
        if (listener != null) {
            listener.onStickerTouchedDown(touched);
        }
        return true;
    }

    private void onTouchMove(MotionEvent event) {
        StickerItem sticker = currentSticker;
        if (sticker == null) {
            return;
        }
        Matrix matrix = sticker.getMatrix();
        float x = event.getX();
        float y = event.getY();
        if (mode == MODE_DRAG) {
            if (!moved && distance(downX, downY, x, y) > touchSlop) {
                moved = true;
            }
            if (moved) {
                matrix.set(downMatrix);
                // The total offset from the down point, applied to the snapshot.
                matrix.postTranslate(x - downX, y - downY);
                if (constrained) {
                    keepInside(sticker);
                }
                invalidate();
            }
        } else if (mode == MODE_HANDLE) {
            // A zero distance means the touch began exactly on the centre, where no scale can be
            // derived.
            if (downDistance > 0) {
                // E.g. a finger moving from 100 px to 150 px from the centre gives scale 1.5, and
                // the change in its angle around the centre rotates the sticker.
                float scale = distance(midX, midY, x, y) / downDistance;
                matrix.set(downMatrix);
                matrix.postScale(scale, scale, midX, midY);
                matrix.postRotate(angle(midX, midY, x, y) - downRotation, midX, midY);
                invalidate();
            }
        } else if (mode == MODE_PINCH && event.getPointerCount() >= 2 && downDistance > 0) {
            float x0 = event.getX(0);
            float y0 = event.getY(0);
            float x1 = event.getX(1);
            float y1 = event.getY(1);
            float scale = distance(x0, y0, x1, y1) / downDistance;
            matrix.set(downMatrix);
            matrix.postScale(scale, scale, midX, midY);
            matrix.postRotate(angle(x0, y0, x1, y1) - downRotation, midX, midY);
            // After scaling and rotating about the starting midpoint, the sticker is shifted by
            // how far the midpoint moved, so it follows both fingers.
            matrix.postTranslate((x0 + x1) / 2.0f - midX, (y0 + y1) / 2.0f - midY);
            if (constrained) {
                keepInside(sticker);
            }
            invalidate();
        }
    }
}
