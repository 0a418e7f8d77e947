/*
 * Maps a database entry's category to one of three impact levels, each of which carries a short
 * label and a blurb.
 */
package com.draterel

/**
 * Priority is derived from what a package *is*: a view over its database `category`.
 */
enum class Priority(val label: String, val blurb: String) {
    HIGH("High impact", "Advertising, trackers and telemetry. You notice these going."),
    MEDIUM("Worth removing", "Preinstalled apps and duplicates you did not ask for."),
    LOW("Optional", "Manufacturer features you might actually use.");

    companion object {
        /**
         * Matching is exact and case-sensitive; any category not listed, including an empty one,
         * falls to LOW.
         */
        fun of(entry: Db.Pkg): Priority = when (entry.category) {
            "telemetry", "ads", "tracker" -> HIGH
            "google", "carrier", "duplicate", "partner", "bloatware" -> MEDIUM
            else -> LOW   // oem_feature and unknown categories
        }
    }
}
