/*
 * Checks the three rules that the main screen rests on. Db.load and Brand.detect get small asset
 * sets built per test, and Guard.blockReason gets the app's own database. withAssets packs only
 * the named JSON files into a temporary zip, so each load sees nothing else. ShadowBuild's brand,
 * once set, stays set for the rest of that test.
 */
package com.draterel

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBuild

/** The rules that the main screen rests on: Db.load, Brand.detect and Guard.blockReason. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** A context whose assets are just the given files. */
    private fun withAssets(vararg files: Pair<String, String>): Context {
        // The entries go under an assets/ prefix because an added package path serves its assets
        // from that folder of the zip.
        val zip = File.createTempFile("assets", ".apk")
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, text) in files) {
                z.putNextEntry(ZipEntry("assets/$name"))
                z.write(text.toByteArray())
            }
        }
        // addAssetPath is not public API, so both the constructor and the call go through
        // reflection. The wrapper then returns this manager in place of the app's, so only the
        // zip's files are visible.
        val am = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(am, zip.path)
        return object : ContextWrapper(app) {
            override fun getAssets() = am
        }
    }

    /**
     * Fifty ids a.p1 to a.p50 sit under core, while _meta holds an object and odd holds a number.
     * The load is expected to count exactly the 50 ids, so neither of the other keys adds an
     * entry.
     */
    private val essentials = """{"_meta": {}, "core": [${(1..50).joinToString { "\"a.p$it\"" }}], "odd": 3}"""

    private fun db(version: String, packages: String) =
        """{"_meta": {"schema_version": "$version"}, "packages": [$packages]}"""

    @Test
    fun dbLoadGatesSchemaKeepsMostConservativeAndRefusesEmptyNeverTouch() {
        // x.a and x.b are each listed twice. Unsafe wins over Recommended when it comes second and
        // over Advanced when it comes first, since the kept x.b still carries the name "first".
        // x.c gives only an id, so every other field takes its default.
        val entries = """{"id": "x.a", "safety": "Recommended"}, {"id": "x.a", "safety": "Unsafe"},
            {"id": "x.b", "safety": "Unsafe", "name": "first"}, {"id": "x.b", "safety": "Advanced"},
            {"id": "x.c"}"""
        val db = Db.load(withAssets("debloat_db.json" to db("1.4", entries), "essential_packages.json" to essentials))
        assertEquals("1.4", db.schemaVersion)
        assertEquals("Unsafe", db.packages.getValue("x.a").safety)
        assertEquals("first", db.packages.getValue("x.b").name)
        assertEquals(Db.Pkg("x.c", "universal", "bloatware", "Expert", "", "", ""), db.packages["x.c"])
        assertEquals(50, db.essentials.size)

        // Schema 2.0 and a file with no _meta both fail, while 1.4 above and 1.0 below load.
        for (bad in listOf(db("2.0", entries), """{"packages": []}""")) {
            assertThrows(IllegalArgumentException::class.java) {
                Db.load(withAssets("debloat_db.json" to bad, "essential_packages.json" to essentials))
            }
        }
        val empty = assertThrows(IllegalArgumentException::class.java) {
            // Here _meta holds the only list in the file, so no never-touch ids are found and the
            // load stops with this exact message.
            Db.load(withAssets("debloat_db.json" to db("1.0", entries), "essential_packages.json" to """{"_meta": ["a.b"]}"""))
        }
        assertEquals("The never-touch list parsed as empty. Refusing to continue.", empty.message)
    }

    @Test
    fun brandDetectScoresPrefixesPlusNameBonusAndFallsBack() {
        val samsung = (1..20).map { "com.samsung.app$it" }
        // With the default build brand, the twenty com.samsung ids outweigh the one MIUI id.
        assertEquals("samsung", Brand.detect(app, samsung + "com.miui.home").key)
        ShadowBuild.setBrand("Redmi")
        // 1 prefix hit plus the 25-point alias bonus beats 20 hits.
        val xiaomi = Brand.detect(app, samsung + "com.miui.home")
        assertEquals("xiaomi", xiaomi.key)
        assertEquals("MIUI", xiaomi.osName)
        assertEquals(listOf("com.miui.analytics", "com.miui.msa.global"), xiaomi.commonTargets)
        ShadowBuild.setBrand("Nobody")
        // A brand with no profile and no prefix hits returns the shared UNKNOWN object. So does a
        // profile file that is not JSON, even with twenty Samsung ids present.
        assertSame(Brand.UNKNOWN, Brand.detect(app, listOf("org.example.app")))
        assertSame(Brand.UNKNOWN, Brand.detect(withAssets("brand_profiles.json" to "not json"), samsung))
    }

    @Test
    fun guardReportsTheFirstReasonInOrder() {
        // This load reads the app's real assets, not a withAssets zip.
        val db = Db.load(app)
        // The first value is the home launcher and the second the keyboard, as the checks below
        // show.
        val live = Guard.LiveState("com.example.start", "com.example.typing")
        // com.android.systemui is never-touch and also matches a protected name.
        assertEquals("on the never-touch list", Guard.blockReason("com.android.systemui", db, live))
        // kgclient passes the never-touch check and is stopped by its Unsafe rating.
        assertEquals("rated Unsafe in the database", Guard.blockReason("com.samsung.android.kgclient", db, live))
        assertEquals("name matches a protected category", Guard.blockReason("com.example.keyboardpro", db, live))
        // allowProtectedNames lifts the name check, and with nothing else against this id it is
        // allowed.
        assertNull(Guard.blockReason("com.example.keyboardpro", db, live, allowProtectedNames = true))
        assertEquals("this is your current home launcher", Guard.blockReason("com.example.start", db, live))
        assertEquals("this is your current keyboard", Guard.blockReason("com.example.typing", db, live))
        // With no known launcher or keyboard, a package that none of the rules catch gives null.
        assertNull(Guard.blockReason("com.samsung.android.game.gamehome", db, Guard.LiveState(null, null)))
    }
}
