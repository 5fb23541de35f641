/*
 * Wraps a JWT and reads its payload claims once, at construction, into typed properties such as
 * expiry, plan and usage limits; isRefreshNeeded checks the expiry against the current clock.
 */
package quarivia.idp.session

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import quarivia.core.user.UsagePlan
import quarivia.core.util.Base64
import quarivia.idp.authorizer.FullAccessAuthorizer

class SessionToken(
    val jwtToken: String
) {

    companion object {

        /**
         * Decodes the second dot-separated segment with Base64 and maps each top-level JSON field
         * to its primitive text.
         */
        fun getJwtPayloadClaims(idToken: String): Map<String, String> =
            Base64
                .decodeFromBase64(idToken.split(".")[1]).decodeToString()
                .let { Json.parseToJsonElement(it) as JsonObject }
                .map { it.key to (it.value as JsonPrimitive).content }
                .toMap()

        fun parseAccessPolicy(json: String): AccessPolicy =
            Json.decodeFromString(AccessPolicy.serializer(), json)
    }

    private val claims = getJwtPayloadClaims(jwtToken)

    /**
     * A missing mfa claim throws; any value other than "true" yields false.
     */
    val mfa = claims["mfa"]?.equals("true")!!

    val name: String? = claims["name"]

    /**
     * Falls back to the name claim; if both claims are absent, construction throws.
     */
    val firstName: String = claims["firstName"] ?: name!!

    val lastName: String = claims["lastName"] ?: name!!

    val authorizer: FullAccessAuthorizer = FullAccessAuthorizer()

    val expiration = claims["exp"]!!.toLong()

    val planId = claims["plan"]!!.toInt()

    val limits = UsagePlan.getById(planId).limits

    fun isRefreshNeeded(): Boolean {
        val secondsToExpiration = expiration - Clock.System.now().epochSeconds
        val refreshThresholdSeconds = 300
        // Example: exp 1000 seconds ahead gives false; 299 seconds ahead, or already past, gives
        // true.
        return secondsToExpiration < refreshThresholdSeconds
    }

}
