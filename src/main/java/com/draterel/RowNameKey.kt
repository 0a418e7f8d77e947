/*
 * Case-insensitive sort key made from a row's lowercased entry name.
 */
package com.draterel

object RowNameKey : (MainActivity.Row) -> Comparable<*> {
    override fun invoke(row: MainActivity.Row): String = row.entry.name.lowercase()
}
