/*
 * Shared factory whose zzb returns a new DefaultProduct on every call; getInstance returns the one
 * instance kept in a separate holder class.
 */
package app.factories;

import com.google.android.gms.internal.ads.e65;

public final class DefaultFactory implements e65<DefaultProduct> {
    public static DefaultFactory getInstance() {
        return DefaultFactoryHolder.instance;
    }

    public static DefaultProduct newInstance() {
        return new DefaultProduct();
    }

    @Override
    public DefaultProduct zzb() {
        return newInstance();
    }
}
