package com.velradex.video.editor.maker.all.activities;

import com.velradex.video.editor.maker.all.R;

import java.io.File;
import java.io.IOException;

import sound.SoundFile;

/**
 * Runs off the UI thread; results and errors reach the activity only through posts to handler.
 */
class AudioWriteThread extends Thread {
    final AddAudioToVideoActivity activity;

    /** The path to the new file we'll make */
    final String path;

    /** Where to start generating the audio */
    final int startFrame;

    /** Where to end generation */
    final int endFrame;

    final CharSequence title;

    final int durationSeconds;

    AudioWriteThread(AddAudioToVideoActivity activity, String path, int startFrame, int endFrame, CharSequence title, int durationSeconds) {
        this.activity = activity;
        this.path = path;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
        this.title = title;
        this.durationSeconds = durationSeconds;
    }

    /**
     * Writes the selected range to the output file
     */
    @Override
    public void run() {
        // Create the file upfront
        File outFile = new File(path);
        // A failure to create the file is only logged, and the write below still runs.
        if (!outFile.exists()) {
            try {
                outFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Progress is not reported anywhere
            SoundFile.ProgressListener listener =
            fractionComplete -> true;

            // Write it out
            activity.soundFile.writeFile(outFile, startFrame, endFrame - startFrame);
            SoundFile.create(path, listener);
        } catch (final Exception e) {
            final CharSequence finalErrorMessage;

            final Exception finalException;
            // Only this exact message gets the storage-specific text, and its exception is passed
            // on as null.
            if ("No space left on device".equals(e.getMessage())) {
                finalErrorMessage = activity.getResources().getText(R.string.no_space_error);
                finalException = null;
            } else {
                finalErrorMessage = activity.getResources().getText(R.string.write_error);
                finalException = e;
            }
            activity.handler.post(new WriteErrorNotifier(this, finalErrorMessage, finalException));
            return;
        }

        // Reached only when both the write and the reload of the file succeed.
        activity.handler.post(new OutputReadyNotifier(this, outFile));
    }
}
