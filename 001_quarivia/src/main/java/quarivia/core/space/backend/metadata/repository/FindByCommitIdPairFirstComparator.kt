/*
 * Orders pairs by their first string value alone, in natural order.
 */
package quarivia.core.space.backend.metadata.repository

import java.util.Comparator

class FindByCommitIdPairFirstComparator<T> : Comparator<Pair<String, *>> {
    override fun compare(a: Pair<String, *>, b: Pair<String, *>): Int = compareValues(a.first, b.first)
}
