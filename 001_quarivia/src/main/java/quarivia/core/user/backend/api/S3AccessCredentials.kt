package quarivia.core.user.backend.api

import kotlin.time.Duration.Companion.minutes
import kotlinx.datetime.Clock
import kotlinx.serialization.Serializable

@Serializable
data class S3AccessCredentials(
    val accessKeyId: String,
    val secretAccessKey: String,
    val sessionToken: String,
    val expiration: Long,
) {
    /**
     * Minimum remaining lifetime of the credentials. Credentials with less time left are refreshed.
     */
    private val refreshThresholdMillis: Int = 5.minutes.inWholeMilliseconds.toInt()

    /**
     * Compares epoch milliseconds. Already-expired credentials give a negative remainder and also
     * count. For example, 4 minutes left (240000 ms) is under 300000, so refresh is needed.
     */
    val isRefreshNeeded get() =
        (expiration - Clock.System.now().toEpochMilliseconds()) < refreshThresholdMillis
}
