/*
 * Turns one FFmpeg statistics sample into a percentage on the activity's progress arc, and runs on
 * the UI thread because onStatisticsUpdate posts it there.
 */
package com.velradex.video.editor.maker.all.activities;

import com.arthenica.ffmpegkit.Statistics;

import java.text.NumberFormat;
import java.util.Locale;

class ConvertProgressUpdateRunnable implements Runnable {
    ConvertProgressUpdateRunnable(ConvertVideoFormatesActivity activity, Statistics statistics) {
        this.activity = activity;
        this.statistics = statistics;
    }

    public void run() {
        activity.progressArc.setMax(100);
        int processedSeconds = (int) (statistics.getTime() / 1000);
        // getTime() is in milliseconds, and both sides become whole seconds: 15000 ms processed of
        // a 60000 ms video gives 15 * 100 / 60 = 25.0.
        float percentProgress = (float) (processedSeconds * 100) / (activity.videoView.getDuration() / 1000);
        // Fixed locale so that the formatted value can be parsed back by Float.parseFloat
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        String strValue = nf.format(percentProgress);
        // A string that does not parse leaves the arc at its last progress.
        try {
            float value = Float.parseFloat(strValue);
            activity.progressArc.setProgress(value);
        } catch (NumberFormatException e) {
            // Do nothing
        }

    }

    final Statistics statistics;
    final ConvertVideoFormatesActivity activity;
}
