/*
 * Turns one FFmpeg statistics update into a percentage on the progress dialog's arc.
 * FlipVideoActivity posts a new instance to the UI thread for each update, and it compares the
 * encoded time with the preview video's duration.
 */
package com.velradex.video.editor.maker.all.activities;

import com.arthenica.ffmpegkit.Statistics;

import java.text.NumberFormat;
import java.util.Locale;

class FlipProgressUpdater implements Runnable {
    final FlipVideoActivity activity;
    final Statistics statistics;

    FlipProgressUpdater(FlipVideoActivity activity, Statistics statistics) {
        this.activity = activity;
        this.statistics = statistics;
    }

    @Override
    public void run() {
        this.activity.arcProgress.setMax(100);
        double timeMs = statistics.getTime();
        int durationMs = activity.videoView.getDuration();
        // Both the elapsed time and the duration are cut to whole seconds, so the arc moves in
        // steps of one second of output.
        int seconds = (int) (timeMs / 1000);
        // Example: getTime() at 30,000 with a 60,000 ms duration gives 30 * 100 / 60 = 50.00.
        float percent = (float) (seconds * 100) / (durationMs / 1000);

        // Locale.US keeps a dot as the decimal separator, which Float.parseFloat needs. The
        // format-and-parse round trip rounds the value to two decimals, and text that does not
        // parse is dropped by the empty catch.
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        String number = numberFormat.format(percent);

        try {
            activity.arcProgress.setProgress(Float.parseFloat(number));
        } catch (NumberFormatException e) {
        }
    }
}
