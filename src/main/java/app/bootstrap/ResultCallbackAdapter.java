/*
 * Bridges r34 results to a kh1 callback. A failure passes only the throwable's message, which may
 * be null, to e. A success is cast to ResultPayload before a1.
 */
package app.bootstrap;

import com.google.android.gms.internal.ads.kh1;
import com.google.android.gms.internal.ads.r34;

final class ResultCallbackAdapter implements r34 {
    final kh1 callback;

    ResultCallbackAdapter(kh1 callback) {
        this.callback = callback;
    }

    @Override
    public final void zza(Throwable throwable) {
        this.callback.e(throwable.getMessage());
    }

    @Override
    public final void zzb(Object result) {
        this.callback.a1((ResultPayload) result);
    }
}
