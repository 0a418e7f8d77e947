/*
 * Sort key that ranks rows by where their priority constant is declared.
 */
package com.draterel

object RowPriorityKey : (MainActivity.Row) -> Comparable<*> {
    override fun invoke(row: MainActivity.Row): Int = row.priority.ordinal
}
