/*
 * Orders rows alphabetically by entry name, ignoring letter case when comparing.
 */
package com.draterel

class RowNameComparator : Comparator<MainActivity.Row> {
    override fun compare(a: MainActivity.Row, b: MainActivity.Row): Int =
        compareValues(a.entry.name.lowercase(), b.entry.name.lowercase())
}
