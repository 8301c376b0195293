/*
 * An ExecutorService for batch work, created by its Factory from a logger, a file name and a
 * FeatureStorageConfiguration.
 */
package upload

import java.util.concurrent.ExecutorService
import app.sdkcore.api.InternalLogger
import batch.FeatureStorageConfiguration

internal interface BatchExecutor : ExecutorService {

    interface Factory {

        fun create(
            internalLogger: InternalLogger,
            fileName: String,
            batchConfiguration: FeatureStorageConfiguration
        ): BatchExecutor
    }
}
