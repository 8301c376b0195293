/*
 * Size, count and age limits for batches, with a built-in DEFAULT set.
 */
package batch

data class FeatureStorageConfiguration(
    val maxItemSize: Long,
    val maxItemsPerBatch: Int,
    val maxBatchSize: Long,
    val oldBatchThreshold: Long
) {

    companion object {
        /**
         * The defaults are 512 KiB per item, 500 items and 4 MiB per batch, and an age threshold
         * of 18 hours if read as milliseconds.
         */
        val DEFAULT = FeatureStorageConfiguration(
            maxItemSize = 512 * 1024,
            maxItemsPerBatch = 500,
            maxBatchSize = 4 * 1024 * 1024,
            oldBatchThreshold = 18 * 60 * 60 * 1000
        )
    }
}
