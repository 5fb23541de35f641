/*
 * Wraps HistoryInterpreter.compareRecords as a Comparator by calling it in both directions.
 */
package quarivia.core.space.frontend.history

import quarivia.core.space.frontend.history.model.HistoryRecord

/**
 * Compares two records in both directions and rejects results that contradict each other.
 */
internal class RecordComparator(private val interpreter: HistoryInterpreter) : Comparator<HistoryRecord<*>> {
    override fun compare(a: HistoryRecord<*>, b: HistoryRecord<*>): Int {
        val aToB = interpreter.compareRecords(a, b)
        val bToA = interpreter.compareRecords(b, a)

        // If both directions claim the first argument is smaller, or both claim it is larger, the
        // comparison throws.
        if (aToB < 0 && bToA < 0 || aToB > 0 && bToA > 0)
            throw Exception("Inconsistent compare: $a <-> $b = $aToB, $bToA")

        // When a-to-b is zero but b-to-a is not, the negated reverse result decides, so 0 and 3
        // give -3.
        return if (aToB != 0) aToB
            else if (bToA != 0) -1 * bToA
            else 0
    }
}
