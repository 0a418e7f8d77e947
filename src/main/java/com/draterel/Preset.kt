/*
 * Turns preset JSON text into a checked list of package names, builds and serializes presets for
 * export, and sorts a preset's packages against the phone's current state. parse returns an
 * Outcome, either Ok with a Data or Refused with a readable reason. build stamps a new Data with a
 * time, toJson renders it, and writeForShare stores that text in the cache directory. resolve
 * takes a Data along with the installed and disabled sets and places each package into exactly one
 * list of a Resolved. No state is kept between calls apart from the compiled name pattern.
 */
package com.draterel

import android.content.Context
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * A preset is a plain file that names packages.
 *
 * Parsing is strict: one bad entry and the *whole file* is refused, never half applied.
 */
object Preset {

    const val SCHEMA = "cym-preset"
    const val SCHEMA_VERSION = "1.0.0"
    const val MAX_PACKAGES = 2000
    const val MAX_PKG_LEN = 255

    /**
     * The grammar of a package name, exposed as text and compiled into [packageRe].
     */
    const val PACKAGE_PATTERN_SOURCE = "[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)*"

    // A package name: letters, digits and underscores, in one or more dot-separated segments.
    private val packageRe = Regex(PACKAGE_PATTERN_SOURCE)

    data class Data(
        val name: String,
        val description: String,
        val brand: String,
        val mode: String,            // "disable" | "remove"
        val created: String,         // ISO-8601, UTC
        val packages: List<String>,
    )

    sealed class Outcome {
        data class Ok(val preset: Data) : Outcome()
        data class Refused(val why: String) : Outcome()
    }

    /** Parse untrusted text into a preset, or a refusal with the reason. */
    fun parse(text: String): Outcome {
        val root = try {
            JSONObject(text)
        } catch (e: JSONException) {
            return Outcome.Refused("That is not valid JSON: ${e.message ?: "unparseable"}")
        }

        // A missing or empty schema is accepted; only a different non-empty value refuses the
        // file.
        val schema = root.optString("schema", "")
        if (schema.isNotEmpty() && schema != SCHEMA) {
            return Outcome.Refused("Not a Clean Your Mobile preset - it declares schema \"$schema\".")
        }

        val arr = root.optJSONArray("packages")
            ?: return Outcome.Refused("No \"packages\" list in it.")
        // The cap applies to the raw array length, before blanks, comments and duplicates are
        // dropped, so 2001 mostly blank entries are still refused.
        if (arr.length() > MAX_PACKAGES) {
            return Outcome.Refused("It lists ${arr.length()} packages. Refusing anything over $MAX_PACKAGES.")
        }

        val packages = ArrayList<String>()
        val seen = HashSet<String>()
        // Messages number entries from one, so index 0 is reported as entry 1.
        for (i in 0 until arr.length()) {
            val raw = arr.opt(i)
            if (raw !is String) {
                return Outcome.Refused("Entry ${i + 1} is not a package name. " +
                    "Refusing the whole file rather than applying part of it.")
            }
            val pkg = raw.trim()
            // Blank entries and those starting with # after trimming are skipped rather than
            // refused.
            if (pkg.isEmpty() || pkg.startsWith("#")) continue
            // Length is checked before the pattern, so an overlong entry is reported by its number
            // and its text is not echoed.
            if (pkg.length > MAX_PKG_LEN) {
                return Outcome.Refused("Entry ${i + 1} is longer than $MAX_PKG_LEN characters.")
            }
            if (!packageRe.matches(pkg)) {
                // Only the first 60 characters of the bad name appear in the message.
                return Outcome.Refused(
                    "\"${pkg.take(60)}\" is not a valid Android package name. " +
                    "Refusing the whole file rather than applying part of it.")
            }
            // Duplicates are dropped and first-occurrence order is kept: ["a.b", "c.d", "a.b"]
            // yields ["a.b", "c.d"].
            if (seen.add(pkg)) packages.add(pkg)
        }

        // A file whose entries were all blanks, comments or repeats of one name ends here only in
        // the first two cases; all-blank or all-comment input is refused.
        if (packages.isEmpty()) return Outcome.Refused("There are no packages in it.")

        // Any other mode, including a missing one, becomes disable, the same default as build.
        val mode = root.optString("mode", "disable").takeIf { it == "disable" || it == "remove" }
            ?: "disable"

        return Outcome.Ok(Data(
            name = root.optString("name", "imported"),
            description = root.optString("description", ""),
            brand = root.optString("brand", ""),
            mode = mode,
            created = root.optString("created", ""),
            packages = packages,
        ))
    }

    /** Build an export, stamped with the current time. */
    fun build(name: String, packages: List<String>, description: String,
              brand: String, mode: String = "disable"): Data {
        // Only the name is slugged; packages are stored as given, without the checks that parse
        // applies.
        return Data(
            name = slug(name),
            description = description,
            brand = brand,
            mode = mode,
            created = iso(Date()),
            packages = packages,
        )
    }

    @Throws(JSONException::class)
    fun toJson(d: Data): String {
        val root = JSONObject()
        root.put("schema", SCHEMA)
        root.put("schema_version", SCHEMA_VERSION)
        root.put("name", d.name)
        root.put("description", d.description)
        root.put("brand", d.brand)
        root.put("mode", d.mode)
        root.put("created", d.created)
        root.put("packages", JSONArray().apply { d.packages.forEach { put(it) } })
        // Two-space indentation; parse later reads schema but never schema_version.
        return root.toString(2)
    }

    /** Write a preset to the cache directory and return the file. */
    @Throws(IOException::class, JSONException::class)
    fun writeForShare(context: Context, d: Data): File {
        // Writing again with the same name replaces the earlier file in the cache directory.
        val f = File(context.cacheDir, "draterel-preset-${d.name}.json")
        f.writeText(toJson(d))
        return f
    }

    /**
     * Each preset package lands in exactly one of these lists, chosen by the check order in
     * resolve.
     */
    data class Resolved(
        val ready: List<Db.Pkg>,          // in the database, installed, allowed: will be acted on
        val readyUnknown: List<String>,   // installed, but not in the database
        val refused: List<Pair<String, String>>,   // blocked, with the reason
        val notInstalled: List<String>,
        val alreadyOff: List<String>,
    )

    /**
     * Work out what a preset would actually do on this phone, given the installed and
     * disabled packages and the guard's block rules.
     */
    fun resolve(preset: Data, db: Db, live: Guard.LiveState, installed: Set<String>,
                disabled: Set<String>): Resolved {
        val ready = ArrayList<Db.Pkg>()
        val readyUnknown = ArrayList<String>()
        val refused = ArrayList<Pair<String, String>>()
        val notInstalled = ArrayList<String>()
        val alreadyOff = ArrayList<String>()

        /**
         * Check order decides the bucket: a blocked package is refused even if it is disabled or
         * missing, and a package that is both disabled and absent from installed counts as
         * alreadyOff, never notInstalled.
         */
        for (id in preset.packages) {
            val reason = Guard.blockReason(id, db, live)
            if (reason != null) { refused.add(id to reason); continue }
            if (id in disabled) { alreadyOff.add(id); continue }
            if (id !in installed) { notInstalled.add(id); continue }
            val entry = db.packages[id]
            if (entry == null) readyUnknown.add(id) else ready.add(entry)
        }
        /**
         * Only ready is sorted, by rank and then id; the other lists keep preset order.
         */
        ready.sortWith(compareBy({ it.rank }, { it.id }))
        return Resolved(ready, readyUnknown, refused, notInstalled, alreadyOff)
    }

    /**
     * "My Phone!" becomes "my-phone"; text with no letters or digits, such as "!!!", becomes
     * "preset".
     */
    fun slug(text: String): String =
        text.lowercase(Locale.US).replace(Regex("[^a-z0-9]+"), "-").trim('-').ifEmpty { "preset" }

    /**
     * Formats to whole seconds with a literal Z, which is correct because the zone is set to UTC.
     */
    private fun iso(d: Date): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(d)
}
