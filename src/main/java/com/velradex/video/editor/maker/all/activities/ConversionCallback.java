/*
 * Receives the end of a speed-change session. On success it publishes the output into
 * Movies/<save_location>, stores the URI and a Media object in the activity, and passes on to
 * DelayedFinishRunnable on the UI thread. On cancel or failure it only dismisses the progress
 * dialog.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Build;
import android.os.Environment;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.Session;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.MediaFileUtils;
import com.velradex.video.editor.maker.all.media.Media;

import java.io.File;

class ConversionCallback implements ExecuteCallback {

    final ChangeVideoSpeedActivity activity;

    ConversionCallback(ChangeVideoSpeedActivity activity) {
        this.activity = activity;
    }

    /**
     * apply can run off the UI thread, so every dialog or screen change goes through
     * runOnUiThread.
     */
    @Override
    public void apply(Session session) {
        // When session.getReturnCode().isValueSuccess() holds, the output is published and the save
        // flow starts, unless publishing throws. When isValueCancel() holds, or neither holds, the
        // dialog is only dismissed.
        if (session.getReturnCode().isValueSuccess()) {

            if (session.getReturnCode().isValueSuccess()) {
                try {
                    // Used only in media's name, so that name carries the completion time rather
                    // than the timestamp in outputPath.
                    long currentTime = System.currentTimeMillis();

                    // On API 30 and above, saveFolder is the relative path Movies/<save_location>,
                    // which is passed to the MediaStore insert.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        File saveFolder = new File(Environment.DIRECTORY_MOVIES, activity.getString(R.string.save_location));
                        if (!saveFolder.exists()) {
                            saveFolder.mkdirs();
                        }

                        try {
                            // Publishes the file at outputPath into saveFolder through MediaStore.
                            // A null URI leaves media unchanged.
                            activity.outputUri = MediaFileUtils.insertVideoToMediaStore(activity.getApplicationContext(), activity.outputPath, saveFolder, activity.outputPrefix, ".mp4");
                            if (activity.outputUri != null) {
                                activity.media = new Media();
                                activity.media.setPath(activity.outputUri.toString());
                                activity.media.setName(activity.outputPrefix + currentTime + ".mp4");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(this::dismissOnFailure);
                            return;
                        }

                    } else {
                        // Before API 30 the copy goes to an absolute Movies/<save_location> folder
                        // in public storage, created if missing.
                        File saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), activity.getString(R.string.save_location));
                        if (!saveFolder.exists()) {
                            saveFolder.mkdirs();
                        }
                        File videoFile = new File(activity.outputPath);

                        if (!videoFile.exists()) {
                            videoFile.mkdirs();
                        }

                        try {
                            // Copies the output into saveFolder, then looks up the URI of the
                            // copy.
                            String videoOutputPath = MediaFileUtils.copyFileToDirectory(activity.getApplicationContext(), videoFile, saveFolder, activity.outputPrefix, ".mp4");
                            File outputFile = new File(videoOutputPath);
                            activity.outputUri = MediaFileUtils.getVideoUri(activity.getApplicationContext(), outputFile);

                            if (activity.outputUri != null) {
                                activity.media = new Media();
                                activity.media.setPath(activity.outputUri.toString());
                                activity.media.setName(activity.outputPrefix + currentTime + ".mp4");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(this::dismissOnFailure);
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // An exception outside the two inner try blocks is only logged, and the save
                    // flow below still runs.
                    ex.printStackTrace();
                }

                // Not reached when publishing threw: that dismisses the dialog as a failed run.
                activity.runOnUiThread(new DelayedFinishRunnable(this));
            }
        } else if (session.getReturnCode().isValueCancel()) {
            activity.runOnUiThread(this::dismissOnCancel);
        } else {
            activity.runOnUiThread(this::dismissOnFailure);
        }
    }

    /**
     * dismissOnFailure and dismissOnCancel do the same thing: they close the dialog without
     * opening the save screen.
     */
    private void dismissOnFailure() {
        activity.progressDialog.dismiss();
    }

    private void dismissOnCancel() {
        activity.progressDialog.dismiss();
    }
}
