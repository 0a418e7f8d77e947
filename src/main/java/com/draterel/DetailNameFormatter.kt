package com.draterel

/**
 * Renders a row as its entry name alone, without the id or other details.
 */
object DetailNameFormatter : (MainActivity.Row) -> CharSequence {
    override fun invoke(row: MainActivity.Row): String = row.entry.name
}
