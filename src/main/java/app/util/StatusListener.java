/*
 * Binder interface with one callback that receives a Status and a boolean flag and may throw
 * RemoteException.
 */
package app.util;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.Status;

public interface StatusListener extends IInterface {
    void onStatusChanged(Status status, boolean flag) throws RemoteException;
}
