package quarivia.context.analytics

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Future
import org.slf4j.LoggerFactory

/**
 * Analytics event receiver
 */
object AnalyticsTransport {

    private val log = LoggerFactory.getLogger(this::class.java)

    /**
     * URL where the usage data is sent to
     */
    private const val url = "https://analytics.example/live/analytics"

    /**
     * Sends a serialized JSON to the analytics backend
     *
     * @param json Serialized analytics data
     * @return Asynchronous result
     */
    fun sendEvent(json: String): Future<*> {
        log.debug("Sending analytics event $json")

        return HttpClient.newBuilder().build().sendAsync(
            HttpRequest.newBuilder()
                .uri(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(json))
                .build(),
            HttpResponse.BodyHandlers.discarding()
        )
    }
}
