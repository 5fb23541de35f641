/*
 * Checks that AnalyticsCollector turns a caught exception into one JSON event string for its event
 * sink, carrying the EXCEPTION type and the exception's fully qualified class name.
 */
package quarivia.context.analytics

import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertContains

class AnalyticsCollectorTest {
    @Test
    fun `an exception event is sent with its type`() {
        val events = mutableListOf<String>()
        // The sink records each string and returns a completed future; events.single() below also
        // requires that exactly one event was sent.
        AnalyticsCollector("c1", eventSink = { events += it; CompletableFuture.completedFuture(null) }).exception(IllegalStateException())
        assertContains(events.single(), "\"type\":\"EXCEPTION\"")
        assertContains(events.single(), "\"exceptionName\":\"java.lang.IllegalStateException\"")
    }
}
