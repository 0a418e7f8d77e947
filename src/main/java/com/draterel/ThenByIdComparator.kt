/*
 * Wraps another row comparator so that rows it considers equal still get a stable, repeatable
 * order.
 */
package com.draterel

/**
 * Orders rows by [primary], breaking ties by row id.
 */
class ThenByIdComparator(
    private val primary: Comparator<MainActivity.Row>,
) : Comparator<MainActivity.Row> {
    override fun compare(a: MainActivity.Row, b: MainActivity.Row): Int {
        val first = primary.compare(a, b)
        // Uses the id only when the primary comparator reports a tie.
        return if (first != 0) first else compareValues(a.id, b.id)
    }
}
