/*
 * Builds its own layout in code: a video area, a line showing start, end and length, a range bar
 * and Cancel and Save buttons. All times are int milliseconds; durationMs stays 0 until the
 * VideoView reports the video prepared, and until then Save, playback and bar touches do nothing.
 * The inner RangeBar moves a thumb through moveStart or moveEnd, which keep the range between
 * minRangeMs and maxRangeMs long, then onRangeMoved pauses and seeks to show that frame. While the
 * video plays, playbackCheck polls to stop it at the range end.
 */
package com.velradex.video.editor.maker.all.videoTrimming;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.Locale;

import listeners.K4LVideoListener;
import listeners.TrimVideoListener;

/**
 * Shows a video with a two-thumb bar for the part to keep, no longer than the maximum duration.
 * A tap on the video plays the chosen part. Save reports the range in milliseconds; cancel
 * reports cancelling; a video that can't be played is reported as an error.
 */
public class K4LVideoTrimmer extends FrameLayout {

    private static final int MIN_RANGE_MS = 1000;
    /**
     * Polling period of playbackCheck, so playback can run up to about this long past the end of
     * the range.
     */
    private static final long PLAYBACK_CHECK_MS = 100;

    private final VideoView videoView;
    private final RangeBar rangeBar;
    private final TextView infoText;

    private K4LVideoListener videoListener;
    private TrimVideoListener trimListener;

    /**
     * 0 or less means no limit, as maxRangeMs shows.
     */
    private int maxDurationMs;
    /**
     * 0 until prepared, and reset to 0 by setVideoURI; the guards across the class test it.
     */
    private int durationMs;
    private int startMs;
    private int endMs;

    // Stops playback at the end of the range and goes back to its start.
    private final Runnable playbackCheck = new Runnable() {
        @Override
        public void run() {
            // When the video is no longer playing the check is not posted again, which ends the
            // loop.
            if (videoView.isPlaying()) {
                // Reaching the end pauses and rewinds, so the next tap plays the range from its
                // start.
                if (videoView.getCurrentPosition() >= endMs) {
                    videoView.pause();
                    videoView.seekTo(startMs);
                } else {
                    postDelayed(this, PLAYBACK_CHECK_MS);
                }
            }
        }
    };

    public K4LVideoTrimmer(Context context, AttributeSet attrs) {
        super(context, attrs);

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        FrameLayout videoHolder = new FrameLayout(context);
        videoHolder.setBackgroundColor(Color.BLACK);
        videoView = new VideoView(context);
        videoHolder.addView(videoView, new LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        // The whole black area takes the tap, not only the video surface.
        videoHolder.setOnClickListener(v -> togglePlayback());
        // Weight 1 with height 0 gives the video all the height the other rows leave.
        content.addView(videoHolder, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        infoText = new TextView(context);
        infoText.setGravity(Gravity.CENTER);
        infoText.setPadding(0, dp(8), 0, 0);
        content.addView(infoText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        rangeBar = new RangeBar(context);
        content.addView(rangeBar, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(48)));

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        Button cancelButton = new Button(context);
        cancelButton.setText("Cancel");
        cancelButton.setOnClickListener(v -> onCancelClicked());
        buttons.addView(cancelButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        Button saveButton = new Button(context);
        saveButton.setText("Save");
        saveButton.setOnClickListener(v -> onSaveClicked());
        buttons.addView(saveButton, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        content.addView(buttons, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT));

        // A new video resets the range, so any previous range and maximum take effect against the
        // new duration.
        videoView.setOnPreparedListener(mediaPlayer -> {
            durationMs = mediaPlayer.getDuration();
            resetTrimmer();
        });
        videoView.setOnErrorListener((mediaPlayer, what, extra) -> {
            if (videoListener != null) {
                videoListener.onTrimError("Video can't be played (" + what + ", " + extra + ")");
            }
            // True marks the error as handled, so VideoView does not go on to its own error
            // handling.
            return true;
        });
        // Before any video is prepared this shows zero times for start, end and length.
        updateInfo();
    }

    /** The longest part the user may keep, in seconds; 0 or less means the whole video. */
    public void setMaxDuration(int maxDurationSeconds) {
        maxDurationMs = maxDurationSeconds * 1000;
        // Before preparation there is nothing to re-clamp; the prepared listener calls
        // resetTrimmer, which applies the new maximum.
        if (durationMs > 0) {
            // Re-clamps the end under the new limit: a 60 s video selected 0..60000 with a maximum
            // of 15 s becomes 0..15000, the start staying put.
            moveEnd(endMs);
            rangeBar.invalidate();
            updateInfo();
        }
    }

    public void setOnK4LVideoListener(K4LVideoListener listener) {
        this.videoListener = listener;
    }

    public void setOnTrimVideoListener(TrimVideoListener listener) {
        this.trimListener = listener;
    }

    public void setVideoURI(Uri videoUri) {
        // Back to 0 so taps, Save and bar touches are ignored until the new video is prepared.
        durationMs = 0;
        videoView.setVideoURI(videoUri);
    }

    public void setVideoInformationVisibility(boolean visible) {
        infoText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Selects the video from its start up to the maximum duration again and rewinds. */
    public void resetTrimmer() {
        startMs = 0;
        endMs = maxRangeMs();
        // Stops the polling loop so it cannot pause the video against the range being replaced.
        removeCallbacks(playbackCheck);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // Seeking is skipped until the video is prepared.
        if (durationMs > 0) {
            videoView.seekTo(0);
        }
        rangeBar.invalidate();
        updateInfo();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending check so it does not run on a view that has left the window.
        removeCallbacks(playbackCheck);
        super.onDetachedFromWindow();
    }

    private void onSaveClicked() {
        // Nothing to save until the video has been opened.
        if (durationMs <= 0 || trimListener == null) {
            return;
        }
        // Playback is stopped before the range is reported, so the polling loop does not act after
        // Save.
        removeCallbacks(playbackCheck);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // onTrimStarted always runs before onTrimRangeSelected.
        trimListener.onTrimStarted();
        trimListener.onTrimRangeSelected(startMs, endMs);
    }

    private void onCancelClicked() {
        removeCallbacks(playbackCheck);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        if (trimListener != null) {
            trimListener.onTrimCancelled();
        }
    }

    private void togglePlayback() {
        if (durationMs <= 0) {
            return;
        }
        if (videoView.isPlaying()) {
            removeCallbacks(playbackCheck);
            videoView.pause();
            return;
        }
        int position = videoView.getCurrentPosition();
        // A position inside the range resumes from there; one outside it starts from the range's
        // start.
        if (position < startMs || position >= endMs) {
            videoView.seekTo(startMs);
        }
        videoView.start();
        // Removing first leaves at most one check queued however often the user taps.
        removeCallbacks(playbackCheck);
        postDelayed(playbackCheck, PLAYBACK_CHECK_MS);
    }

    private int maxRangeMs() {
        if (maxDurationMs > 0) {
            // With a 30 s maximum on a 12 s video the longest range is 12000 ms.
            return Math.min(maxDurationMs, durationMs);
        }
        return durationMs;
    }

    private int minRangeMs() {
        // A video shorter than one second needs its whole length: a 600 ms video allows only
        // 0..600.
        return Math.min(MIN_RANGE_MS, durationMs);
    }

    private void moveStart(int ms) {
        // The start may not move so far back that the range exceeds the maximum, nor closer than
        // the minimum to the end; the end thumb itself never moves here.
        int lowest = Math.max(0, endMs - maxRangeMs());
        int highest = endMs - minRangeMs();
        // With duration 60000, a 15 s maximum and end at 40000, the start lies in 25000..39000, so
        // a drag to 10000 stops at 25000.
        startMs = Math.max(lowest, Math.min(highest, ms));
    }

    private void moveEnd(int ms) {
        // Same rule for the end: with start 5000 and a 15 s maximum it lies between 6000 and
        // 20000, and never past the duration.
        int lowest = startMs + minRangeMs();
        int highest = Math.min(durationMs, startMs + maxRangeMs());
        endMs = Math.max(lowest, Math.min(highest, ms));
    }

    /** Shows the frame at the thumb that was moved. */
    private void onRangeMoved(int shownMs) {
        removeCallbacks(playbackCheck);
        if (videoView.isPlaying()) {
            videoView.pause();
        }
        // The seek shows the frame at the moved thumb, using the clamped value, not the raw touch.
        videoView.seekTo(shownMs);
        updateInfo();
    }

    private void updateInfo() {
        infoText.setText(formatTime(startMs) + " - " + formatTime(endMs)
                + "  (" + formatTime(endMs - startMs) + ")");
    }

    private static String formatTime(int ms) {
        // Seconds are truncated and minutes do not wrap into hours: 3725000 ms shows as 62:05.
        int seconds = ms / 1000;
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    private int dp(float value) {
        // The cast truncates, so 8.75 pixels become 8.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    /** The bar with a start thumb and an end thumb; dragging one moves that end of the range. */
    private class RangeBar extends View {

        private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int thumbRadius = dp(10);
        /**
         * Chosen on ACTION_DOWN and kept for the rest of the gesture, so the same thumb follows
         * the finger even past the other one.
         */
        private boolean draggingStart;

        RangeBar(Context context) {
            super(context);
            trackPaint.setColor(Color.parseColor("#BDBDBD"));
            trackPaint.setStrokeWidth(dp(4));
            rangePaint.setColor(Color.parseColor("#FF4081"));
            rangePaint.setStrokeWidth(dp(4));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            float y = getHeight() / 2f;
            float startX = msToX(startMs);
            float endX = msToX(endMs);
            canvas.drawLine(left(), y, right(), y, trackPaint);
            canvas.drawLine(startX, y, endX, y, rangePaint);
            canvas.drawCircle(startX, y, thumbRadius, rangePaint);
            canvas.drawCircle(endX, y, thumbRadius, rangePaint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Before preparation the touch is not consumed, so the parent can handle it.
            if (durationMs <= 0) {
                return false;
            }
            // Already clamped to 0..durationMs by xToMs, so a finger off either end gives the
            // video's start or end.
            int ms = xToMs(event.getX());
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    if (getParent() != null) {
                        getParent().requestDisallowInterceptTouchEvent(true);
                    }
                    // The nearer thumb moves; where both are as near, the side of the touch decides.
                    float toStart = Math.abs(event.getX() - msToX(startMs));
                    float toEnd = Math.abs(event.getX() - msToX(endMs));
                    draggingStart = toStart < toEnd || (toStart == toEnd && event.getX() < msToX(startMs));
                    moveThumb(ms);
                    return true;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_UP:
                    moveThumb(ms);
                    return true;
                default:
                    // Cancel and other actions leave the thumbs where the last move put them.
                    return true;
            }
        }

        private void moveThumb(int ms) {
            if (draggingStart) {
                moveStart(ms);
            } else {
                moveEnd(ms);
            }
            invalidate();
            // Passes the thumb's value after clamping, so the preview frame matches where the
            // thumb is drawn.
            onRangeMoved(draggingStart ? startMs : endMs);
        }

        private float left() {
            // Inset by a thumb radius so thumbs at 0 and at the full duration are drawn inside the
            // view.
            return getPaddingLeft() + thumbRadius;
        }

        private float right() {
            return getWidth() - getPaddingRight() - thumbRadius;
        }

        private float msToX(int ms) {
            if (durationMs <= 0) {
                return left();
            }
            // With a 60000 ms video, 15000 ms falls a quarter of the way along the track.
            return left() + (right() - left()) * ms / durationMs;
        }

        private int xToMs(float x) {
            float width = right() - left();
            if (width <= 0) {
                return 0;
            }
            // Touches before the left end or past the right end clamp to fraction 0 or 1.
            float fraction = Math.max(0f, Math.min(1f, (x - left()) / width));
            return Math.round(fraction * durationMs);
        }
    }
}
