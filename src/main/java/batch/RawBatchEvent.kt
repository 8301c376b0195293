/*
 * Byte-array payload with optional metadata, which defaults to a shared empty array.
 */
package batch

data class RawBatchEvent(
    val data: ByteArray,
    val metadata: ByteArray = EMPTY
) {
    /**
     * Compares array contents rather than references, because the equals that a data class
     * generates would compare ByteArray fields by identity.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RawBatchEvent

        if (!data.contentEquals(other.data)) return false
        if (!metadata.contentEquals(other.metadata)) return false

        return true
    }

    /**
     * Content-based hashing keeps hashCode consistent with the content-based equals.
     */
    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + metadata.contentHashCode()
        return result
    }

    private companion object {
        val EMPTY = byteArrayOf()
    }
}
