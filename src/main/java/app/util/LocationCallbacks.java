/*
 * Binder interface with three result callbacks, each taking a status code; two also pass an array
 * of ids and one passes a PendingIntent.
 */
package app.util;

import android.app.PendingIntent;
import android.os.IInterface;
import android.os.RemoteException;

public interface LocationCallbacks extends IInterface {
    void onAddResult(int statusCode, String[] ids) throws RemoteException;

    void onPendingIntentResult(int statusCode, PendingIntent pendingIntent) throws RemoteException;

    void onRemoveResult(int statusCode, String[] ids) throws RemoteException;
}
