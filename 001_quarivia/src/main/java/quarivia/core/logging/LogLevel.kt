/*
 * Orders log severities from TRACE up to ERROR by declaration position, and both comparisons count
 * equal levels as passing.
 */
package quarivia.core.logging

enum class LogLevel
{
    TRACE, DEBUG, INFO, WARN, ERROR;

    fun isGreaterOrEqualThan(other: LogLevel): Boolean
    {
        return this.ordinal >= other.ordinal
    }

    fun isLowerOrEqualThan(other: LogLevel): Boolean
    {
        return this.ordinal <= other.ordinal
    }
}
