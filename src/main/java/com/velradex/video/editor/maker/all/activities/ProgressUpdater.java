package com.velradex.video.editor.maker.all.activities;

import com.arthenica.ffmpegkit.Statistics;

import java.text.NumberFormat;
import java.util.Locale;

class ProgressUpdater implements Runnable {
    final AddAudioToVideoActivity activity;
    final Statistics statistics;

    ProgressUpdater(AddAudioToVideoActivity activity, Statistics statistics) {
        this.activity = activity;
        this.statistics = statistics;
    }

    @Override
    public void run() {
        this.activity.arcProgress.setMax(100);
        // Whole seconds over video seconds, scaled to a percentage: getTime() = 15000 with a
        // 60000 ms video gives 1500f / 60 = 25.0.
        float percent = (float) (((int) (this.statistics.getTime() / 1000)) * 100) / (this.activity.videoView.getDuration() / 1000);
        NumberFormat numberInstance = NumberFormat.getNumberInstance(Locale.US);
        numberInstance.setMinimumFractionDigits(2);
        numberInstance.setMaximumFractionDigits(2);
        try {
            // Rounds to two decimals through text, formatted with the decimal point parseFloat
            // reads whatever the device locale.
            this.activity.arcProgress.setProgress(Float.parseFloat(numberInstance.format(percent)));
        } catch (NumberFormatException unused) {
        }
    }
}
