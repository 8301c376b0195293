// Stand-in for Flutter's embedding: messages pass as objects here, so a codec only names the
// encoding a platform view's creation arguments come in.
package io.flutter.plugin.common

interface MessageCodec<T>

/**
 * Encodes nothing, unlike Flutter's codec.
 */
class StandardMessageCodec : MessageCodec<Any?> {
    companion object {
        @JvmField
        val INSTANCE = StandardMessageCodec()
    }
}
