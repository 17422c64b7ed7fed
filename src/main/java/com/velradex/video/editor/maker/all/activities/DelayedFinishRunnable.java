/*
 * Runs on the UI thread after a successful run. Unless the activity's finished flag is set, it
 * schedules LaunchSaveRunnable 500 ms later; otherwise it dismisses the dialog and closes the
 * screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Handler;

class DelayedFinishRunnable implements Runnable {
    final ConversionCallback conversionCallback;

    DelayedFinishRunnable(ConversionCallback callback) {
        this.conversionCallback = callback;
    }

    @Override
    public void run() {

        if (!conversionCallback.activity.finished) {

            new Handler().postDelayed(new LaunchSaveRunnable(this), 500);
        } else {
            if (conversionCallback.activity.progressDialog.isShowing())
                conversionCallback.activity.progressDialog.dismiss();

            conversionCallback.activity.finish();
        }
    }
}
