/*
 * Exercises the restore, backup export and preset actions through MainActivity's menu, with fake
 * packages from Device and a fake Shizuku from ShizukuServer. Shared files are read back through
 * the chooser's stream uri, and imports answer the document picker's request with a temporary
 * file. The last test calls Preset.parse directly, checking each refusal message and how good
 * files are cleaned.
 */
package com.draterel

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.draterel.stubs.Device
import com.draterel.stubs.ShizukuServer
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Restore, backup export and presets, through MainActivity's toolbar actions. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class PresetAndRestoreTest {
    private val pm get() = RuntimeEnvironment.getApplication().packageManager

    /** FileProvider keeps its roots in a static cache, which outlives each test's own data dir. */
    @Before
    fun forgetFileProviderRoots() = FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }

    /**
     * Returns null once a package is uninstalled.
     */
    private fun installed(id: String) = pm.getInstalledApplications(0).firstOrNull { it.packageName == id }

    /** The text of the file that the last chooser shares. */
    private fun MainActivity.shared(): String {
        // The chooser wraps the send intent in EXTRA_INTENT, and the file's uri is carried in
        // EXTRA_STREAM.
        val send = shadowOf(this).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        return contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
    }

    /** Picks a file in the document picker that Import preset opens. */
    private fun MainActivity.importPreset(text: String) {
        action("Import preset")
        val file = File.createTempFile("preset", ".json").apply { writeText(text) }
        // Answers the OpenDocument request with the temp file's uri, as a picker would.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        idle()
    }

    @Test
    fun restoreAppsBringsBackWhatIsStillOff() {
        Device.install("android", system = false)
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.facebook.services")
        ShizukuServer.start(granted = true)
        val a = startMain()
        a.action("Restore apps")
        // The backup is still empty, so the dialog shows only the message.
        assertEquals("Nothing that this app switched off is still off.", dialogText())
        // The changes are made and recorded directly, bypassing run, so the restore has something
        // to bring back.
        ShizukuOps.disable("com.samsung.android.game.gamehome")
        a.backup.recordDisabled("com.samsung.android.game.gamehome")
        ShizukuOps.uninstall("com.facebook.services")
        a.backup.recordUninstalled("com.facebook.services")
        a.action("Restore apps")
        // Both items start checked, so confirming restores both.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Restored 2 of 2 app(s).", results())
        assertTrue(installed("com.samsung.android.game.gamehome")!!.enabled)
        assertTrue(installed("com.facebook.services") != null)
        assertEquals(emptyList<String>(), a.backup.stillOff())
    }

    @Test
    fun exportBackupSharesTheRecord() {
        Device.install("com.samsung.android.game.gamehome", enabled = false)
        val a = startMain()
        a.backup.recordDisabled("com.samsung.android.game.gamehome")
        a.action("Export backup")
        // The exported record has to contain the adb command that re-enables the package.
        assertTrue(a.shared().contains("adb shell pm enable --user 0 com.samsung.android.game.gamehome"))
    }

    @Test
    fun importPresetRefusesABadFileAndRunsAGoodOne() {
        Device.install("android", system = false)
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.samsung.android.kgclient")
        Device.install("com.sec.android.app.sbrowser", enabled = false)
        Device.install("com.example.extra")
        ShizukuServer.start(granted = true)
        val a = startMain()
        // A wrong schema is refused before anything resolves.
        a.importPreset("""{"schema": "other", "packages": ["a.b"]}""")
        assertEquals("Not a Clean Your Mobile preset - it declares schema \"other\".", dialogText())
        // The five ids land in the five sections, one each, in the order the dialog prints them.
        a.importPreset("""{"name": "mine", "mode": "disable", "packages": ["com.samsung.android.game.gamehome",
            "com.example.extra", "com.samsung.android.kgclient", "com.example.absent", "com.sec.android.app.sbrowser"]}""")
        assertEquals("""Disable (1)
              |  Game Launcher (com.samsung.android.game.gamehome)
              |
              |Disable, not in the database (1)
              |  com.example.extra
              |
              |Refused (1)
              |  com.samsung.android.kgclient: rated Unsafe in the database
              |
              |Not installed (1)
              |  com.example.absent
              |
              |Already off (1)
              |  com.sec.android.app.sbrowser""".trimMargin(), dialogText())
        // Only the two ready ids run, whether or not they are in the database.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Disabled 2 of 2 app(s).", results())
        assertFalse(installed("com.samsung.android.game.gamehome")!!.enabled)
        assertFalse(installed("com.example.extra")!!.enabled)
    }

    @Test
    fun exportPresetSharesTheSelection() {
        Device.install("com.samsung.android.game.gamehome")
        val a = startMain()
        a.selectAll()
        a.action("Export preset")
        val preset = (Preset.parse(a.shared()) as Preset.Outcome.Ok).preset
        assertEquals(listOf("com.samsung.android.game.gamehome"), preset.packages)
        // The name passed in is built from the brand's display name, and the test expects it back
        // in this form after building and parsing.
        assertEquals("samsung-selection", preset.name)
        assertEquals("samsung", preset.brand)
    }

    @Test
    fun presetParseRefusesWholeFilesAndSkipsBlanksAndRepeats() {
        // Each file is paired with the start of the refusal message it must produce.
        val refusals = listOf(
            "not json" to "That is not valid JSON",
            """{"schema": "x", "packages": ["a.b"]}""" to "Not a Clean Your Mobile preset",
            """{"packages": 3}""" to "No \"packages\" list in it.",
            """{"packages": [${(0..Preset.MAX_PACKAGES).joinToString { "\"\"" }}]}""" to "It lists 2001 packages.",
            """{"packages": ["a.b", 7]}""" to "Entry 2 is not a package name.",
            """{"packages": ["${"a".repeat(256)}"]}""" to "Entry 1 is longer than 255 characters.",
            """{"packages": ["a..b"]}""" to "\"a..b\" is not a valid Android package name.",
            """{"packages": [" ", "# note"]}""" to "There are no packages in it.",
        )
        for ((text, why) in refusals) {
            val outcome = Preset.parse(text)
            assertTrue("$text -> $outcome", outcome is Preset.Outcome.Refused && outcome.why.startsWith(why))
        }
        // Whitespace is trimmed and blanks, lines starting with # and repeats are dropped. An
        // unknown mode falls back to disable.
        val ok = Preset.parse("""{"packages": [" a.b ", "", "# skip", "c_d", "a.b"], "mode": "wipe"}""") as Preset.Outcome.Ok
        assertEquals(listOf("a.b", "c_d"), ok.preset.packages)
        assertEquals("disable", ok.preset.mode)
        // A missing mode defaults to disable.
        assertEquals("disable", (Preset.parse("""{"packages": ["a.b"]}""") as Preset.Outcome.Ok).preset.mode)
    }
}
