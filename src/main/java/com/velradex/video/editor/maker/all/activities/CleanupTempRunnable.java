/*
 * After a successful FFmpeg run, this empties the .dump_temp folder under the app's storage path,
 * then schedules SaveVideoRunnable half a second later, passing itself so the saver reaches the
 * activity through callback.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Handler;

import com.velradex.video.editor.maker.all.StoragePathHelper;

import java.io.File;

class CleanupTempRunnable implements Runnable {
    final FfmpegSessionCallback callback;

    CleanupTempRunnable(FfmpegSessionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        File file = new File(StoragePathHelper.getStoragePath(this.callback.activity.getApplicationContext()) + "/MyVideoEditor/.dump_temp");
        if (file.isDirectory()) {
            String[] list = file.list();
            if (list.length != 0) {
                for (int i = 0; i < list.length; i++) {
                    File child = new File(file, list[i]);
                    if (child.exists()) {
                        // Only direct children are removed; File.delete leaves a non-empty
                        // subfolder in place.
                        child.delete();
                    }
                }
            }
        }
        new Handler().postDelayed(new SaveVideoRunnable(this), 500);
    }
}
