/*
 * Callback set for overlay lifecycle events, for user actions such as click, close and skip, and
 * for progress reports.
 */
package ads.overlay;

public interface OverlayEventListener {

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onBackPressed();

    void onClick();

    void onClose();

    void onSkip();

    void onCompleted();

    void onStart();

    void onProgress(int skipDelaySec);
}
