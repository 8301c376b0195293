package app.util;

import android.os.IBinder;

/**
 * Proxy for a remote callback. The descriptor string must match the interface token used by the
 * other side.
 */
public final class FusedLocationCallbackProxy extends BaseBinderProxy implements FusedLocationCallback {

    FusedLocationCallbackProxy(IBinder binder) {
        super(binder, "com.google.android.gms.location.internal.IFusedLocationProviderCallback");
    }
}
