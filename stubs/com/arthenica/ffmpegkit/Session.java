/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

/**
 * One run of ffmpeg.
 */
public interface Session {
    /** The return code once the run has ended, null while it is running. */
    ReturnCode getReturnCode();

    /** Stops the run; its return code then says cancelled. */
    void cancel();

    /** Every line ffmpeg wrote to stderr so far, joined with new lines. */
    String getOutput();
}
