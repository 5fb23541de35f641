package quarivia.context.analytics

import java.util.concurrent.Future

/**
 * Send event from AnalyticsCollector to AnalyticsTransport
 */
internal class SendAnalyticsEvent(private val transport: AnalyticsTransport): (String) -> Future<*> {

    /**
     * Sends a serialized JSON to the analytics backend
     *
     * @param json Serialized analytics data
     * @return Asynchronous result
     */
    override operator fun invoke(json: String): Future<*> {
        return transport.sendEvent(json)
    }

}
