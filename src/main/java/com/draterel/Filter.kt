/*
 * Lists the list filters in declaration order; each constant carries the label text shown for it.
 */
package com.draterel

/**
 * The seven list filters, each with the label shown for it.
 */
enum class Filter(val label: String) {
    SUGGESTED("Suggested"),
    HIGH_IMPACT("Ads & tracking"),
    ALL("All system apps"),
    KEPT("Protected"),
    UNRATED("Unrated"),
    DISABLED("Disabled"),
    SELECTED("Selected");
}
