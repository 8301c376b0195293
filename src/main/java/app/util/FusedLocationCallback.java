/*
 * Binder interface with two callbacks, one delivering a StatusResult and one signalling
 * completion, both able to throw RemoteException.
 */
package app.util;

import android.os.IInterface;
import android.os.RemoteException;

public interface FusedLocationCallback extends IInterface {
    void onCompleted() throws RemoteException;

    void onStatusResult(StatusResult statusResult) throws RemoteException;
}
