/*
 * Compares two strings by natural String.compareTo order, which is case-sensitive.
 */
package quarivia.core.space.backend.metadata.repository

import java.util.Comparator

class FindByCommitIdStringComparator<T> : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a, b)
}
