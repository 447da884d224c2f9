/*
 * Runnable that sets the given drawable as the window background of the context held by the task's
 * dialog builder.
 */
package ads.overlay;

import android.graphics.drawable.Drawable;

final class BackgroundSetter
        implements Runnable {

    private final BlurBackgroundTask task;
    private final Drawable drawable;

    BackgroundSetter(BlurBackgroundTask task, Drawable drawable) {
        this.task = task;
        this.drawable = drawable;
    }

    @Override
    public final void run() {
        task.overlayHolder.context.getWindow().setBackgroundDrawable(drawable);
    }
}
