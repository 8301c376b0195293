package app.util;

import android.os.IInterface;

/**
 * Binder callback through which the service answers LocationService.requestActivityUpdates.
 */
public interface RequestCallback extends IInterface {
}
