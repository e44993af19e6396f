/*
 * Hashes and checks passwords with salted PBKDF2-HMAC-SHA256, stored as "iterations:salt:hash"
 * with Base64 parts. hash writes that format, verify parses it back and re-derives with the stored
 * salt and count, and needsRehash flags counts below the current default.
 */
package com.melrilio.app.util

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

object PasswordUtils {
    private const val DEFAULT_ITERATIONS = 10_000
    private const val SALT_BYTES = 16
    private const val KEY_LENGTH_BITS = 256

    fun hash(password: String): String {
        // A fresh 16-byte salt per call makes two hashes of the same password differ.
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        val hash = derive(password, salt, DEFAULT_ITERATIONS)
        return "$DEFAULT_ITERATIONS:${salt.toBase64()}:${hash.toBase64()}"
    }

    fun verify(password: String, stored: String): Boolean {
        if (stored.isBlank()) return false
        val parts = stored.split(':')
        if (parts.size != 3) return false

        // Using the stored count lets older hashes still verify; any malformed part returns false
        // rather than throwing.
        val iterations = parts[0].toIntOrNull() ?: return false
        val salt = parts[1].fromBase64() ?: return false
        val expectedHash = parts[2].fromBase64() ?: return false
        val actualHash = derive(password, salt, iterations)
        // Compares the derived and stored hashes with MessageDigest.isEqual.
        return MessageDigest.isEqual(expectedHash, actualHash)
    }

    fun needsRehash(stored: String): Boolean {
        val parts = stored.split(':')
        if (parts.size != 3) return false
        val iterations = parts[0].toIntOrNull() ?: return false
        // Malformed input reports false here, not a rehash.
        return iterations < DEFAULT_ITERATIONS
    }

    private fun derive(password: String, salt: ByteArray, iterations: Int): ByteArray {
        val spec = PBEKeySpec(password.toCharArray(), salt, iterations, KEY_LENGTH_BITS)
        return try {
            // A 256-bit key length yields a 32-byte hash.
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // Clears the spec's password copy even if derivation throws.
            spec.clearPassword()
        }
    }

    private fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

    private fun String.fromBase64(): ByteArray? = try {
        Base64.decode(this, Base64.NO_WRAP)
    } catch (_: IllegalArgumentException) {
        null
    }
}
