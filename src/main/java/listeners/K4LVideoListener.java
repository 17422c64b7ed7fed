package listeners;

/**
 * What K4LVideoTrimmer's video reports: a video that can't be played.
 */
public interface K4LVideoListener {

    void onTrimError(String message);
}
