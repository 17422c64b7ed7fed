package listeners;

import android.net.Uri;

/**
 * What K4LVideoTrimmer's trim controls report. On save the trimmer calls onTrimStarted() and then
 * onTrimRangeSelected(startMs, endMs); the host cuts the video itself. Cancel calls
 * onTrimCancelled(). onTrimResult is for a host that has a trimmed file to report; the trimmer
 * writes no file, so it never calls it.
 */
public interface TrimVideoListener {

    void onTrimStarted();

    void onTrimRangeSelected(float startMs, float endMs);

    void onTrimResult(Uri contentUri);

    void onTrimCancelled();
}
