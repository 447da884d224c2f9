package app.tracking;

import java.util.concurrent.atomic.AtomicBoolean;

import com.android.volley.Response;

/** Records that a response has arrived; the response itself is ignored. */
public class OneShotListener<T> implements Response.Listener<T> {
    private final AtomicBoolean fired = new AtomicBoolean();

    @Override
    public void onResponse(T response) {
        synchronized (fired) {
            // Only the flag changes; later responses leave it true.
            fired.getAndSet(true);
        }
    }
}
