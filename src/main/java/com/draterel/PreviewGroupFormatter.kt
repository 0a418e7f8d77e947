/*
 * Formats a group of rows as a readable heading, followed by each row's text with blank lines
 * between rows.
 */
package com.draterel

object PreviewGroupFormatter : (Map.Entry<String, List<MainActivity.Row>>) -> CharSequence {
    override fun invoke(group: Map.Entry<String, List<MainActivity.Row>>): String {
        val key = group.key
        val rows = group.value
        // Example: the key "system_apps" becomes the heading "System apps".
        val groupName = key.replace('_', ' ').replaceFirstChar { it.uppercase() }
        return groupName + "\n" + rows.joinToString("\n\n", transform = PreviewRowFormatter)
    }
}
