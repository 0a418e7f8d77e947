/*
 * Renders one row as four text lines: name with id, description, effect of disabling, and rating.
 */
package com.draterel

object PreviewRowFormatter : (MainActivity.Row) -> CharSequence {
    override fun invoke(row: MainActivity.Row): String =
        "${row.entry.name} (${row.id})\n${row.entry.description}\nIf disabled: ${row.entry.ifRemoved}\nDatabase rating: ${row.entry.safety}"
}
