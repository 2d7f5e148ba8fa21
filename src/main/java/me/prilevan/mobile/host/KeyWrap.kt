/*
 * Encrypts caller bytes with AES-GCM under one 256-bit key stored in the Android Keystore under
 * ALIAS, and decrypts them given the IV and ciphertext that wrap returned. wrap gets the key
 * through getOrCreate, which creates it lazily and prefers StrongBox; unwrap only looks the key up
 * and never creates one. Every failure becomes a Failure whose code is "unusable" for a missing or
 * invalidated key or a failed tag check, and "unreachable" otherwise. After delete, unwraps fail
 * unusable until a later wrap creates a new key.
 */
package me.prilevan.mobile.host

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.security.keystore.StrongBoxUnavailableException
import java.security.GeneralSecurityException
import java.security.KeyStore
import java.security.ProviderException
import java.security.UnrecoverableKeyException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Wraps and unwraps key material under an AES-GCM key held in the Android
 * Keystore. The wrapping key itself never leaves the Keystore.
 */
object KeyWrap {
    /** Keystore alias. */
    const val ALIAS = "me.prilevan.wrap"

    /**
     * A wrap/unwrap failure carrying a stable machine code for the command seam
     * to reject with, kept apart from the platform exception's wording.
     */
    class Failure(val code: String) : Exception(code)

    /**
     * Encrypts `plaintext` under the wrapping key, creating the key if needed.
     * Returns (iv, ct).
     */
    fun wrap(aad: ByteArray, plaintext: ByteArray): Pair<ByteArray, ByteArray> {
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // No IV is supplied; because the key requires randomized encryption, the Keystore
            // cipher picks a fresh IV, which is read back through cipher.iv.
            cipher.init(Cipher.ENCRYPT_MODE, getOrCreate())
            cipher.updateAAD(aad)
            // ct is the ciphertext with the GCM tag appended; unwrap checks that tag as 128 bits.
            val ct = cipher.doFinal(plaintext)
            cipher.iv to ct
        } catch (_: Exception) {
            // The cause is dropped; callers only see the fixed code.
            throw Failure("unreachable")
        }
    }

    /** Create the wrapping key, StrongBox-backed when requested. */
    private fun create(strongBox: Boolean): SecretKey {
        // Encrypt and decrypt only, GCM with no padding, 256 bits, usable without user
        // authentication; randomized encryption stops callers from choosing their own encryption
        // IV.
        val spec = KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setRandomizedEncryptionRequired(true)
            .setUserAuthenticationRequired(false)
        // On a device without StrongBox, generateKey throws StrongBoxUnavailableException, which
        // getOrCreate catches.
        if (strongBox) spec.setIsStrongBoxBacked(true)
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(spec.build())
        return generator.generateKey()
    }

    /** The wrapping key, creating it once. Tries StrongBox first and falls back
     *  to a key without StrongBox when that creation fails. */
    private fun getOrCreate(): SecretKey {
        val store = store()
        (store.getKey(ALIAS, null) as? SecretKey)?.let { return it }
        // Any of the three caught exceptions triggers one retry without StrongBox; if that retry
        // throws too, wrap turns it into unreachable.
        return try {
            create(strongBox = true)
        } catch (_: StrongBoxUnavailableException) {
            create(strongBox = false)
        } catch (_: ProviderException) {
            create(strongBox = false)
        } catch (_: GeneralSecurityException) {
            create(strongBox = false)
        }
    }

    private fun store(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }

    /**
     * Destroy the wrapping key. Best-effort: any error is ignored.
     */
    fun delete() {
        try {
            // Only this alias is removed; other Keystore entries are untouched.
            store().deleteEntry(ALIAS)
        } catch (_: Exception) {
            // Nothing to destroy, or already gone.
        }
    }

    /**
     * Unwrap, returning the plaintext for the caller to consume. A missing,
     * unrecoverable or invalidated key, or a failed tag check, is `unusable`;
     * every other failure is `unreachable`.
     */
    fun unwrap(aad: ByteArray, iv: ByteArray, ct: ByteArray): ByteArray {
        var key: SecretKey? = null
        try {
            // An unrecoverable or invalidated key is swallowed here and leaves key null, so it
            // reports unusable just like an absent key.
            key = store().getKey(ALIAS, null) as? SecretKey
        } catch (_: UnrecoverableKeyException) {
        } catch (_: KeyPermanentlyInvalidatedException) {
        } catch (_: Exception) {
            throw Failure("unreachable")
        }
        if (key == null) throw Failure("unusable")
        return try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // The tag length must match the one used by wrap, and iv must be the value wrap
            // returned.
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, iv))
            cipher.updateAAD(aad)
            // doFinal checks the tag over ct and aad, so the same ct with different aad fails as
            // BadPaddingException and reports unusable.
            cipher.doFinal(ct)
        } catch (_: KeyPermanentlyInvalidatedException) {
            throw Failure("unusable")
        } catch (_: BadPaddingException) {
            // The wrapped record was altered, or was wrapped under a different
            // key than the one now held.
            throw Failure("unusable")
        } catch (_: Exception) {
            throw Failure("unreachable")
        }
    }

    private const val TAG_BITS = 128
}
