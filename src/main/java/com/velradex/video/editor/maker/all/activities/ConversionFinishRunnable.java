/*
 * Branches on the activity's conversionDone flag: while it is false, SaveResultRunnable is posted
 * after 2000 ms; when it is true, the creation dialog is closed if showing and the activity
 * finishes.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Handler;

class ConversionFinishRunnable implements Runnable {
    final ConvertConversionCallback callback;

    ConversionFinishRunnable(ConvertConversionCallback callback) {
        this.callback = callback;
    }

    public void run() {
        if (!callback.activity.conversionDone) {
            (new Handler()).postDelayed(new SaveResultRunnable(this), 2000);
            return;
        }
        if (callback.activity.creationDialog.isShowing()) {
            callback.activity.creationDialog.dismiss();
        }
        callback.activity.finish();
    }
}
