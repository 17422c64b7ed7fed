/*
 * Shows the success toast on the speed screen, reached through the chain LaunchSaveRunnable,
 * DelayedFinishRunnable, ConversionCallback.
 */
package com.velradex.video.editor.maker.all.activities;

import android.widget.Toast;

class SpeedVideoCreatedToast implements Runnable {
    final LaunchSaveRunnable launchSaveRunnable;

    SpeedVideoCreatedToast(LaunchSaveRunnable runnable) {
        this.launchSaveRunnable = runnable;
    }

    @Override
    public void run() {
        Toast.makeText(launchSaveRunnable.delayedFinishRunnable.conversionCallback.activity, "Video created successfully!", Toast.LENGTH_SHORT).show();
    }
}
