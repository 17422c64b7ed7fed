/*
 * Handles the end of an FFmpegKit session for CompressVideoActivity. On success it copies or
 * registers the encoded file at outputPath into a folder under the movies collection. It stores
 * the resulting URI and a Media describing it on the activity, then posts
 * CompressDelayedFinishRunnable to the UI thread. A cancelled session, a failed session, or any
 * exception while saving only dismisses the progress dialog on the UI thread.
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
import java.io.FileNotFoundException;

class ExecutionCallback implements ExecuteCallback {
    final CompressVideoActivity activity;

    ExecutionCallback(CompressVideoActivity compressVideoActivity) {
        this.activity = compressVideoActivity;
    }

    @Override
    public void apply(Session session) {
        if (session.getReturnCode().isValueSuccess()) {
            /* save video in gallery and open processed video */
            if (session.getReturnCode().isValueSuccess()) {
                try {
                    // The Media name is the prefix, this timestamp and ".mp4".
                    long savedVideoTime = System.currentTimeMillis();
                    // From API 30 the file goes through MediaFileUtils.insertVideoToMediaStore.
                    // saveLocation is a relative path built from the movies directory name and the
                    // configured folder, and it is passed as the target.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            File saveLocation = new File(Environment.DIRECTORY_MOVIES, activity.getString(R.string.save_location));
                            if (!saveLocation.exists()) saveLocation.mkdirs();

                            activity.savedUri = MediaFileUtils.insertVideoToMediaStore(activity.getApplicationContext(), activity.outputPath, saveLocation, activity.outputNamePrefix, ".mp4");
                            if (activity.savedUri != null) {
                                activity.savedMedia = new Media();
                                activity.savedMedia.setPath(activity.savedUri.toString());
                                activity.savedMedia.setName(activity.outputNamePrefix + savedVideoTime + ".mp4");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(this::dismissProgressDialogOnFailure);
                            return;
                        }
                    } else {

                        // Below API 30 the file is copied into a folder under the public movies
                        // directory. A missing source throws FileNotFoundException, which the
                        // outer catch treats as a failure.
                        File saveLocation = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), activity.getString(R.string.save_location));

                        if (!saveLocation.exists()) saveLocation.mkdirs();

                        File sourceLocation = new File(activity.outputPath);

                        if (!sourceLocation.exists()) throw new FileNotFoundException(activity.outputPath);

                        String outFileName = MediaFileUtils.copyFileToDirectory(activity.getApplicationContext(), sourceLocation, saveLocation, activity.outputNamePrefix, ".mp4");

                        File desFile = new File(outFileName);

                        // A null URI leaves savedUri null and savedMedia unchanged, and the flow
                        // still goes on to CompressDelayedFinishRunnable.
                        activity.savedUri = MediaFileUtils.getVideoUri(activity.getApplicationContext(), desFile);
                        if (activity.savedUri != null) {
                            activity.savedMedia = new Media();
                            activity.savedMedia.setPath(activity.savedUri.toString());
                            activity.savedMedia.setName(activity.outputNamePrefix + savedVideoTime + ".mp4");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    activity.runOnUiThread(this::dismissProgressDialogOnFailure);
                    return;
                }
                // Not reached if saving threw: that dismisses the dialog as a failed encode does.
                activity.runOnUiThread(new CompressDelayedFinishRunnable(ExecutionCallback.this));
            }
        } else if (session.getReturnCode().isValueCancel()) {
            // A cancel from the dialog's button lands here. The dialog may already be closed by
            // then, and dismissing a dialog that is not showing does nothing.
            activity.runOnUiThread(this::dismissProgressDialog);
        } else {
            activity.runOnUiThread(this::dismissProgressDialogOnFailure);
        }
    }

    /**
     * Runs on the UI thread via runOnUiThread.
     */
    private void dismissProgressDialog() {
        activity.progressDialog.dismiss();
    }

    private void dismissProgressDialogOnFailure() {
        activity.progressDialog.dismiss();
    }
}
