/*
 * Turns one FFmpegKit statistics sample into a percent of the preview's duration and shows it on
 * the activity's arc, on the UI thread. Both times are cut to whole seconds: 30,000 ms encoded of
 * a 120,000 ms video gives 30 × 100 / 120 = 25.00.
 */
package com.velradex.video.editor.maker.all.activities;

import com.arthenica.ffmpegkit.Statistics;

import java.text.NumberFormat;
import java.util.Locale;

class ProgressUpdateRunnable implements Runnable {
    final CompressVideoActivity activity;
    final Statistics statistics;

    ProgressUpdateRunnable(CompressVideoActivity compressVideoActivity, Statistics statistics) {
        this.activity = compressVideoActivity;
        this.statistics = statistics;
    }

    @Override
    public void run() {

        activity.progressArc.setMax(100);

        int timeInSeconds = (int) (statistics.getTime() / 1000);

        float percent = (float) (timeInSeconds * 100) / (activity.videoView.getDuration() / 1000);

        float progress;
        NumberFormat formatter;

        formatter = NumberFormat.getNumberInstance(Locale.US);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);

        // Rounding to two decimals goes through US-format text and back. Text that
        // Float.parseFloat rejects leaves the arc unchanged.
        String txt = formatter.format(percent);

        try {
            progress = Float.parseFloat(txt);
            activity.progressArc.setProgress(progress);
        } catch (NumberFormatException e) {
            // keep the previous progress
        }
    }
}
