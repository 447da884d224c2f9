/*
 * Provider that, on each zzb call, reads the Context from its injected provider (cast to ws0) and
 * wraps it in a new AppContextService, so every call returns a separate instance.
 */
package app.bootstrap;

import android.content.Context;

import com.google.android.gms.internal.ads.e65;
import com.google.android.gms.internal.ads.n65;
import com.google.android.gms.internal.ads.ws0;

public final class ContextFactory implements e65 {
    private final n65 contextProvider;

    private ContextFactory(n65 contextProvider) {
        this.contextProvider = contextProvider;
    }

    public static ContextFactory create(n65 contextProvider) {
        return new ContextFactory(contextProvider);
    }

    @Override
    public final Object zzb() {
        Context context = ((ws0) this.contextProvider).a();
        return new AppContextService(context);
    }
}
