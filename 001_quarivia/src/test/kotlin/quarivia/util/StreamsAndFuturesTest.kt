package quarivia.util

import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.concurrent.CompletableFuture
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class StreamsAndFuturesTest {
    @Test
    fun `await throws the failure itself, and the cause of a failed dependent stage`() = runBlocking {
        val failure = IOException("outer", IOException("inner"))
        assertEquals("outer", assertFailsWith<IOException> { CompletableFuture.failedFuture<Unit>(failure).await() }.message)
        assertEquals("outer", assertFailsWith<IOException> { CompletableFuture.failedFuture<Unit>(failure).thenApply { it }.await() }.message)
    }

    @Test
    fun `a byte array flow closes its stream when the collector stops early`() = runBlocking {
        var closed = false
        val input = object : ByteArrayInputStream(ByteArray(10)) {
            override fun close() { closed = true }
        }
        assertEquals(4, input.toByteArrayFlow(4).first().size)
        assertTrue(closed)
    }
}
