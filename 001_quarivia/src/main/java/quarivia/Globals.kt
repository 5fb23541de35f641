/*
 * Debug mode is on when QUARIVIA_DEBUG is exactly "true" or JUnit is on the stack.
 */
package quarivia

val isUnitTest: Boolean = Thread.currentThread().stackTrace.any { it.className.startsWith("org.junit.") }

private val debugMode: Boolean = System.getenv("QUARIVIA_DEBUG") == "true"

val isDebugMode get() = debugMode || isUnitTest
