package sound;

import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegSession;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An audio file loaded for the waveform. It is decoded through FFmpegKit to 16-bit mono PCM at
 * the file's own sample rate, and each frame of SAMPLES_PER_FRAME samples gets one gain (the RMS
 * of its samples).
 */
public class SoundFile {

    /** Reports loading progress; returning false stops loading and create() returns null. */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    private static final List<String> EXTENSIONS =
            Arrays.asList("mp3", "wav", "aac", "m4a", "ogg", "3gp", "3gpp", "amr", "flac");
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final Pattern SAMPLE_RATE = Pattern.compile("(\\d+) Hz");

    private final File inputFile;
    private final int sampleRate;
    private final int numSamples;
    private final int[] frameGains;

    private SoundFile(File inputFile, int sampleRate, int numSamples, int[] frameGains) {
        this.inputFile = inputFile;
        this.sampleRate = sampleRate;
        this.numSamples = numSamples;
        this.frameGains = frameGains;
    }

    /**
     * Loads the file at path. Returns null for an extension that is not an audio one, or when the
     * listener asks to stop; throws when the file is missing or ffmpeg cannot decode it.
     */
    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        File file = new File(path);
        if (!file.exists()) {
            throw new FileNotFoundException(path);
        }
        String name = file.getName().toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        if (dot < 0 || !EXTENSIONS.contains(name.substring(dot + 1))) {
            return null;
        }
        File pcmFile = File.createTempFile("soundfile", ".pcm");
        try {
            FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                    "-y", "-i", file.getAbsolutePath(), "-vn", "-f", "s16le", "-ac", "1", pcmFile.getAbsolutePath()});
            if (!session.getReturnCode().isValueSuccess()) {
                throw new IOException("ffmpeg could not decode " + path + " (return code "
                        + session.getReturnCode().getValue() + ")");
            }
            // The last "<n> Hz" of the log is the one of the PCM output stream.
            Matcher matcher = SAMPLE_RATE.matcher(session.getOutput());
            int sampleRate = 0;
            while (matcher.find()) {
                sampleRate = Integer.parseInt(matcher.group(1));
            }
            if (sampleRate <= 0) {
                throw new IOException("No sample rate in the ffmpeg output for " + path);
            }

            long pcmLength = pcmFile.length();
            int numSamples = (int) (pcmLength / 2);
            int[] frameGains = new int[(numSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME];
            try (InputStream in = new BufferedInputStream(new FileInputStream(pcmFile))) {
                for (int frame = 0; frame < frameGains.length; frame++) {
                    int count = Math.min(SAMPLES_PER_FRAME, numSamples - frame * SAMPLES_PER_FRAME);
                    double sumOfSquares = 0;
                    for (int i = 0; i < count; i++) {
                        int low = in.read();
                        int high = in.read();
                        if (high < 0) {
                            throw new IOException("Decoded audio ended early: " + path);
                        }
                        short sample = (short) ((high << 8) | low);
                        sumOfSquares += sample * sample;
                    }
                    frameGains[frame] = (int) Math.sqrt(sumOfSquares / count);
                    if (progressListener != null
                            && !progressListener.reportProgress((frame + 1) * (double) SAMPLES_PER_FRAME / numSamples)) {
                        return null;
                    }
                }
            }
            return new SoundFile(file, sampleRate, numSamples, frameGains);
        } finally {
            pcmFile.delete();
        }
    }

    public int getNumFrames() {
        return frameGains.length;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    /** Length in seconds. */
    public float getDuration() {
        return numSamples / (float) sampleRate;
    }

    /**
     * Approximate byte offset of the frame in the source file, assuming a steady bitrate; -1 when
     * the file has no frames.
     */
    public int frameToByteOffset(int frame) {
        if (frameGains.length == 0) {
            return -1;
        }
        int clamped = Math.max(0, Math.min(frame, frameGains.length));
        return (int) (inputFile.length() * clamped / frameGains.length);
    }

    /**
     * Writes numFrames frames from startFrame of the source to outFile, encoded by ffmpeg in the
     * format its extension names (e.g. .mp3).
     */
    public void writeFile(File outFile, int startFrame, int numFrames) throws IOException {
        double startSeconds = startFrame * (double) SAMPLES_PER_FRAME / sampleRate;
        double lengthSeconds = numFrames * (double) SAMPLES_PER_FRAME / sampleRate;
        FFmpegSession session = FFmpegKit.executeWithArguments(new String[]{
                "-y", "-ss", String.format(Locale.ROOT, "%.3f", startSeconds), "-i", inputFile.getAbsolutePath(),
                "-t", String.format(Locale.ROOT, "%.3f", lengthSeconds), "-vn", outFile.getAbsolutePath()});
        if (!session.getReturnCode().isValueSuccess()) {
            throw new IOException("ffmpeg could not write " + outFile + " (return code "
                    + session.getReturnCode().getValue() + ")");
        }
    }
}
