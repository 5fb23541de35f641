package quarivia.core.jvm.logging.formatting

/**
 * Replaces each "{}" placeholder of a message with the next argument; placeholders without an argument stay
 */
class MessageFormatter {
    fun format(message: String, arguments: Array<Any?>): String {
        val result = StringBuilder(message.length + 16 * arguments.size)
        var start = 0
        for (argument in arguments) {
            val idx = message.indexOf("{}", start)
            if (idx < 0) break
            result.append(message, start, idx).append(argument)
            start = idx + 2
        }
        return result.append(message, start, message.length).toString()
    }
}
