/*
 * Covers the login and session layer. JvmCredentialStore stores credentials in the encrypted local
 * properties of the app data folder, and a fresh instance reads them back. SessionToken reads its
 * claims from an unsigned JWT built by jwt, and SessionStore replaces an expired token through its
 * refresh function.
 */
package quarivia.idp.session

import java.nio.file.Files
import java.util.Base64

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

import quarivia.context.AppDataFolder
import quarivia.context.config.ApplicationProperties
import quarivia.core.jvm.encryption.aes.JvmAesEncryptor
import quarivia.core.user.UsagePlan
import quarivia.storage.keymanagement.JvmKeyFactory
import quarivia.storage.keymanagement.JvmKeyWrapping

class SessionTest {
    /**
     * Builds header, payload and an empty signature; exp is now plus expiresIn seconds, so a
     * negative value gives an already expired token, and extra appends more claims.
     */
    private fun jwt(expiresIn: Long, extra: String = "") = "eyJhbGciOiJub25lIn0." + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("""{"mfa":true,"name":"Ann Lee","exp":${Clock.System.now().epochSeconds + expiresIn},"plan":0$extra}""".encodeToByteArray()) + "."

    @Test
    fun `credential store round trips through the encrypted local properties and clears`() = runBlocking<Unit> {
        // A new temp directory as app data folder makes the store start empty.
        AppDataFolder.instance = AppDataFolder(Files.createTempDirectory("cred"))
        val keys = JvmKeyFactory().createRsaOaepKeyPair()
        val credentials = LoginCredentials("ann@example.com", "hash", keys.privateKey, keys.publicKey)
        val store = JvmCredentialStore(JvmAesEncryptor(), JvmKeyWrapping(), ApplicationProperties())
        assertFalse(store.isLoginConfigured())
        store.storeLoginCredentials(credentials)
        // A second instance shows the credentials came from storage rather than memory.
        val reloaded = JvmCredentialStore(JvmAesEncryptor(), JvmKeyWrapping(), ApplicationProperties())
        assertEquals(credentials, reloaded.getLoginCredentials())
        reloaded.clearLoginCredentials()
        assertNull(reloaded.getLoginCredentialsOrNull())
    }

    @Test
    fun `session token reads its claims and needs refresh near expiry`() {
        val token = SessionToken(jwt(3600))
        assertTrue(token.mfa)
        assertEquals("Ann Lee", token.firstName)
        // With only name set, first and last name both come from it.
        assertEquals("Ann Lee", token.lastName)
        // Plan 0 maps to the unlimited plan's limits.
        assertEquals(UsagePlan.UNLIMITED.limits, token.limits)
        assertFalse(token.isRefreshNeeded())
        // An explicit firstName claim takes precedence over name.
        assertEquals("Ann", SessionToken(jwt(3600, ""","firstName":"Ann"""")).firstName)
        // One minute left counts as near expiry; an hour does not.
        assertTrue(SessionToken(jwt(60)).isRefreshNeeded())
    }

    @Test
    fun `session store refreshes an expired session and fails when refresh gives none`() = runBlocking<Unit> {
        val fresh = SessionToken(jwt(3600))
        var refreshes = 0
        val store = SessionStore { refreshes++; fresh }
        store.setSession(SessionToken(jwt(-10)))
        assertSame(fresh, store.getSession())
        assertSame(fresh, store.getSession())
        // Only the expired token triggers a refresh; the second call reuses the fresh one, so the
        // count stays 1.
        assertEquals(1, refreshes)
        // A store with no session whose refresh returns null throws instead of handing out null.
        assertFailsWith<IllegalStateException> { SessionStore { null }.getSession() }
    }
}
