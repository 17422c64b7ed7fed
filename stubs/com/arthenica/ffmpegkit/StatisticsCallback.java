/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

/**
 * Called from the session's background thread for each progress line (time=...) of ffmpeg.
 */
public interface StatisticsCallback {
    void apply(Statistics statistics);
}
