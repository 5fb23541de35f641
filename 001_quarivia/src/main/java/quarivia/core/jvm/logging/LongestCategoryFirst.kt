package quarivia.core.jvm.logging

/**
 * Orders category overrides by descending category length, so the longest (most specific) prefix matches first
 */
class LongestCategoryFirst<T : Pair<String, *>> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(b.first.length, a.first.length)
}
