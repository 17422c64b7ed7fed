/*
 * Handles completion of the FFmpeg flip run, and FFmpegKit calls it when the session ends. On
 * success it publishes the temporary output into a Movies subfolder named by the save_location
 * string. It does this through MediaStore on Android 11 and later, and before that by copying the
 * file and looking up its URI. It then stores the URI and a Media record on the activity and posts
 * ResultWaiter to the UI thread, which leads on to OpenSavedVideo. A cancelled or failed session
 * only closes the progress dialog.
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

class FlipSessionCallback implements ExecuteCallback {
    final FlipVideoActivity activity;

    FlipSessionCallback(FlipVideoActivity activity) {
        this.activity = activity;
    }

    private void dismissProgress() {
        this.activity.progressDialog.dismiss();
    }

    private void dismissProgressOnFailure() {
        this.activity.progressDialog.dismiss();
    }

    @Override
    public void apply(Session session) {
        if (session.getReturnCode().isValueSuccess()) {
            if (session.getReturnCode().isValueSuccess()) {

                try {
                    // Taken when the run completes, so the timestamp in the Media name differs
                    // from the one built into outputPath. The same value is used in both branches.
                    long currentTimeMillis = System.currentTimeMillis();

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                        try {
                            // A relative path from the Movies directory name, handed to
                            // insertVideoToMediaStore as the target folder. The older branch uses
                            // the absolute public Movies directory instead.
                            File videoFileFolder =
                                    new File(Environment.DIRECTORY_MOVIES, activity.getString(R.string.save_location));
                            if (!videoFileFolder.exists()) {
                                videoFileFolder.mkdirs();
                            }

                            activity.savedUri = MediaFileUtils.insertVideoToMediaStore(activity.getApplicationContext(),
                                    activity.outputPath, videoFileFolder, activity.fileName, ".mp4");

                            // With no URI, media keeps whatever it held before, and the flow still
                            // moves on to ResultWaiter.
                            if (activity.savedUri != null) {
                                activity.media = new Media();
                                activity.media.setPath(activity.savedUri.toString());
                                activity.media.setName(activity.fileName + currentTimeMillis + ".mp4");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } else {
                        try {
                            File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                                    activity.getString(R.string.save_location));
                            if (!folder.exists()) {
                                folder.mkdirs();
                            }


                            File tempFile = new File(activity.outputPath);
                            if (!tempFile.exists()) {
                                tempFile.mkdirs();
                            }

                            String path =
                                    MediaFileUtils.copyFileToDirectory(activity.getApplicationContext(), tempFile, folder, activity.fileName, ".mp4");

                            // getVideoUri resolves the copied file in the public folder, not the
                            // temporary output, so the saved record points at the copy.
                            File file = new File(path);


                            activity.savedUri = MediaFileUtils.getVideoUri(activity.getApplicationContext(), file);

                            if (activity.savedUri != null) {
                                activity.media = new Media();
                                activity.media.setPath(activity.savedUri.toString());
                                activity.media.setName(activity.fileName + currentTimeMillis + ".mp4");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }


                } catch (Exception e) {
                    e.printStackTrace();
                }


                // Reached even when saving threw, since each branch catches and logs its own
                // exceptions.
                activity.runOnUiThread(new ResultWaiter(this));

            }

        } else if (session.getReturnCode().isValueCancel()) {
            // Dialog work is posted with runOnUiThread, so it runs on the UI thread whichever
            // thread calls apply().
            activity.runOnUiThread(() -> this.dismissProgress());
        } else {
            activity.runOnUiThread(() -> this.dismissProgressOnFailure());
        }
    }
}
