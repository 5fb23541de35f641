package quarivia.core.space.model

/** Limits applying to the content of a space. */
data class SpaceLimits(
    /** Files larger than this [byte] are not synced. */
    val maxFileSize: Long
) {
    companion object {
        val default = SpaceLimits(maxFileSize = Long.MAX_VALUE)
    }
}
