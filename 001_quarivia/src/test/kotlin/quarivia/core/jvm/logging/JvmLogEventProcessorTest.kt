/*
 * Captures standard output while a full JvmLogEventProcessor and a simplified CLI one log the same
 * events, then checks which lines come out. Quarivia categories pass from DEBUG and other
 * categories from WARN on the full console, while the simplified console shows only WARN and
 * ERROR. A second part checks that LongestCategoryFirst orders level overrides so the most
 * specific category prefix is tried first.
 */
package quarivia.core.jvm.logging

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertEquals

import quarivia.core.logging.LogLevel

class JvmLogEventProcessorTest {
    @Test
    fun `quarivia categories log from debug, others from warn, longest prefix first`() {
        val out = ByteArrayOutputStream()
        val stdout = System.out
        // System.out is swapped for the buffer and restored in finally, so later tests still print
        // to the real console even if logging throws.
        System.setOut(PrintStream(out, true))
        try {
            // Each message "$level {} {}" gets one argument, so the first placeholder becomes the
            // category and the second stays literal; the filter below picks these lines by that
            // ".Filter {}" ending.
            listOf(
                "quarivia.test.Filter" to LogLevel.DEBUG, "quarivia.test.Filter" to LogLevel.TRACE,
                "org.test.Filter" to LogLevel.INFO, "org.test.Filter" to LogLevel.WARN, "org.test.Filter" to LogLevel.ERROR,
            ).forEach { (name, level) -> listOf(JvmLogEventProcessor(), JvmLogEventProcessor(simplifiedCliOutput = true)).forEach { it.log(LogEvent.create(name, null, level, null, "$level {} {}", arrayOf(name))) } }
        } finally { System.setOut(stdout) }
        // the full console shows quarivia's DEBUG line; the simplified CLI console only WARN and ERROR
        assertEquals(listOf("DEBUG quarivia.test.Filter {}", "WARN org.test.Filter {}", "WARN org.test.Filter {}", "ERROR org.test.Filter {}", "ERROR org.test.Filter {}"),
            out.toString().lines().filter { it.endsWith(".Filter {}") }.map { it.substringAfter(" - ") })

        // The order is by length, not alphabet: "quarivia.sync" (13 characters) before "quarivia"
        // (8) before "q" (1).
        val overrides = listOf("quarivia" to LogLevel.DEBUG, "quarivia.sync" to LogLevel.ERROR, "q" to LogLevel.INFO)
        assertEquals(listOf("quarivia.sync", "quarivia", "q"),
            overrides.sortedWith(LongestCategoryFirst()).map { it.first })
    }
}
