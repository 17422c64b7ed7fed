/*
 * Posted through the activity's handler when AudioWriteThread fails, it passes the "WriteError"
 * tag, the message and the exception to handleFatalError; the exception is null for a full disk.
 */
package com.velradex.video.editor.maker.all.activities;

class WriteErrorNotifier implements Runnable {
    final AudioWriteThread thread;
    final CharSequence message;
    final Exception error;

    WriteErrorNotifier(AudioWriteThread thread, CharSequence sequence, Exception e) {
        this.thread = thread;
        message = sequence;
        error = e;
    }

    @Override
    public void run() {
        thread.activity.handleFatalError("WriteError", message, error);
    }
}
