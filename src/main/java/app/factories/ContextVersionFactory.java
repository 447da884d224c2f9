/*
 * Builds ContextVersion objects from a context and a version info parcel. A factory made by create
 * keeps two providers; each zzb call pulls one value from each and passes them to newInstance, so
 * every call yields a new ContextVersion. newInstance can also be used directly when both values
 * are at hand.
 */
package app.factories;

import android.content.Context;

import com.google.android.gms.ads.internal.util.client.VersionInfoParcel;
import com.google.android.gms.internal.ads.e65;
import com.google.android.gms.internal.ads.n65;

public final class ContextVersionFactory implements e65<ContextVersion> {
    private final n65<Context> contextProvider;
    private final n65<VersionInfoParcel> versionInfoParcelProvider;

    /**
     * Private, so instances come only from create.
     */
    private ContextVersionFactory(n65<Context> contextProvider, n65<VersionInfoParcel> versionInfoParcelProvider) {
        this.contextProvider = contextProvider;
        this.versionInfoParcelProvider = versionInfoParcelProvider;
    }

    public static ContextVersionFactory create(n65<Context> contextProvider, n65<VersionInfoParcel> versionInfoParcelProvider) {
        return new ContextVersionFactory(contextProvider, versionInfoParcelProvider);
    }

    public static ContextVersion newInstance(Context context, VersionInfoParcel versionInfoParcel) {
        return new ContextVersion(context, versionInfoParcel);
    }

    @Override
    public ContextVersion zzb() {
        return newInstance(this.contextProvider.zzb(), this.versionInfoParcelProvider.zzb());
    }
}
