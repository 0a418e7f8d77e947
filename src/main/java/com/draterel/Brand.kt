/*
 * Builds a brand profile for the running device by scoring every entry of a bundled JSON asset
 * against installed package names and the Build brand and manufacturer strings. detect reads the
 * asset, keeps the single highest-scoring profile and copies its display fields and removal list
 * into a Brand. Any read or parse failure, or the absence of any positive score, falls back to
 * UNKNOWN. The constructor is private, so every Brand is either UNKNOWN or one built from a parsed
 * profile.
 */
package com.draterel

import android.content.Context
import android.os.Build
import java.util.Locale
import org.json.JSONObject

/**
 * Brand profile of this phone, with its removal hints loaded from
 * assets/brand_profiles.json.
 */
class Brand private constructor(
    val key: String,
    val displayName: String,
    val osName: String,
    val notes: String,
    /** Removal targets listed for this profile (may be empty). */
    val commonTargets: List<String>
) {
    companion object {
        /**
         * Built once, when the companion initialises; the name is the manufacturer with its first
         * letter capitalised, and the target list is empty.
         */
        val UNKNOWN = Brand(
            "",
            Build.MANUFACTURER.replaceFirstChar { it.uppercase() },
            "Android " + Build.VERSION.RELEASE,
            "No brand profile matched this phone. The universal, Google and carrier entries still apply, and anything the database does not recognise is left alone.",
            emptyList()
        )

        /** Bonus points when the profile's key or an alias appears in the brand or manufacturer name. */
        private const val NAME_MATCH_BONUS = 25

        /**
         * Pick the brand profile that best fits this handset.
         *
         * Each profile scores one point per installed package starting with one of
         * its detection prefixes, plus a bonus when its key or an alias appears in
         * the device's brand or manufacturer. The highest non-zero score wins.
         */
        fun detect(context: Context, installed: Collection<String>): Brand {
            // Any exception while opening or parsing the asset, as well as a missing or non-object
            // brands entry, returns UNKNOWN.
            val profiles = try {
                val txt = context.assets.open("brand_profiles.json")
                    .bufferedReader().use { it.readText() }
                JSONObject(txt).optJSONObject("brands") ?: return UNKNOWN
            } catch (e: Throwable) {
                return UNKNOWN
            }

            // Lower-cased once here, and each alias is lower-cased before the substring test, so
            // name matching ignores case.
            val device = (Build.BRAND + " " + Build.MANUFACTURER).lowercase()

            var best: JSONObject? = null
            var bestKey = ""
            var bestScore = 0

            for (brandKey in profiles.keys()) {
                val p = profiles.optJSONObject(brandKey) ?: continue
                val prefixes = p.optJSONArray("detection_prefixes")
                var score = 0
                if (prefixes != null) {
                    val pref = Array(prefixes.length()) { prefixes.getString(it) }
                    // Each installed package counts at most once, even if it matches several
                    // prefixes; for example, 30 of 120 packages under any listed prefix gives a
                    // score of 30.
                    score = installed.count { pkg -> pref.any(pkg::startsWith) }
                }
                val aliases = buildList {
                    add(brandKey)
                    p.optJSONArray("aliases")?.let { a ->
                        for (i in 0 until a.length()) add(a.getString(i))
                    }
                }
                // The bonus is added at most once and matches substrings; for example, 30 prefix
                // hits plus a name match gives 55, which beats a profile with 40 hits and no name
                // match.
                if (aliases.any { it.lowercase() in device }) score += NAME_MATCH_BONUS
                // Strict greater-than keeps the earlier profile on a tie, in the order keys()
                // yields them.
                if (score > bestScore) {
                    bestScore = score
                    bestKey = brandKey
                    best = p
                }
            }

            val p = best
            // bestScore starts at 0 and best is set only when the score rises, so both checks
            // cover the same no-match case.
            if (p == null || bestScore == 0) return UNKNOWN

            // A missing common_safe_removals array leaves the target list empty.
            val targets = buildList {
                p.optJSONArray("common_safe_removals")?.let { arr ->
                    for (i in 0 until arr.length()) add(arr.getString(i))
                }
            }
            return Brand(
                bestKey,
                p.optString("display_name", bestKey),
                p.optString("os_name", ""),
                p.optString("special_notes", ""),
                targets
            )
        }
    }
}
