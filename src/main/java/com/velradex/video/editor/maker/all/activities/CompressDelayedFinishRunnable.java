package com.velradex.video.editor.maker.all.activities;

import android.os.Handler;

/**
 * Runs on the UI thread after the encode. While processingDone is false it starts
 * CompressSaveVideoRunnable after 500 ms; otherwise it dismisses the dialog and finishes.
 */
class CompressDelayedFinishRunnable implements Runnable {
    final ExecutionCallback callback;

    CompressDelayedFinishRunnable(ExecutionCallback executionCallback) {
        this.callback = executionCallback;
    }

    @Override
    public void run() {
        if (!callback.activity.processingDone) {
            Handler handler = new Handler();
            handler.postDelayed(new CompressSaveVideoRunnable(CompressDelayedFinishRunnable.this), 500);
        } else {
            if (callback.activity.progressDialog.isShowing()) {
                callback.activity.progressDialog.dismiss();
            }
            callback.activity.finish();
        }
    }
}
