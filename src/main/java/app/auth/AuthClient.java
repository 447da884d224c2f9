/*
 * Binds a client to a remote auth service. The constructor stores an options bundle, and the
 * overrides supply the service descriptor and the start action that the base class uses to
 * connect. When the binder arrives, s turns it into an AuthServiceProxy, reusing a local object
 * when one is available. p is true only when both checks on the settings from k0 pass.
 */
package app.auth;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.common.internal.c_2;

import l5.n_2;

public final class AuthClient extends c_2 {
    private final Bundle options;

    public AuthClient(Context context, Looper looper, m5.b_2 clientSettings, g5.c_2 authOptions, l5.e_2 connectionCallbacks, n_2 connectionFailedListener) {
        super(context, looper, 16, clientSettings, connectionCallbacks, connectionFailedListener);
        // A null authOptions falls back to a new empty Bundle rather than leaving the field null.
        this.options = authOptions == null ? new Bundle() : authOptions.a();
    }

    @Override
    protected final Bundle A() {
        return this.options;
    }

    @Override
    protected final String E() {
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }

    @Override
    protected final String F() {
        return "com.google.android.gms.auth.service.START";
    }

    @Override
    public final boolean T() {
        return true;
    }

    @Override
    public final int m() {
        return 12451000;
    }

    @Override
    public final boolean p() {
        m5.b_2 clientSettings = k0();
        return !TextUtils.isEmpty(clientSettings.b()) && !clientSettings.e(g5.b_2.a).isEmpty();
    }

    @Override
    protected final IInterface s(IBinder iBinder) {
        // A null binder gives a null interface rather than a proxy around nothing.
        if (iBinder == null) {
            return null;
        }
        // Uses the same descriptor string that E() returns. For a binder in the same process,
        // queryLocalInterface can hand back the local object, which is reused as is if it is
        // already an AuthServiceProxy instead of being wrapped a second time.
        IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
        if (queryLocalInterface instanceof AuthServiceProxy) {
            return (AuthServiceProxy) queryLocalInterface;
        }
        return new AuthServiceProxy(iBinder);
    }
}
