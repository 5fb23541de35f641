/*
 * Checks how ConsoleLogProcessor lays out a line: local date and time with milliseconds, level,
 * the thread in brackets, the logger name with package segments cut to their first letter, then
 * the message. It also checks that handle prints that line to standard output followed by the
 * exception's stack trace.
 */
package quarivia.core.logging.output

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals

import kotlinx.datetime.Instant
import kotlinx.datetime.toJavaInstant

import quarivia.core.logging.LogLevel

class ConsoleLogProcessorTest {
    @Test
    fun `renders date, level, optional thread and the abbreviated logger name, then the exception`() {
        val t = Instant.fromEpochMilliseconds(1709546499123)
        // The expected date uses the system time zone, as the processor does, so the test passes
        // on any machine.
        val date = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS").withZone(ZoneId.systemDefault()).format(t.toJavaInstant())
        val p = ConsoleLogProcessor()
        // Only the last segment of quarivia.core.Foo stays whole: q.c.Foo.
        assertEquals("$date INFO [main] q.c.Foo - started", p.renderMessage(LogLevel.INFO, "quarivia.core.Foo", "started", t, "main"))
        // A blank thread name drops the bracketed part, and a name without dots is kept as is.
        assertEquals("$date WARN Foo - x", p.renderMessage(LogLevel.WARN, "Foo", "x", t, " "))
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try { p.handle(IllegalStateException("why"), LogLevel.ERROR, "a.b.C", "boom", t, "w1") } finally { System.setOut(stdout) }
        assertEquals(listOf("$date ERROR [w1] a.b.C - boom"), out.toString().lines().filter { it.endsWith(" - boom") })
        // the exception follows with its stack trace
        assertContains(out.toString(), "java.lang.IllegalStateException: why\n\tat ")
    }
}
