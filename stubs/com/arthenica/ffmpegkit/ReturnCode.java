/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

/**
 * The exit code of the ffmpeg process; 0 is success, 255 is a cancelled run.
 */
public class ReturnCode {
    public static final int SUCCESS = 0;
    public static final int CANCEL = 255;

    private final int value;

    ReturnCode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public boolean isValueSuccess() {
        return value == SUCCESS;
    }

    public boolean isValueCancel() {
        return value == CANCEL;
    }
}
