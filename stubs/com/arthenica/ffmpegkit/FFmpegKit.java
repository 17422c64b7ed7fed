/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

/**
 * Entry point: runs ffmpeg with the given arguments.
 */
public class FFmpegKit {

    private FFmpegKit() {
    }

    /**
     * Starts ffmpeg on a background thread and returns its session at once; the callbacks are
     * called from that thread.
     */
    public static FFmpegSession executeWithArgumentsAsync(String[] arguments, ExecuteCallback executeCallback,
                                                          LogCallback logCallback,
                                                          StatisticsCallback statisticsCallback) {
        FFmpegSession session = new FFmpegSession(arguments, executeCallback, logCallback, statisticsCallback);
        new Thread(session::execute, "ffmpeg").start();
        return session;
    }

    /** Runs ffmpeg on the calling thread and returns its session when it has ended. */
    public static FFmpegSession executeWithArguments(String[] arguments) {
        FFmpegSession session = new FFmpegSession(arguments, null, null, null);
        session.execute();
        return session;
    }
}
