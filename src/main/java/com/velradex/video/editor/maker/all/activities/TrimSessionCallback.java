/*
 * Finishes an asynchronous FFmpegKit trim for TrimVideoActivity, reading and writing that
 * activity's package-visible fields. On success it registers the trimmed file in public storage
 * and stores the resulting Uri in savedUri, wrapped in a Media. On Android 11 (API 30) and later
 * it inserts the file into MediaStore; on earlier versions it copies the file into the public
 * Movies folder. Then, on the main thread, it either waits 2 seconds, closes the dialog, shows an
 * interstitial and opens VideoSaveActivity, or just finishes the activity when finished is set.
 * Cancelled and failed runs only dismiss the progress dialog.
 */
package com.velradex.video.editor.maker.all.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.Session;
import com.velradex.video.editor.maker.all.MediaFileUtils;
import com.velradex.video.editor.maker.all.R;
import com.velradex.video.editor.maker.all.VideoSaveActivity;
import com.velradex.video.editor.maker.all.application.VideoEditorApplication;
import com.velradex.video.editor.maker.all.media.Media;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * runFfmpeg creates one instance per run. apply may be called off the main thread, so each
 * dismissal and view change below is posted with runOnUiThread.
 */
class TrimSessionCallback implements ExecuteCallback {
    final TrimVideoActivity activity;

    TrimSessionCallback(TrimVideoActivity act) {
        this.activity = act;
    }

    @Override
    public void apply(Session session) {
        // Only one of three branches runs: success saves and moves on, while cancel and any other
        // return code just close the dialog.
        if (session.getReturnCode().isValueSuccess()) {
            if (session.getReturnCode().isValueSuccess()) {
                try {
                    // Used only in the Media name below. The file at outputPath was named with a
                    // clock value that TrimTask read earlier, so the two numbers can differ.
                    long timestamp = System.currentTimeMillis();
                    // From API 30 on, the output is handed to MediaStore. Earlier versions copy it
                    // into a folder under the public Movies directory and then resolve its Uri.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        try {
                            File saveLocation = new File(Environment.DIRECTORY_MOVIES,
                                    activity.getString(R.string.save_location));

                            // Ensure directory exists
                            if (!saveLocation.exists()) {
                                saveLocation.mkdirs();
                            }

                            // If anything here throws, the dialog closes as for a failed trim
                            // and no save screen opens.
                            activity.savedUri = MediaFileUtils.insertVideoToMediaStore(
                                    activity.getApplicationContext(), activity.outputPath, saveLocation,
                                    activity.filePrefix, ".mp4");

                            // Create media object if Uri is not null
                            if (activity.savedUri != null) {
                                // The path holds the content Uri as text, not a filesystem path.
                                activity.media = new Media();
                                activity.media.setPath(activity.savedUri.toString());
                                activity.media.setName(activity.filePrefix + timestamp + ".mp4");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(() -> dismissOnFailure());
                            // Returning here also skips the interstitial and leaves the activity
                            // open.
                            return;
                        }
                    } else {
                        try {
                            // Define the directory where you want to save the file
                            File saveLocation = new File(Environment.getExternalStoragePublicDirectory(
                                    Environment.DIRECTORY_MOVIES), activity.getString(R.string.save_location));

                            // Ensure directory exists
                            if (!saveLocation.exists()) {
                                saveLocation.mkdirs();
                            }

                            // Source file (video trimmed file from FFmpegKit)
                            File sourceFile = new File(activity.outputPath);

                            // A missing output is turned into a FileNotFoundException so that the
                            // catch below takes the failure path.
                            if (!sourceFile.exists()) {
                                throw new FileNotFoundException(activity.outputPath);
                            }

                            // The copy's location comes back as a String path; it is wrapped in a
                            // File only to look up its Uri.
                            String savedFilePath = MediaFileUtils.copyFileToDirectory(
                                    activity.getApplicationContext(), sourceFile, saveLocation,
                                    activity.filePrefix, ".mp4");

                            File savedFile = new File(savedFilePath);

                            // savedUri may be null here, and the success flow still continues with
                            // media left as it was.
                            activity.savedUri = MediaFileUtils.getVideoUri(
                                    activity.getApplicationContext(), savedFile);

                            // Create a media object if the Uri is not null
                            if (activity.savedUri != null) {
                                activity.media = new Media();
                                activity.media.setPath(activity.savedUri.toString());
                                activity.media.setName(activity.filePrefix + timestamp + ".mp4");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            activity.runOnUiThread(() -> dismissOnFailure());
                            return;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Reached only when neither save branch threw.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When finished is set, the dialog is closed and the activity ends at
                        // once, with no delay, ad or save screen.
                        if (!activity.finished) {
                            // The Handler is created inside a main-thread runnable, so the delayed
                            // work also runs on the main thread. After 2000 ms the arc is set to
                            // 100 and the dialog is closed in the same step.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    activity.progressView.setProgress(100.0F);
                                    if (activity.progressDialog.isShowing()){
                                        activity.progressDialog.dismiss();
                                    }
                                    // saveAndLaunch is handed to the ads manager as the
                                    // continuation, so the save screen opens only when that
                                    // callback runs.
                                    VideoEditorApplication.getInstance()
                                            .getAdsManager()
                                            .showInterstitialAd(this::saveAndLaunch,1);
                                }

                                // Passes media under the key media_object and finishes this
                                // activity. Any exception is only logged, which leaves the trimmer
                                // screen open.
                                private void saveAndLaunch(){
                                    try {
                                        Intent intent = new Intent(activity.getApplicationContext(), VideoSaveActivity.class);
                                        Bundle bundle = new Bundle();
                                        // media is passed as is. A save that threw never gets
                                        // here, but media is still null when no Uri came back.
                                        bundle.putParcelable("media_object", activity.media);
                                        intent.putExtras(bundle);
                                        activity.startActivity(intent);
                                        activity.finish();
                                        // The toast uses the application context, so it does not
                                        // depend on the activity that was just finished.
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(activity.getApplicationContext(), "Video created successfully!", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }
                                    catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            }, 2000);
                        } else {
                            if (activity.progressDialog.isShowing()){
                                activity.progressDialog.dismiss();
                            }
                            activity.finish();
                        }
                    }
                });
            }
        } else if (session.getReturnCode().isValueCancel()) {
            activity.runOnUiThread(() -> dismissOnCancel());
        } else {
            activity.runOnUiThread(() -> dismissOnFailure());
        }
    }

    /**
     * Main-thread handler for a cancelled session; it only closes the progress dialog.
     */
    private void dismissOnCancel() {
        activity.progressDialog.dismiss();
    }

    /**
     * Main-thread handler for failed sessions and failed saves. It closes the dialog and leaves
     * the activity open.
     */
    private void dismissOnFailure() {
        activity.progressDialog.dismiss();
    }
}
