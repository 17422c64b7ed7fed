/*
 * Stand-in for FFmpegKit (com.arthenica.ffmpegkit), which no registry serves here: the work is
 * handed to the system ffmpeg (Debian package ffmpeg, found on PATH).
 */
package com.arthenica.ffmpegkit;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs "ffmpeg -nostdin <arguments>" with no stdin. Each stderr line goes to the log callback,
 * each progress line's time= also to the statistics callback, and at exit the exit code becomes
 * the return code (255 after cancel()) and the execute callback gets the session.
 */
public class FFmpegSession implements Session {
    private static final Pattern TIME = Pattern.compile("time=(-?)(\\d+):(\\d+):(\\d+(?:\\.\\d+)?)");

    private final String[] arguments;
    private final ExecuteCallback executeCallback;
    private final LogCallback logCallback;
    private final StatisticsCallback statisticsCallback;
    private final StringBuilder output = new StringBuilder();
    private Process process;
    private boolean cancelled;
    private volatile ReturnCode returnCode;

    FFmpegSession(String[] arguments, ExecuteCallback executeCallback, LogCallback logCallback,
                  StatisticsCallback statisticsCallback) {
        this.arguments = arguments;
        this.executeCallback = executeCallback;
        this.logCallback = logCallback;
        this.statisticsCallback = statisticsCallback;
    }

    /** Runs ffmpeg on the calling thread until it exits, then calls the execute callback. */
    void execute() {
        int exitCode = 0;
        try {
            Process started = null;
            synchronized (this) {
                if (!cancelled) {
                    List<String> command = new ArrayList<>();
                    command.add("ffmpeg");
                    command.add("-nostdin");
                    command.addAll(Arrays.asList(arguments));
                    process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process.getOutputStream().close();
                    started = process;
                }
            }
            if (started != null) {
                readLines(started);
                exitCode = started.waitFor();
            }
        } catch (IOException e) {
            onLine(String.valueOf(e));
            exitCode = 1;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            cancel();
        }
        synchronized (this) {
            returnCode = new ReturnCode(cancelled ? ReturnCode.CANCEL : exitCode);
        }
        if (executeCallback != null) {
            executeCallback.apply(this);
        }
    }

    /** ffmpeg ends its progress lines with a carriage return, the others with a new line. */
    private void readLines(Process started) throws IOException {
        try (Reader reader = new InputStreamReader(started.getInputStream(), StandardCharsets.UTF_8)) {
            StringBuilder line = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                if (c == '\n' || c == '\r') {
                    if (line.length() > 0) {
                        onLine(line.toString());
                        line.setLength(0);
                    }
                } else {
                    line.append((char) c);
                }
            }
            if (line.length() > 0) {
                onLine(line.toString());
            }
        }
    }

    private void onLine(String line) {
        synchronized (output) {
            if (output.length() > 0) {
                output.append('\n');
            }
            output.append(line);
        }
        if (logCallback != null) {
            logCallback.apply(new Log(line));
        }
        Matcher matcher = TIME.matcher(line);
        if (statisticsCallback != null && matcher.find()) {
            double seconds = Integer.parseInt(matcher.group(2)) * 3600
                    + Integer.parseInt(matcher.group(3)) * 60
                    + Double.parseDouble(matcher.group(4));
            int time = (int) Math.round(seconds * 1000);
            statisticsCallback.apply(new Statistics(matcher.group(1).isEmpty() ? time : -time));
        }
    }

    @Override
    public ReturnCode getReturnCode() {
        return returnCode;
    }

    @Override
    public synchronized void cancel() {
        if (returnCode != null) {
            return;
        }
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    @Override
    public String getOutput() {
        synchronized (output) {
            return output.toString();
        }
    }
}
