package com.velradex.video.editor.maker.all.activities;

import java.io.File;

/**
 * Runs on the UI thread after a successful write and hands the thread's title, path and duration to
 * the activity.
 */
class OutputReadyNotifier implements Runnable {
    final AudioWriteThread thread;
    final File output;

    OutputReadyNotifier(AudioWriteThread thread, File file) {
        this.thread = thread;
        output = file;
    }

    @Override
    public void run() {
        thread.activity.validateRecordedFile(thread.title, thread.path, output, thread.durationSeconds);
    }
}
