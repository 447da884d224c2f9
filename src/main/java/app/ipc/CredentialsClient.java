/*
 * Client for a remote credentials service. The constructor fixes its connection options, and the
 * overrides supply the options bundle, the service's interface descriptor and start action
 * strings, and a converter from a raw binder to a CredentialsServiceProxy. The descriptor returned
 * by E and the one queried in s must match.
 */
package app.ipc;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import credentials.ClientOptions;
import credentials.ClientOptionsBuilder;
import settings.ConnectionSettings;

public final class CredentialsClient extends com.google.android.gms.common.internal.c_2 {
    private final ClientOptions options;

    public CredentialsClient(Context context, Looper looper, ConnectionSettings connectionSettings, ClientOptions clientOptions,
            com.google.android.gms.common.api.f_2.a_2 connectionCallbacks,
            com.google.android.gms.common.api.f_2.b_2 failureListener) {
        super(context, looper, 68, connectionSettings, connectionCallbacks, failureListener);
        // A null options argument falls back to ClientOptions.DEFAULT. The value from
        // OptionValueFactory is then set on top of the given options, so every client carries it.
        ClientOptionsBuilder builder = new ClientOptionsBuilder(clientOptions == null ? ClientOptions.DEFAULT : clientOptions);
        builder.setOptionValue(OptionValueFactory.create());
        this.options = new ClientOptions(builder);
    }

    @Override
    protected final Bundle A() {
        return options.toBundle();
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.credentials.internal.ICredentialsService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.api.credentials.service.START";
    }

    @Override
    public final int m() {
        return 12800000;
    }

    @Override // com.google.android.gms.common.internal.c_2
    protected final IInterface s(IBinder binder) {
        // A null binder yields null. When queryLocalInterface returns an existing proxy it is
        // reused; otherwise a new proxy wraps the binder.
        if (binder == null) {
            return null;
        }
        IInterface localInterface = binder.queryLocalInterface("com.google.android.gms.auth.api.credentials.internal.ICredentialsService");
        if (localInterface instanceof CredentialsServiceProxy) {
            return (CredentialsServiceProxy) localInterface;
        }
        return new CredentialsServiceProxy(binder);
    }
}
