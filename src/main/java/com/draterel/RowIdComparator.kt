/*
 * Orders rows by the natural ordering of their id values.
 */
package com.draterel

class RowIdComparator : Comparator<MainActivity.Row> {
    override fun compare(a: MainActivity.Row, b: MainActivity.Row): Int =
        compareValues(a.id, b.id)
}
