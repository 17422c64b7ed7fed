package com.velradex.video.editor.maker.all.activities;

import com.arthenica.ffmpegkit.Statistics;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Converts statistics.getTime() into a percentage of the expected output length. For example, a
 * 60 s source at fast SPEED_2 expects 30 s, so 15 s from statistics.getTime()/1000 gives 50.
 */
class SpeedProgressUpdater implements Runnable {
    final ChangeVideoSpeedActivity activity;
    final Statistics statistics;

    SpeedProgressUpdater(ChangeVideoSpeedActivity activity, Statistics statistics) {
        this.activity = activity;
        this.statistics = statistics;
    }

    @Override
    public void run() {

        activity.progressView.setMax(100);
        long videoTime = statistics.getTime() / 1000;
        // getDuration()/1000 is integer division before the float conversion, so a 59,900 ms video
        // counts as 59 s.
        float videoDuration = (activity.videoView.getDuration() / 1000);
        float progress = videoTime * videoDuration / 100.0f;

        if (activity.mode.equals("FAST_MOTION")) {

            switch (activity.speed) {
                // The expected length is 2/3 of the source at SPEED_15, 1/2 at SPEED_2 and 2/5 at
                // SPEED_25.
                case SPEED_15:

                    float reqDuration = (2 * videoDuration) / 3;
                    progress = (videoTime * 100) / reqDuration;
                    break;
                case SPEED_2:
                    reqDuration = videoDuration / 2;
                    progress = (videoTime * 100) / reqDuration;
                    break;
                case SPEED_25:
                    reqDuration = (2 * videoDuration) / 5;
                    progress = (videoTime * 100) / reqDuration;
                    break;
            }

        } else if (activity.mode.equals("SLOW_MOTION")) {
            switch (activity.speed) {
                case SPEED_15:
                    // In slow mode the expected length is 2.1, 4.1 or 8.1 times the source length.
                    float reqDuration = 2.1f * videoDuration;
                    progress = (videoTime * 100) / reqDuration;
                    break;
                case SPEED_2:
                    reqDuration = 4.1f * videoDuration;
                    progress = (videoTime * 100) / reqDuration;
                    break;
                case SPEED_25:
                    reqDuration = 8.1f * videoDuration;
                    progress = (videoTime * 100) / reqDuration;
                    break;
            }
        }

        // Rounds to two decimals through the US format, whose "." Float.parseFloat reads. If the
        // text does not parse, for example with a grouping separator at 1,000 and above, this
        // update is skipped.
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.US);
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);
        String progressInString = nf.format(progress);

        try {
            float output = Float.parseFloat(progressInString);
            activity.progressView.setProgress(output);
        } catch (NumberFormatException e) {
            //Ignore
        }
    }
}
