/*
 * Persists one set of login credentials; the throwing getter and isLoginConfigured both build on
 * getLoginCredentialsOrNull, so implementations need not override them.
 */
package quarivia.idp.session

import quarivia.core.util.error.NotFoundException

interface CredentialsStore<PUBLIC_KEY, PRIVATE_KEY> {

    suspend fun getLoginCredentialsOrNull(): LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>?

    suspend fun getLoginCredentials(): LoginCredentials<PUBLIC_KEY, PRIVATE_KEY> =
        getLoginCredentialsOrNull() ?: throw NotFoundException("Credentials missing")

    suspend fun storeLoginCredentials(loginCredentials: LoginCredentials<PUBLIC_KEY, PRIVATE_KEY>)

    fun clearLoginCredentials()

    /**
     * An exception from the read propagates instead of yielding false.
     */
    suspend fun isLoginConfigured() = getLoginCredentialsOrNull() != null
}
