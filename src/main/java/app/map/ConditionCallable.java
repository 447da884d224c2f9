/*
 * Wait condition for UpdateRunnable: true once no zoom change is in progress, and always true when
 * the owner uses the render semaphore.
 */
package app.map;

import java.util.concurrent.Callable;

class ConditionCallable implements Callable<Boolean> {
    final UpdateRunnable owner;

    ConditionCallable(UpdateRunnable updateRunnable) {
        this.owner = updateRunnable;
    }

    @Override
    public Boolean call() {
        return Boolean.valueOf(!MapController.isZoomChanged(owner.controller) || owner.useSemaphore);
    }
}
