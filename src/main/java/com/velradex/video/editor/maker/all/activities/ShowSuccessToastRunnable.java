/*
 * Shows a short success toast using the application context, reached back through the chain of
 * runnables to CompressVideoActivity; CompressSaveVideoRunnable posts it after starting the result
 * screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.widget.Toast;

class ShowSuccessToastRunnable implements Runnable {
    final CompressSaveVideoRunnable saveVideoRunnable;

    ShowSuccessToastRunnable(CompressSaveVideoRunnable saveVideoRunnable) {
        this.saveVideoRunnable = saveVideoRunnable;
    }

    @Override
    public void run() {
        Toast.makeText(saveVideoRunnable.delayedFinish.callback.activity.getApplicationContext(), "Video created successfully!", Toast.LENGTH_SHORT).show();
    }
}
