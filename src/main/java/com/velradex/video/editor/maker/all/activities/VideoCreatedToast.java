/*
 * Shows the success toast using the editing activity reached through the saver, cleanup and
 * callback chain.
 */
package com.velradex.video.editor.maker.all.activities;

import android.widget.Toast;

class VideoCreatedToast implements Runnable {
    final SaveVideoRunnable saver;

    VideoCreatedToast(SaveVideoRunnable saver) {
        this.saver = saver;
    }

    @Override
    public void run() {
        Toast.makeText(saver.cleanup.callback.activity, "Video created successfully!", Toast.LENGTH_SHORT).show();
    }
}
