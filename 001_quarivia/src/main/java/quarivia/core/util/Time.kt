/*
 * Current instant and epoch milliseconds, both read from the system clock.
 */
package quarivia.core.util

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

fun nowUtc(): Instant = Clock.System.now()

fun millisNowUtc(): Long = nowUtc().toEpochMilliseconds()
