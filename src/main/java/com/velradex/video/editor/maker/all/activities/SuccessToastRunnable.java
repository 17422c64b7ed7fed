/*
 * Shows the success toast through the application context, reaching the activity via
 * SaveResultRunnable, ConversionFinishRunnable and the callback; SaveResultRunnable posts it after
 * starting VideoSaveActivity.
 */
package com.velradex.video.editor.maker.all.activities;

import android.widget.Toast;

class SuccessToastRunnable implements Runnable {
    final SaveResultRunnable saveResult;

    SuccessToastRunnable(SaveResultRunnable saveResultRunnable) {
        this.saveResult = saveResultRunnable;
    }

    public void run() {
        Toast.makeText(saveResult.finishRunnable.callback.activity.getApplicationContext(), "Video created successfully!", Toast.LENGTH_SHORT).show();
    }
}
