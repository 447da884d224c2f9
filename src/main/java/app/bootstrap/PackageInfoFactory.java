/*
 * Assembles an AppInfoSnapshot from five injected providers. zzb reads a Context, a long
 * timestamp, a PackageInfo, an AppContextService and a ScheduledExecutorService, then passes them
 * to the snapshot constructor in that order. Each call builds a new snapshot.
 */
package app.bootstrap;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.google.android.gms.internal.ads.e65;
import com.google.android.gms.internal.ads.n65;
import com.google.android.gms.internal.ads.ws0;

import java.util.concurrent.ScheduledExecutorService;

public final class PackageInfoFactory implements e65 {
    private final n65 contextProvider;
    private final n65 timestampProvider;
    private final n65 packageInfoProvider;
    private final n65 cacheProvider;
    private final n65 executorProvider;

    private PackageInfoFactory(n65 contextProvider, n65 timestampProvider, n65 packageInfoProvider, n65 cacheProvider, n65 executorProvider) {
        this.contextProvider = contextProvider;
        this.timestampProvider = timestampProvider;
        this.packageInfoProvider = packageInfoProvider;
        this.cacheProvider = cacheProvider;
        this.executorProvider = executorProvider;
    }

    public static PackageInfoFactory create(n65 contextProvider, n65 timestampProvider, n65 packageInfoProvider, n65 cacheProvider, n65 executorProvider) {
        return new PackageInfoFactory(contextProvider, timestampProvider, packageInfoProvider, cacheProvider, executorProvider);
    }

    @Override
    public final Object zzb() {
        Context context = ((ws0) this.contextProvider).a();
        // The timestamp provider must yield a non-null Long; a null value throws
        // NullPointerException when it is unboxed.
        long timestamp = ((Long) this.timestampProvider.zzb()).longValue();
        PackageInfo packageInfo = (PackageInfo) this.packageInfoProvider.zzb();
        // The field named cacheProvider must yield an AppContextService, the type ContextFactory
        // produces, or the cast fails.
        AppContextService appContextService = (AppContextService) this.cacheProvider.zzb();
        ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.executorProvider.zzb();
        
        return new AppInfoSnapshot(context, timestamp, packageInfo, appContextService, scheduledExecutorService);
    }
}
