/*
 * Builds Flutter method-channel handlers backed by SharedPreferences: a secure store whose values
 * are encrypted and a general store with plain values. A handler starts answering Dart calls once
 * initializeWith attaches it to a channel. Every change is saved with apply, and the secure store
 * runs each stored value through ValueCipher on write and again on read.
 */
package com.norredor.haven

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Key-value stores that Dart reaches through one method channel each: read {key}, write {key, value},
 * delete {key}, readAll and deleteAll. Both keep their values in app-private preferences; the secure
 * one keeps each value AES-GCM encrypted, under a key of its own.
 */
object FlutterStorageFactory {
    fun createSecureStorage(context: Context): FlutterStorage {
        val prefs = context.getSharedPreferences("FlutterSecureStorage", Context.MODE_PRIVATE)
        // Values and their key live in separate files, so deleteAll clears the values but keeps
        // the key, and later writes use it again.
        return FlutterStorage(prefs, ValueCipher(context.getSharedPreferences("FlutterSecureStorageKey", Context.MODE_PRIVATE)))
    }

    fun createGeneralStorage(context: Context): FlutterStorage =
        FlutterStorage(context.getSharedPreferences("FlutterGeneralStorage", Context.MODE_PRIVATE), null)

    class FlutterStorage internal constructor(
        private val prefs: SharedPreferences,
        private val cipher: ValueCipher?,
    ) : MethodChannel.MethodCallHandler {

        fun initializeWith(channel: MethodChannel) = channel.setMethodCallHandler(this)

        override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
            when (call.method) {
                "readAll" -> result.success(prefs.all.keys.associateWith { read(it) })
                "deleteAll" -> {
                    // apply updates the in-memory preferences at once, so a read straight after
                    // sees the change before the disk write finishes.
                    prefs.edit().clear().apply()
                    result.success(null)
                }
                "read", "write", "delete" -> {
                    val key = call.argument<String>("key")
                        ?: return result.error("missing_key", "${call.method} needs a key", null)
                    when (call.method) {
                        "read" -> result.success(read(key))
                        "write" -> {
                            // Any value is stored as its toString text, so a number 5 reads back
                            // as the string "5"; a null value removes the key instead.
                            val value = call.argument<Any>("value")?.toString()
                            if (value == null) prefs.edit().remove(key).apply()
                            else prefs.edit().putString(key, cipher?.encrypt(value) ?: value).apply()
                            result.success(null)
                        }
                        else -> {
                            prefs.edit().remove(key).apply()
                            result.success(null)
                        }
                    }
                }
                else -> result.notImplemented()
            }
        }

        private fun read(key: String): String? {
            val stored = prefs.getString(key, null) ?: return null
            // With a cipher, decrypt throws on text that is not valid ciphertext under this key
            // rather than returning it; stored is returned only when there is no cipher.
            return cipher?.decrypt(stored) ?: stored
        }
    }

    /** AES-GCM over a random key made once and kept in its own private file. */
    internal class ValueCipher(keyPrefs: SharedPreferences) {
        private val key: SecretKeySpec
        private val random = SecureRandom()

        init {
            val stored = keyPrefs.getString("key", null)
            // The key is made on first use as 32 random bytes, a 256-bit AES key, saved as Base64
            // without line breaks; later instances decode the same bytes.
            val bytes = if (stored != null) Base64.decode(stored, Base64.NO_WRAP) else ByteArray(32).also {
                random.nextBytes(it)
                keyPrefs.edit().putString("key", Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
            key = SecretKeySpec(bytes, "AES")
        }

        fun encrypt(value: String): String {
            // A fresh 12-byte IV for every value, so the same text encrypts differently each time.
            val iv = ByteArray(12).also { random.nextBytes(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
            // Stored as the IV followed by the ciphertext and its 16-byte tag, so a 5-byte value
            // becomes 12 + 5 + 16 = 33 bytes before Base64.
            return Base64.encodeToString(iv + cipher.doFinal(value.toByteArray()), Base64.NO_WRAP)
        }

        fun decrypt(stored: String): String {
            val bytes = Base64.decode(stored, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The first 12 bytes are the IV that encrypt wrote; the rest is ciphertext and tag,
            // which doFinal checks before returning anything.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, bytes, 0, 12))
            // Decoded as UTF-8, matching toByteArray in encrypt.
            return String(cipher.doFinal(bytes, 12, bytes.size - 12))
        }
    }
}
