package upload2

import java.util.concurrent.ExecutorService
import q7.a_2
import w7.b_2

internal interface BatchExecutor : ExecutorService {

    /**
     * Builds an executor for the given fileName from the supplied logger and configuration.
     */
    interface Factory {

        fun create(
            internalLogger: a_2,
            fileName: String,
            batchConfiguration: b_2
        ): BatchExecutor
    }
}
