package com.velradex.video.editor.maker.all.Markerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import sound.SoundFile;

/**
 * Draws the frame gains of a SoundFile at one of several zoom levels, with the selection and the
 * playback cursor. Positions are waveform pixels at the current zoom; the owner keeps the
 * selection and the scroll offset and hands them in through setSelection. Touches are reported to
 * the listener, which does the scrolling.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);

        void waveformTouchMove(float x);

        void waveformTouchEnd();

        void waveformFling(float x);

        void waveformDraw();
    }

    /** Highest zoom level: 4 pixels per frame. */
    private static final int MAX_ZOOM_IN = 2;

    private final Paint selectedLinePaint = new Paint();
    private final Paint unselectedLinePaint = new Paint();
    private final Paint selectionBackgroundPaint = new Paint();
    private final Paint borderLinePaint = new Paint();
    private final Paint playbackLinePaint = new Paint();
    private final GestureDetector gestureDetector;

    private SoundFile soundFile;
    /** Pixels per frame of each zoom level, smallest first. */
    private double[] zoomFactors;
    /** Wave heights, 0..1, one per pixel, for each zoom level. */
    private float[][] levelHeights;
    private int zoomLevel;
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    private int playbackPos = -1;
    private float density = 1.0f;
    private WaveformListener listener;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedLinePaint.setColor(0xFF42A5F5);
        unselectedLinePaint.setColor(0xFF9E9E9E);
        selectionBackgroundPaint.setColor(0x3342A5F5);
        borderLinePaint.setColor(0xFFFFC107);
        borderLinePaint.setStrokeWidth(2.0f);
        playbackLinePaint.setColor(0xFFFFFFFF);
        playbackLinePaint.setStrokeWidth(2.0f);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (listener != null) {
                    listener.waveformFling(velocityX);
                }
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    /**
     * Builds the heights of every zoom level. Level "1 pixel per frame" is the start; zooming in
     * doubles up to 4 pixels per frame, zooming out halves until the whole sound fits the screen
     * width.
     */
    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        int numFrames = soundFile.getNumFrames();
        int[] gains = soundFile.getFrameGains();
        float[] frameHeights = new float[numFrames];
        int maxGain = 0;
        for (int i = 0; i < numFrames; i++) {
            maxGain = Math.max(maxGain, gains[i]);
        }
        for (int i = 0; i < numFrames; i++) {
            frameHeights[i] = maxGain > 0 ? (float) gains[i] / maxGain : 0.0f;
        }

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        int zoomOutLevels = 0;
        while ((numFrames >> zoomOutLevels) > screenWidth) {
            zoomOutLevels++;
        }
        int count = zoomOutLevels + 1 + MAX_ZOOM_IN;
        zoomFactors = new double[count];
        levelHeights = new float[count][];
        for (int level = 0; level < count; level++) {
            zoomFactors[level] = Math.pow(2.0d, level - zoomOutLevels);
            levelHeights[level] = computeHeights(frameHeights, zoomFactors[level]);
        }
        zoomLevel = zoomOutLevels;
        selectionStart = 0;
        selectionEnd = 0;
        offset = 0;
        playbackPos = -1;
        invalidate();
    }

    /**
     * One height per pixel: below 1 pixel per frame a pixel shows the loudest of its frames, above
     * it the heights are interpolated between neighbouring frames.
     */
    private static float[] computeHeights(float[] frameHeights, double zoom) {
        int numFrames = frameHeights.length;
        int numPixels = (int) Math.ceil(numFrames * zoom);
        float[] heights = new float[numPixels];
        for (int px = 0; px < numPixels; px++) {
            if (zoom < 1.0d) {
                int first = (int) (px / zoom);
                int last = Math.min(numFrames, (int) ((px + 1) / zoom));
                float max = 0.0f;
                for (int f = first; f < last; f++) {
                    max = Math.max(max, frameHeights[f]);
                }
                heights[px] = max;
            } else {
                double pos = px / zoom;
                int f = (int) pos;
                float next = f + 1 < numFrames ? frameHeights[f + 1] : frameHeights[f];
                heights[px] = (float) (frameHeights[f] + (next - frameHeights[f]) * (pos - f));
            }
        }
        return heights;
    }

    public void setDensity(float density) {
        this.density = density;
        borderLinePaint.setStrokeWidth(2.0f * density);
        playbackLinePaint.setStrokeWidth(2.0f * density);
    }

    /** Length of the whole sound in pixels at the current zoom. */
    public int getMaxPosition() {
        return soundFile == null ? 0 : levelHeights[zoomLevel].length;
    }

    private double framesPerSecond() {
        return (double) soundFile.getSampleRate() / soundFile.getSamplesPerFrame();
    }

    public int secondsToFrames(double seconds) {
        if (soundFile == null) {
            return 0;
        }
        return (int) (seconds * framesPerSecond() + 0.5d);
    }

    public int secondsToPixels(double seconds) {
        if (soundFile == null) {
            return 0;
        }
        return (int) (seconds * framesPerSecond() * zoomFactors[zoomLevel] + 0.5d);
    }

    public double pixelsToSeconds(int pixels) {
        if (soundFile == null) {
            return 0.0d;
        }
        return pixels / (framesPerSecond() * zoomFactors[zoomLevel]);
    }

    public int millisecondsToPixels(int msecs) {
        return secondsToPixels(msecs / 1000.0d);
    }

    public int pixelsToMilliseconds(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0d + 0.5d);
    }

    /** Playback cursor in pixels, or -1 for none. */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    public void setSelection(int start, int end, int offset) {
        this.selectionStart = start;
        this.selectionEnd = end;
        this.offset = offset;
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    public boolean canZoomIn() {
        return soundFile != null && zoomLevel < zoomFactors.length - 1;
    }

    public boolean canZoomOut() {
        return soundFile != null && zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            setZoomLevel(zoomLevel + 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            setZoomLevel(zoomLevel - 1);
        }
    }

    /**
     * Rescales the selection, the cursor and the offset to the new level, keeping the time at the
     * middle of the view in the middle.
     */
    private void setZoomLevel(int level) {
        double ratio = zoomFactors[level] / zoomFactors[zoomLevel];
        int center = offset + getMeasuredWidth() / 2;
        zoomLevel = level;
        int max = getMaxPosition();
        selectionStart = Math.min(max, (int) (selectionStart * ratio));
        selectionEnd = Math.min(max, (int) (selectionEnd * ratio));
        if (playbackPos >= 0) {
            playbackPos = (int) (playbackPos * ratio);
        }
        offset = (int) (center * ratio) - getMeasuredWidth() / 2;
        offset = Math.max(0, Math.min(offset, max - getMeasuredWidth() / 2));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener == null) {
            return super.onTouchEvent(event);
        }
        // A fling ends the gesture by itself, so it is not also reported as a touch end.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps the bottom sheet from taking the horizontal drag.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                listener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.waveformTouchEnd();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();
            float center = height / 2.0f;
            float maxHalf = center - 4.0f * density;
            float[] heights = levelHeights[zoomLevel];
            for (int x = 0; x < width; x++) {
                int px = offset + x;
                if (px < 0) {
                    continue;
                }
                if (px >= heights.length) {
                    break;
                }
                boolean selected = px >= selectionStart && px < selectionEnd;
                if (selected) {
                    canvas.drawLine(x, 0, x, height, selectionBackgroundPaint);
                }
                float half = Math.max(1.0f, heights[px] * maxHalf);
                canvas.drawLine(x, center - half, x, center + half, selected ? selectedLinePaint : unselectedLinePaint);
            }
            canvas.drawLine(selectionStart - offset, 0, selectionStart - offset, height, borderLinePaint);
            canvas.drawLine(selectionEnd - offset, 0, selectionEnd - offset, height, borderLinePaint);
            if (playbackPos >= 0) {
                canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, height, playbackLinePaint);
            }
        }
        if (listener != null) {
            listener.waveformDraw();
        }
    }
}
