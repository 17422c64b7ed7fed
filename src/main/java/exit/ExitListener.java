package exit;

/**
 * Told by ExitTask when the exit-ads feed has been saved for ExitActivity.
 */
public interface ExitListener {

    void onExitAdShown();

    void onExitAdDismissed();
}
