/*
 * Receives the FFmpeg session result for AddAudioToVideoActivity. A failed or cancelled run only
 * closes the progress dialog. A successful run publishes the rendered file at outputPath to the
 * shared Movies location and stores the resulting Uri and a Media record on the activity. It then
 * hands off to CleanupTempRunnable on the UI thread, which leads on to SaveVideoRunnable and the
 * save screen.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Build;
import android.os.Environment;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.Session;
import com.velradex.video.editor.maker.all.MediaFileUtils;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.media.Media;

import java.io.File;

class FfmpegSessionCallback implements ExecuteCallback {
    final AddAudioToVideoActivity activity;

    FfmpegSessionCallback(AddAudioToVideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void apply(Session ffmpegSession) {
        // When getReturnCode().isValueSuccess() is false, the progress dialog is only closed, and
        // both helpers close the same dialog.
        if (!ffmpegSession.getReturnCode().isValueSuccess()) {
            if (ffmpegSession.getReturnCode().isValueCancel()) {
                this.activity.runOnUiThread(() -> dismissProgressDialog());
            } else {
                this.activity.runOnUiThread(() -> dismissWaitDialog());
            }
        } else if (ffmpegSession.getReturnCode().isValueSuccess()) {
            try {
                long currentTimeMillis = System.currentTimeMillis();
                // Below API 30 the file is copied into a Movies subfolder on external storage;
                // from API 30 on it is inserted through MediaStore instead.
                if (Build.VERSION.SDK_INT < 30) {
                    File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), this.activity.getString(R.string.save_location));
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    File file = new File(this.activity.outputPath);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // copyFileToDirectory returns the copy's path, and getVideoUri turns that path
                    // into the content Uri stored on the activity.
                    String copiedPath = MediaFileUtils.copyFileToDirectory(this.activity.getApplicationContext(), file, dir, this.activity.outputPrefix, ".mp4");
                    this.activity.mediaUri = MediaFileUtils.getVideoUri(this.activity.getApplicationContext(), new File(copiedPath));
                    // Media is only replaced when a Uri came back; otherwise activity.media keeps
                    // whatever it held before, and that value is what SaveVideoRunnable later
                    // passes on.
                    if (this.activity.mediaUri != null) {
                        this.activity.media = new Media();
                        this.activity.media.setPath(this.activity.mediaUri.toString());
                        // The name uses the time taken before the copy, so with prefix "out_" and
                        // a clock of 123 it becomes "out_123.mp4".
                        this.activity.media.setName(this.activity.outputPrefix + currentTimeMillis + ".mp4");
                    }
                } else {
                    File dir = new File(Environment.DIRECTORY_MOVIES, this.activity.getString(R.string.save_location));
                    if (!dir.exists()) {
                        dir.mkdirs();
                    }
                    this.activity.mediaUri = MediaFileUtils.insertVideoToMediaStore(this.activity.getApplicationContext(), this.activity.outputPath, dir, this.activity.outputPrefix, ".mp4");
                    if (this.activity.mediaUri != null) {
                        this.activity.media = new Media();
                        this.activity.media.setPath(this.activity.mediaUri.toString());
                        this.activity.media.setName(this.activity.outputPrefix + currentTimeMillis + ".mp4");
                    }
                }
            } catch (Exception e) {
                // Any failure while publishing is only printed, so the cleanup and save steps
                // below still run.
                e.printStackTrace();
            }
            // Cleanup and the later dialog and activity work are run through runOnUiThread so they
            // happen on the UI thread.
            this.activity.runOnUiThread(new CleanupTempRunnable(this));
        }
    }

    private void dismissProgressDialog() {
        this.activity.progressDialog.dismiss();
    }

    private void dismissWaitDialog() {
        this.activity.progressDialog.dismiss();
    }
}
