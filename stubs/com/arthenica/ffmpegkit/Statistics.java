/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

/**
 * One progress report of ffmpeg.
 */
public class Statistics {
    private final int time;

    Statistics(int time) {
        this.time = time;
    }

    /** Milliseconds of output written so far (the time= value of the progress line). */
    public int getTime() {
        return time;
    }
}
