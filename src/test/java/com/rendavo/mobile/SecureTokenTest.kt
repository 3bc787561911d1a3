/*
 * Tests the SecureToken bridge. The PKCE test checks createAuthRequest's fields: their lengths,
 * the URL-safe alphabet, a challenge equal to the unpadded base64url SHA-256 of the verifier, and
 * fresh values on every call. The storage test runs the same steps for the token and the pending
 * auth request. A blank save fails. A saved value reads back but never shows in the preferences as
 * plain or base64-decoded text. After the keystore entry is deleted, the first read fails and the
 * next reads empty.
 */
package com.rendavo.mobile

import com.rendavo.start.AppHost
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SecureTokenTest {
    private val host = AppHost(RuntimeEnvironment.getApplication())

    @After
    fun tearDown() = host.close()

    private fun call(method: String, vararg args: Any?) = host.await(host.call("SecureToken", method, *args))

    @Test
    fun authRequestCarriesPkceValues() {
        val request = call("createAuthRequest").value as Map<*, *>
        val values = listOf("state", "codeVerifier", "codeChallenge").map { request[it] as String }
        // 43 and 86 are the unpadded base64url lengths of 32 and 64 bytes.
        assertEquals(listOf(43, 86, 43), values.map { it.length })
        assertTrue(values.all(Regex("[A-Za-z0-9_-]+")::matches))
        val digest = MessageDigest.getInstance("SHA-256").digest(values[1].toByteArray())
        assertEquals(Base64.getUrlEncoder().withoutPadding().encodeToString(digest), values[2])
        // A second request must not repeat the first one's values.
        assertNotEquals(values, (call("createAuthRequest").value as Map<*, *>).values.toList())
    }

    @Test
    fun tokenAndPendingRequestAreKeptEncrypted() {
        val stored = host.app.getSharedPreferences("rendavo_secure_token", 0)
        // Each name fills the bridge method suffix, and each code is the prefix of that method's
        // error codes.
        for ((name, code) in listOf("Token" to "secure_token", "PendingAuthRequest" to "secure_pending_auth")) {
            val secret = "secret-$name"
            assertEquals(listOf(null, null), call("get$name").let { listOf(it.code, it.value) })
            assertEquals("${code}_save_failed", call("save$name", " ").code)
            assertNull(call("save$name", secret).code)
            assertEquals(secret, call("get$name").value)
            // Each stored preference value is checked both as is and base64-decoded.
            assertTrue(stored.all.values.none { secret in "$it" || secret in String(Base64.getDecoder().decode("$it")) })
            assertNull(call("clear$name").code)
            assertNull(call("get$name").value)

            // The key is lost (a restored backup, a reset keystore): the value is refused, then dropped.
            call("save$name", secret)
            // Deleting this alias from the Android keystore leaves stored ciphertext that can no
            // longer be decrypted.
            KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("rendavo_mobile_auth_token")
            assertEquals("${code}_read_failed", call("get$name").code)
            // The failed read also dropped the stored value, so the next read is an empty success.
            assertEquals(listOf(null, null), call("get$name").let { listOf(it.code, it.value) })
        }
    }
}
