/*
 * Sort key that takes the rank number from a row's entry.
 */
package com.draterel

object RowRankKey : (MainActivity.Row) -> Comparable<*> {
    override fun invoke(row: MainActivity.Row): Int = row.entry.rank
}
