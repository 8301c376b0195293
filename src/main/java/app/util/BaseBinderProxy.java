/*
 * Base class for binder client proxies. A subclass takes a parcel from obtainData, which already
 * starts with the interface token, writes its arguments, and passes the parcel to call or
 * callForResult with a transaction code. callForResult takes ownership of the data parcel and
 * always recycles it. It hands the reply to the caller only on success.
 */
package app.util;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of a remote interface: each call starts with the interface token, then its
 * arguments, and is sent to the binder under its transaction code.
 */
public class BaseBinderProxy implements IInterface {
    private final IBinder remote;
    private final String descriptor;

    protected BaseBinderProxy(IBinder remote, String descriptor) {
        this.remote = remote;
        this.descriptor = descriptor;
    }

    @Override
    public final IBinder asBinder() {
        return remote;
    }

    protected final Parcel obtainData() {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(descriptor);
        return data;
    }

    /**
     * Recycles data and returns the reply, which the caller recycles; an exception that the other
     * side reports is thrown here.
     */
    protected final Parcel callForResult(int code, Parcel data) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // readException rethrows any exception the remote side wrote into the reply, so a
            // returned reply never carries an error.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            // The reply is recycled here because the caller never receives it when the call fails.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    protected final void call(int code, Parcel data) throws RemoteException {
        callForResult(code, data).recycle();
    }
}
