/*
 * Loads two bundled JSON assets into one read-only snapshot: a table of package records keyed by
 * id, and a flat set of never-touch package ids. The private constructor means the only way to get
 * a Db is load. load reads both files, rejects any schema major other than 1, collapses duplicate
 * package entries to the most conservative one, and merges every non-_meta array of the essentials
 * file into one set. Guard reads packages and essentials to decide what may be disabled.
 */
package com.draterel

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * The vendored knowledge base. Two assets, loaded once, treated as
 * read-only data.
 *
 * On-device we GUARD with this data (refuse to disable an "Unsafe" app).
 */
class Db private constructor(
    val packages: Map<String, Pkg>,
    val essentials: Set<String>,
    val schemaVersion: String,
) {
    /**
     * One database claim about a package. Every field except id falls back to a default when the
     * JSON omits it.
     */
    data class Pkg(
        val id: String,
        val brand: String,
        val category: String,
        val safety: String,
        val name: String,
        val description: String,
        val ifRemoved: String,
    ) {
        /** Higher = more conservative. Unknown safety levels rank as a middle-of-the-road "Expert". */
        val rank: Int
            get() {
                // The match is exact and case-sensitive: "Unsafe" ranks 3 and "Recommended" ranks
                // 0, but "unsafe" or a missing label gives -1, which is mapped to 2, the same rank
                // as "Expert".
                val i = SAFETY_ORDER.indexOf(safety)
                return if (i < 0) 2 else i
            }
    }

    companion object {
        /** The schema major this build was written against. */
        private const val SUPPORTED_SCHEMA_MAJOR = 1

        // Weakest -> most conservative.
        val SAFETY_ORDER = listOf("Recommended", "Advanced", "Expert", "Unsafe")

        /**
         * Throws if an asset is missing, if either file is not valid JSON, if "packages" is
         * absent, if an entry lacks "id", or if either require check fails. The caller gets no
         * partial Db.
         */
        fun load(context: Context): Db {
            val mainJson = readAsset(context, "debloat_db.json")
            val root = JSONObject(mainJson)
            val essentialJson = readAsset(context, "essential_packages.json")
            val ess = JSONObject(essentialJson)

            // Schema gate: refuse to silently misread a file written against
            // another major version.
            val version = root.optJSONObject("_meta")?.optString("schema_version") ?: ""
            // For "1.4", substringBefore gives "1" and the check passes. For "2.0" it gives 2 and
            // fails. With no _meta or no version the string is "", so the major is null and the
            // check also fails.
            val major = version.substringBefore('.').toIntOrNull()
            require(major == SUPPORTED_SCHEMA_MAJOR) {
                "debloat_db.json declares schema_version $version; this build speaks 1.x. Refusing to guess."
            }

            // One package can appear several times with different claims.
            // Keep ONLY the most conservative -- the weaker label must never
            // turn a guard off.
            val map = HashMap<String, Pkg>()
            val arr = root.getJSONArray("packages")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val pkg = Pkg(
                    id = o.getString("id"),
                    brand = o.optString("brand", "universal"),
                    category = o.optString("category", "bloatware"),
                    safety = o.optString("safety", "Expert"),
                    name = o.optString("name"),
                    description = o.optString("description"),
                    ifRemoved = o.optString("if_removed"),
                )
                val existing = map[pkg.id]
                // Strict greater-than means a tie keeps the first entry seen. Recommended then
                // Unsafe stores Unsafe; Unsafe then Advanced leaves Unsafe in place.
                if (existing == null || pkg.rank > existing.rank) {
                    map[pkg.id] = pkg
                }
            }

            val essentials = HashSet<String>()
            // Every top-level key except "_meta" counts as a category. A key whose value is not an
            // array is skipped, and an id listed under several categories collapses to one set
            // entry.
            for (cat in ess.keys()) {
                if (cat == "_meta") continue
                val list = ess.optJSONArray(cat) ?: continue
                for (j in 0 until list.length()) essentials.add(list.getString(j))
            }

            // An empty never-touch list must refuse, not run.
            require(essentials.isNotEmpty()) { "The never-touch list parsed as empty. Refusing to continue." }

            // The full version string is kept, not just the major checked above.
            return Db(map, essentials, version)
        }

        /**
         * use closes the asset stream even if reading throws.
         */
        private fun readAsset(context: Context, name: String): String =
            context.assets.open(name).bufferedReader().use { it.readText() }
    }
}
