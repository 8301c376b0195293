/*
 * Declares the two transforms over whole byte arrays, each taking an array and returning an array.
 */
package app.encryption

/**
 * Handed in by the host app: turns bytes into their encrypted form and back.
 */
interface Encryption {
    fun encrypt(data: ByteArray): ByteArray

    fun decrypt(data: ByteArray): ByteArray
}
