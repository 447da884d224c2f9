/*
 * Assembles a DialogBuilder from injected providers. Each call to zzb pulls one value from every
 * stored provider and casts it to the type the builder expects. It then passes thirteen values to
 * the builder in a fixed order. The fifth constructor argument is dropped, and the builder's
 * shared service comes from the static q13.b() instead of a provider. Instances are made only
 * through create, which forwards its arguments unchanged to the private constructor.
 */
package app.bootstrap;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.internal.ads.bw1;
import com.google.android.gms.internal.ads.e44;
import com.google.android.gms.internal.ads.e65;
import com.google.android.gms.internal.ads.mt0;
import com.google.android.gms.internal.ads.n53;
import com.google.android.gms.internal.ads.n65;
import com.google.android.gms.internal.ads.os0;
import com.google.android.gms.internal.ads.oz2;
import com.google.android.gms.internal.ads.q13;
import com.google.android.gms.internal.ads.rz;
import com.google.android.gms.internal.ads.sy2;
import com.google.android.gms.internal.ads.tz;
import com.google.android.gms.internal.ads.ws0;
import com.google.android.gms.internal.ads.zm;

import java.util.concurrent.ScheduledExecutorService;

public final class ComponentFactory implements e65 {
    private final n65 clientProvider;
    private final n65 contextProvider;
    private final n65 signalsProvider;
    private final n65 requestConfigProvider;
    private final n65 executorProvider;
    private final n65 reporterProvider;
    private final n65 monitorProvider;
    private final n65 versionInfoProvider;
    private final n65 configurationProvider;
    private final n65 stateProvider;
    private final n65 dialogSupportProvider;
    private final n65 analyticsProvider;

    // The fifth provider is accepted but not used.
    private ComponentFactory(n65 clientProvider, n65 contextProvider, n65 signalsProvider, n65 requestConfigProvider, n65 unused, n65 executorProvider,
                             n65 reporterProvider, n65 monitorProvider, n65 versionInfoProvider, n65 configurationProvider, n65 stateProvider,
                             n65 dialogSupportProvider, n65 analyticsProvider) {
        this.clientProvider = clientProvider;
        this.contextProvider = contextProvider;
        this.signalsProvider = signalsProvider;
        this.requestConfigProvider = requestConfigProvider;
        this.executorProvider = executorProvider;
        this.reporterProvider = reporterProvider;
        this.monitorProvider = monitorProvider;
        this.versionInfoProvider = versionInfoProvider;
        this.configurationProvider = configurationProvider;
        this.stateProvider = stateProvider;
        this.dialogSupportProvider = dialogSupportProvider;
        this.analyticsProvider = analyticsProvider;
    }

    /**
     * The argument order must match the private constructor exactly. Every parameter has the same
     * type n65, so a swap would still compile but would hand the wrong provider to a slot and fail
     * later at a cast in zzb.
     */
    public static ComponentFactory create(n65 clientProvider, n65 contextProvider, n65 signalsProvider, n65 requestConfigProvider, n65 unused, n65 executorProvider,
                                          n65 reporterProvider, n65 monitorProvider, n65 versionInfoProvider, n65 configurationProvider, n65 stateProvider,
                                          n65 dialogSupportProvider, n65 analyticsProvider) {
        return new ComponentFactory(clientProvider, contextProvider, signalsProvider, requestConfigProvider, unused, executorProvider,
                reporterProvider, monitorProvider, versionInfoProvider, configurationProvider, stateProvider, dialogSupportProvider, analyticsProvider);
    }

    /**
     * Builds a new DialogBuilder on every call and caches nothing here, so whether any value is
     * shared between builders depends on the providers themselves. A provider that yields an
     * object of another type throws ClassCastException at its cast, before the builder is made.
     */
    @Override
    public final Object zzb() {
        os0 client = (os0) this.clientProvider.zzb();
        // The context, version-info and configuration providers are cast to their concrete classes
        // and read through a() or zzb() on those classes. Those three slots must therefore be
        // given providers of exactly those classes, not just any n65.
        Context context = ((ws0) this.contextProvider).a();
        zm signals = (zm) this.signalsProvider.zzb();
        oz2 requestConfig = (oz2) this.requestConfigProvider.zzb();
        // The shared service is not injected; it is fetched from a static call each time a builder
        // is made.
        e44 sharedService = q13.b();
        ScheduledExecutorService scheduledExecutorService = (ScheduledExecutorService) this.executorProvider.zzb();
        bw1 reporter = (bw1) this.reporterProvider.zzb();
        n53 monitor = (n53) this.monitorProvider.zzb();
        VersionInfoParcel parcel = ((mt0) this.versionInfoProvider).a();
        rz configuration = ((tz) this.configurationProvider).zzb();
        sy2 state = (sy2) this.stateProvider.zzb();
        DialogSupport dialogSupport = (DialogSupport) this.dialogSupportProvider.zzb();
        AnalyticsTracker analyticsTracker = (AnalyticsTracker) this.analyticsProvider.zzb();

        return new DialogBuilder(client, context, signals, requestConfig, sharedService, scheduledExecutorService,
                reporter, monitor, parcel, configuration, state, dialogSupport, analyticsTracker);
    }
}
