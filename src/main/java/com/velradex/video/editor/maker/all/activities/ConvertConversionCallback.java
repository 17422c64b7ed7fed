/*
 * Publishes the converted video once the FFmpeg session ends, then hands control back to the UI
 * thread. On success, apply stores the published URI in the activity's savedUri. It also builds a
 * Media whose path is that URI and whose name is prefix, timestamp and extension, leaves both on
 * the shared activity, and posts ConversionFinishRunnable. A cancelled or failed session only
 * dismisses creationDialog, leaving savedUri and media untouched.
 */
package com.velradex.video.editor.maker.all.activities;

import android.os.Build;
import android.os.Environment;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.Session;
import com.velradex.video.editor.maker.all.MediaFileUtils;
import com.velradex.video.editor.maker.all.media.Media;

import java.io.File;

/**
 * Completion callback for the FFmpeg session. It runs off the UI thread, so every UI change is
 * posted with runOnUiThread.
 */
class ConvertConversionCallback implements ExecuteCallback {

    /**
     * The callback holds the activity to read outputPath, fileNamePrefix and outputExtension and
     * to write savedUri and media back onto it.
     */
    ConvertConversionCallback(ConvertVideoFormatesActivity activity) {
        this.activity = activity;
    }

    private void dismissCreationDialogOnError() {
        this.activity.creationDialog.dismiss();
    }

    private void dismissCreationDialog() {
        this.activity.creationDialog.dismiss();
    }

    /**
     * The outcome is chosen from the session's return code: success first, then cancel, and any
     * other code is treated as an error.
     */
    public void apply(Session session) {

        // The success path publishes the output. Both other outcomes only close the progress
        // dialog.
        if (session.getReturnCode().isValueSuccess()) {
            if (session.getReturnCode().isValueSuccess()) {
                try {
                    // Taken once before either branch, so both paths build the name the same way;
                    // for example, prefix "conv_" and extension ".mp4" give "conv_" plus this
                    // millisecond count plus ".mp4".
                    long dateTaken = System.currentTimeMillis();
                    // Android 11 and later insert the file into MediaStore under
                    // Movies/<save_location>. Earlier versions copy it into the public Movies
                    // folder and then look up its URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            File saveDir = new File(Environment.DIRECTORY_MOVIES, this.activity.getString(com.velradex.video.editor.maker.all.R.string.save_location));
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }
                            // A null URI skips building the Media, so activity.media keeps
                            // whatever value it held before this session.
                            this.activity.savedUri = MediaFileUtils.insertVideoToMediaStore(this.activity.getApplicationContext(), this.activity.outputPath, saveDir, this.activity.fileNamePrefix, this.activity.outputExtension);
                            if (this.activity.savedUri != null) {
                                this.activity.media = new Media();
                                this.activity.media.setPath(this.activity.savedUri.toString());
                                // The name uses a fresh timestamp, not the one in outputPath.
                                this.activity.media.setName(this.activity.fileNamePrefix + dateTaken + this.activity.outputExtension);

                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            // Before Android 11 the target is the save_location subfolder of the
                            // shared public Movies directory on external storage.
                            File saveDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), this.activity.getString(com.velradex.video.editor.maker.all.R.string.save_location));
                            if (!saveDir.exists()) {
                                saveDir.mkdirs();
                            }
                            File src = new File(this.activity.outputPath);
                            if (!src.exists()) {
                                src.mkdirs();
                            }
                            // The returned path of the copy is then turned into a content URI by
                            // getVideoUri, and that URI becomes the Media path.
                            String savedFilePath = MediaFileUtils.copyFileToDirectory(this.activity.getApplicationContext(), src, saveDir, this.activity.fileNamePrefix, this.activity.outputExtension);
                            File savedFile = new File(savedFilePath);
                            this.activity.savedUri = MediaFileUtils.getVideoUri(this.activity.getApplicationContext(), savedFile);

                            // As on the Android 11 path, a URI that cannot be found leaves media
                            // unset while the finish runnable is still posted.
                            if (this.activity.savedUri != null) {
                                this.activity.media = new Media();
                                this.activity.media.setPath(this.activity.savedUri.toString());
                                this.activity.media.setName(this.activity.fileNamePrefix + dateTaken + this.activity.outputExtension);
                            }

                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached even when publishing threw, since those exceptions are caught above.
                this.activity.runOnUiThread(new ConversionFinishRunnable(this));
            }
        } else if (session.getReturnCode().isValueCancel()) {
            // Cancel and error differ only in which helper they call, and both helpers close
            // creationDialog in the same way.
            this.activity.runOnUiThread(() -> {
                dismissCreationDialog();
            });
        } else {
            this.activity.runOnUiThread(() -> {
                dismissCreationDialogOnError();
            });
        }

    }

    /**
     * Set once in the constructor; it is used on the session thread here and, through the posted
     * runnables, on the UI thread.
     */
    final ConvertVideoFormatesActivity activity;
}
