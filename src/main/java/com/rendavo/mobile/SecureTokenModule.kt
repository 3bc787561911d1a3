/*
 * Exposes a React Native module that creates sign-in material and keeps two secrets, an auth token
 * and a pending auth request, encrypted with an AES-GCM key held in the Android Keystore. Each
 * bridge method hands its own preference keys and error code to saveValue, readValue or
 * clearValue. Those helpers call the encryption routines and either resolve the promise or reject
 * it with that code. Ciphertext and IV are stored as Base64 under paired keys in one private
 * SharedPreferences file and always written or removed together. A failed read wipes its pair. The
 * key is created on first use and reused after that.
 */
package com.rendavo.mobile

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.IOException
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureTokenModule(
  private val reactContext: ReactApplicationContext,
) : ReactContextBaseJavaModule(reactContext) {
  override fun getName(): String = "SecureToken"

  @ReactMethod
  fun createAuthRequest(promise: Promise) {
    try {
      // 64 random bytes in unpadded URL-safe Base64 give an 86-character verifier. The 32-byte
      // state gives 43 characters.
      val codeVerifier = randomBase64Url(VERIFIER_RANDOM_BYTES)
      val result = Arguments.createMap()
      result.putString("state", randomBase64Url(STATE_RANDOM_BYTES))
      result.putString("codeVerifier", codeVerifier)
      // The challenge hashes the verifier's ASCII text, not its raw random bytes. The 32-byte
      // digest encodes to 43 characters.
      result.putString("codeChallenge", sha256Base64Url(codeVerifier))
      promise.resolve(result)
    } catch (error: Exception) {
      promise.reject(
        "secure_auth_material_failed",
        "Unable to create secure sign-in state.",
        error,
      )
    }
  }

  @ReactMethod
  fun saveToken(token: String, promise: Promise) {
    saveValue(token, TOKEN_KEY, TOKEN_IV_KEY, "secure_token_save_failed", promise)
  }

  @ReactMethod
  fun getToken(promise: Promise) {
    readValue(TOKEN_KEY, TOKEN_IV_KEY, "secure_token_read_failed", promise)
  }

  @ReactMethod
  fun clearToken(promise: Promise) {
    clearValue(TOKEN_KEY, TOKEN_IV_KEY, "secure_token_clear_failed", promise)
  }

  @ReactMethod
  fun savePendingAuthRequest(value: String, promise: Promise) {
    saveValue(
      value,
      PENDING_AUTH_REQUEST_KEY,
      PENDING_AUTH_REQUEST_IV_KEY,
      "secure_pending_auth_save_failed",
      promise,
    )
  }

  @ReactMethod
  fun getPendingAuthRequest(promise: Promise) {
    readValue(
      PENDING_AUTH_REQUEST_KEY,
      PENDING_AUTH_REQUEST_IV_KEY,
      "secure_pending_auth_read_failed",
      promise,
    )
  }

  @ReactMethod
  fun clearPendingAuthRequest(promise: Promise) {
    clearValue(
      PENDING_AUTH_REQUEST_KEY,
      PENDING_AUTH_REQUEST_IV_KEY,
      "secure_pending_auth_clear_failed",
      promise,
    )
  }

  private fun saveValue(
    value: String,
    valueKey: String,
    ivKey: String,
    errorCode: String,
    promise: Promise,
  ) {
    try {
      // A blank value fails here, before any key or storage work, so it is rejected with the
      // caller's save error code.
      require(value.isNotBlank()) { "Secure value must not be blank." }
      saveEncryptedString(value, valueKey, ivKey)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject(errorCode, "Unable to save secure authentication data.", error)
    }
  }

  private fun readValue(
    valueKey: String,
    ivKey: String,
    errorCode: String,
    promise: Promise,
  ) {
    try {
      // Resolves null when nothing is stored, and the decrypted string otherwise.
      promise.resolve(readEncryptedString(valueKey, ivKey))
    } catch (error: Exception) {
      // Unreadable data is dropped so later reads start from a clean state.
      clearAfterReadFailure(valueKey, ivKey, error)
      promise.reject(errorCode, "Unable to read secure authentication data.", error)
    }
  }

  private fun clearValue(
    valueKey: String,
    ivKey: String,
    errorCode: String,
    promise: Promise,
  ) {
    try {
      clearEncryptedString(valueKey, ivKey)
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject(errorCode, "Unable to clear secure authentication data.", error)
    }
  }

  private fun saveEncryptedString(value: String, valueKey: String, ivKey: String) {
    val cipher = Cipher.getInstance(TRANSFORMATION)
    // No IV is passed in, so the cipher generates a fresh one for each save. That is required
    // because the key demands randomized encryption, and the IV is read back through cipher.iv.
    cipher.init(Cipher.ENCRYPT_MODE, getSecretKey())
    val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))

    // Ciphertext and IV go in one edit, and commit writes them synchronously. A false result
    // becomes an IOException, so the promise is rejected rather than resolved.
    if (
      !preferences()
        .edit()
        .putString(valueKey, Base64.encodeToString(ciphertext, Base64.NO_WRAP))
        .putString(ivKey, Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
        .commit()
    ) {
      throw IOException("Secure authentication data was not committed.")
    }
  }

  private fun readEncryptedString(valueKey: String, ivKey: String): String? {
    val preferences = preferences()
    val encodedCiphertext = preferences.getString(valueKey, null)
    val encodedIv = preferences.getString(ivKey, null)

    // Both entries missing means nothing was saved or the pair was cleared, so this is not an
    // error.
    if (encodedCiphertext == null && encodedIv == null) {
      return null
    }

    // Only one entry present, or a blank entry, throws IllegalStateException. readValue catches it
    // and clears the pair.
    check(!encodedCiphertext.isNullOrBlank() && !encodedIv.isNullOrBlank()) {
      "Secure authentication data is incomplete."
    }

    val ciphertext =
      Base64.decode(encodedCiphertext, Base64.NO_WRAP)
    val iv = Base64.decode(encodedIv, Base64.NO_WRAP)

    val cipher = Cipher.getInstance(TRANSFORMATION)
    // The 128-bit tag is checked in doFinal. A mismatched IV, altered ciphertext or a regenerated
    // key throws, and readValue then drops the stored data.
    cipher.init(Cipher.DECRYPT_MODE, getSecretKey(), GCMParameterSpec(GCM_TAG_BITS, iv))

    return String(cipher.doFinal(ciphertext), Charsets.UTF_8)
  }

  private fun clearEncryptedString(valueKey: String, ivKey: String) {
    if (
      !preferences()
        .edit()
        .remove(valueKey)
        .remove(ivKey)
        .commit()
    ) {
      throw IOException("Secure authentication data was not cleared.")
    }
  }

  private fun clearAfterReadFailure(
    valueKey: String,
    ivKey: String,
    readError: Exception,
  ) {
    try {
      clearEncryptedString(valueKey, ivKey)
    } catch (clearError: Exception) {
      // The cleanup error is attached to the read error, so the rejection still reports the read
      // failure as its cause.
      readError.addSuppressed(clearError)
    }
  }

  private fun randomBase64Url(byteCount: Int): String {
    val bytes = ByteArray(byteCount)
    secureRandom.nextBytes(bytes)
    return Base64.encodeToString(bytes, BASE64_URL_FLAGS)
  }

  private fun sha256Base64Url(value: String): String =
    Base64.encodeToString(
      MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.US_ASCII)),
      BASE64_URL_FLAGS,
    )

  private fun preferences(): SharedPreferences =
    reactContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

  /**
   * Token and pending request share this one key. If the alias entry is missing, a new key is
   * generated, and data encrypted under the old key then fails to decrypt and is cleared on read.
   */
  private fun getSecretKey(): SecretKey {
    val keyStore = KeyStore.getInstance(KEYSTORE_NAME).apply { load(null) }
    (keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry)?.let {
      return it.secretKey
    }

    val keyGenerator =
      KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE_NAME)
    val keySpec =
      KeyGenParameterSpec.Builder(
        KEY_ALIAS,
        KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
      )
        .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
        .setRandomizedEncryptionRequired(true)
        .build()

    keyGenerator.init(keySpec)
    return keyGenerator.generateKey()
  }

  companion object {
    private const val PREFERENCES_NAME = "rendavo_secure_token"
    private const val TOKEN_KEY = "auth_token"
    private const val TOKEN_IV_KEY = "auth_token_iv"
    private const val PENDING_AUTH_REQUEST_KEY = "pending_auth_request"
    private const val PENDING_AUTH_REQUEST_IV_KEY = "pending_auth_request_iv"
    private const val KEYSTORE_NAME = "AndroidKeyStore"
    private const val KEY_ALIAS = "rendavo_mobile_auth_token"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_BITS = 128
    private const val STATE_RANDOM_BYTES = 32
    private const val VERIFIER_RANDOM_BYTES = 64
    private const val BASE64_URL_FLAGS =
      Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP
    /**
     * Shared by every module instance, and used only for the random state and verifier bytes.
     */
    private val secureRandom = SecureRandom()
  }
}
