/*
 * Caches one session token in memory and fetches a new one from the injected refresh function
 * whenever none is held or the held one nears expiry.
 */
package quarivia.idp.session

class SessionStore(
    private val refreshSessionToken: suspend () -> SessionToken?
) {

    private var currentSession: SessionToken? = null

    suspend fun getSession() = getSessionOrNull()
        ?: throw IllegalStateException("Unable to resume session - login needed")

    suspend fun getSessionOrNull(): SessionToken? {
        if (currentSession == null || currentSession!!.isRefreshNeeded()) {
            // A null refresh result overwrites the cached token, so isSessionAvailable then
            // reports false.
            currentSession = refreshSessionToken()
        }
        return currentSession
    }

    fun isSessionAvailable() = currentSession != null

    fun setSession(sessionToken: SessionToken) {
        currentSession = sessionToken
    }

    fun clearSession() {
        currentSession = null
    }

}
