/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

/**
 * Called once, from the session's background thread, when the ffmpeg process has ended.
 */
public interface ExecuteCallback {
    void apply(Session session);
}
