/*
 * Final step of the permission chain: shows the resume prompt with the context and mode carried by
 * the original request.
 */
package app.tracking;

class RunAfterPermissionStep implements Runnable {
    final BluetoothPermissionStep step;

    RunAfterPermissionStep(BluetoothPermissionStep step) {
        this.step = step;
    }

    @Override
    public void run() {
        TrackingManager.showResumePromptSafely(step.request.context, step.request.mode);
    }
}
