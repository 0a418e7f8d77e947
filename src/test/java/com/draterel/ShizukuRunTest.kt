/*
 * Drives MainActivity against ShizukuServer and Robolectric's package manager, so each disable,
 * uninstall and restore changes package state that the asserts then read back. Most tests install
 * packages with Device and start the server before the activity, so its first status reflects that
 * server. runAll works the screen as a person would: filter, select, review, press a button, then
 * wait for the background change and read its results dialog. The last three tests call ShizukuOps
 * and Backup directly, without the screen.
 */
package com.draterel

import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.draterel.stubs.Device
import com.draterel.stubs.ShizukuServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Connecting to Shizuku and running a selection, through MainActivity and the Shizuku stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class ShizukuRunTest {
    private val pm get() = RuntimeEnvironment.getApplication().packageManager

    private fun status(a: MainActivity) = a.text(R.id.shizukuStatus)

    /**
     * Reads ApplicationInfo.enabled, which the server's pm disable-user and pm enable change
     * through setApplicationEnabledSetting.
     */
    private fun enabled(id: String) = pm.getApplicationInfo(id, 0).enabled

    /**
     * Holds the review dialog's text from the last runAll, so asserts on the results can print it
     * as their failure message.
     */
    private var review = ""

    /** Selects every listed row, opens the review and presses one of its buttons. */
    private fun MainActivity.runAll(button: Int): String {
        // The ALL filter puts every listed package on screen, so that selectAll reaches them all.
        filter(Filter.ALL)
        selectAll()
        findViewById<TextView>(R.id.runButton).performClick()
        // The review must be read before press, since the results dialog then becomes the latest
        // one.
        review = dialogText()
        press(button)
        return results()
    }

    @Test
    fun connectAsksForPermissionAndShowsTheAnswer() {
        // The user will allow, but the permission is not yet granted, so the screen first asks for
        // it.
        ShizukuServer.start(allow = true)
        val a = startMain()
        assertEquals("Shizuku is running. Allow this app to use it.", status(a))
        // The click leads to requestPermission on the server, which grants because allow is true,
        // and the status turns to connected.
        a.findViewById<TextView>(R.id.shizukuAction).performClick()
        idle()
        assertEquals("Connected to Shizuku.", status(a))
        assertEquals(ShizukuOps.State.READY, ShizukuOps.state())
    }

    @Test
    fun connectDeniedStaysUnconnected() {
        // Stopping right away kills the binder, so the activity starts out seeing Shizuku
        // installed but not running.
        ShizukuServer.start(allow = false).stop()
        val a = startMain()
        assertEquals("Shizuku is installed but not running. Start it in the Shizuku app.", status(a))
        // idle lets the open screen pick up a new server that the user will refuse. After the
        // refused request, the status stays at asking.
        ShizukuServer.start(allow = false)
        idle()
        a.findViewById<TextView>(R.id.shizukuAction).performClick()
        idle()
        assertEquals("Shizuku is running. Allow this app to use it.", status(a))
    }

    @Test
    fun disableRunsTheAllowedAndNamesTheBlocked() {
        // The health check's list command looks for the android package. It is installed here,
        // unlike in failedHealthCheckRefusesTheRun.
        Device.install("android", system = false)
        Device.install("com.samsung.android.game.gamehome")
        Device.install("com.samsung.android.kgclient")
        ShizukuServer.start(granted = true)
        val a = startMain()
        val text = a.runAll(AlertDialog.BUTTON_POSITIVE)
        // kgclient is rated Unsafe, so it is left enabled and named with its reason, while
        // gamehome is disabled: 1 of 2.
        assertEquals("Disabled 1 of 2 app(s).\nKnox Guard: rated Unsafe in the database", text)
        // The review groups rows under a category heading, with a blank line between groups.
        assertTrue(review, review.startsWith("Bloatware\nGame Launcher (com.samsung.android.game.gamehome)\nSamsung's game hub."))
        assertTrue(review, review.contains("\n\nOem feature\nKnox Guard (com.samsung.android.kgclient)\n"))
        assertFalse(enabled("com.samsung.android.game.gamehome"))
        assertTrue(enabled("com.samsung.android.kgclient"))
        assertEquals("1 disabled", a.findViewById<TextView>(R.id.deviceDisabled).text.toString())
        // A disable is restored by pm enable, recorded for this package in the backup.
        assertEquals("pm enable --user 0 com.samsung.android.game.gamehome",
            a.backup.restoreCommand("com.samsung.android.game.gamehome"))
        assertTrue(a.backup.hasSnapshot())
        // The health check sends no key, so the run leaves the user in the app.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)
    }

    @Test
    fun uninstallRemovesThePackageAndRecordsItsRestore() {
        Device.install("android", system = false)
        Device.install("com.samsung.android.game.gamehome")
        ShizukuServer.start(granted = true)
        val a = startMain()
        // The review's neutral button runs uninstall, which the server carries out as pm uninstall
        // -k.
        assertEquals("Uninstalled 1 of 1 app(s).", a.runAll(AlertDialog.BUTTON_NEUTRAL))
        assertTrue(pm.getInstalledApplications(0).none { it.packageName == "com.samsung.android.game.gamehome" })
        // An uninstalled package comes back with install-existing, and it counts as still off
        // while it stays missing.
        assertEquals("cmd package install-existing com.samsung.android.game.gamehome",
            a.backup.restoreCommand("com.samsung.android.game.gamehome"))
        assertEquals(listOf("com.samsung.android.game.gamehome"), a.backup.stillOff())
    }

    @Test
    fun failedHealthCheckRefusesTheRun() {
        Device.install("com.samsung.android.game.gamehome")
        ShizukuServer.start(granted = true)
        val a = startMain()
        // Without the "android" package the list command exits 0 but lacks the expected line.
        assertEquals("Disabled 0 of 1 app(s).\nShizuku did not pass its health check, so nothing was changed.",
            a.runAll(AlertDialog.BUTTON_POSITIVE))
        // Nothing changed, and no backup record was written.
        assertTrue(enabled("com.samsung.android.game.gamehome"))
        assertFalse(a.backup.recordFile.exists())
    }

    @Test
    fun replyChecksTrustTheOutputNotJustTheExitCode() {
        Device.install("com.samsung.android.game.gamehome")
        ShizukuServer.start(granted = true)
        // isDisabled reads the list of disabled packages, which does not name an enabled one.
        assertFalse(ShizukuOps.isDisabled("com.samsung.android.game.gamehome"))
        // An unknown id gives exit code 255 and an Unknown package error. ok rejects it, and
        // explainFailure words it for the user.
        val unknown = ShizukuOps.disable("com.example.none")
        assertFalse(unknown.ok)
        assertEquals("the phone does not know this package name", ShizukuOps.explainFailure(unknown.output))
        // Uninstalling a missing package exits 1 with a Failure line.
        assertFalse(ShizukuOps.uninstall("com.example.none").ok)
        // The server keeps an uninstalled package's info, so it survives uninstall and
        // install-existing. It then disables, which isDisabled confirms, and enables again.
        assertTrue(ShizukuOps.uninstall("com.samsung.android.game.gamehome").ok)
        assertTrue(ShizukuOps.installExisting("com.samsung.android.game.gamehome").ok)
        assertTrue(ShizukuOps.disable("com.samsung.android.game.gamehome").ok)
        assertTrue(ShizukuOps.isDisabled("com.samsung.android.game.gamehome"))
        assertTrue(ShizukuOps.enable("com.samsung.android.game.gamehome").ok)
    }

    @Test
    fun explainFailureTakesTheFirstMatchingCase() {
        // Both SecurityException lines mention change component state, and the first gets the root
        // message, so the no-root-permission case is checked before the shell case. A blank reply
        // gets its own text. Otherwise the first non-blank line is kept as is, leading spaces
        // included, and cut to 120 characters.
        val cases = mapOf(
            "java.lang.SecurityException: no root permission; change component state" to
                "blocked by the vendor ROM (would need root, which this app will not use)",
            "SecurityException: Shell cannot change component state for x" to
                "the ROM will not let a shell change this package - vendor-protected, and no tool gets past it without root",
            "Failure [DELETE_FAILED_INTERNAL_ERROR]" to "the ROM refused the uninstall - try disable instead",
            "Failure [DELETE_FAILED_DEVICE_POLICY_MANAGER]" to "a device policy or work profile owns this package",
            "Failure [not installed for 0]" to "not installed for this user - nothing to do",
            " \n" to "no reply from the package service",
            "\n  first line\nsecond" to "  first line",
            "x".repeat(200) to "x".repeat(120),
        )
        // Mapping every case at once makes a failure show all the mismatches together.
        assertEquals(cases, cases.mapValues { ShizukuOps.explainFailure(it.key) })
    }

    @Test
    fun backupRecordReplaysTemplatesAndResolutions() {
        // com.a.off starts disabled and com.b.back enabled, while com.c.gone is never installed.
        Device.install("com.a.off", enabled = false)
        Device.install("com.b.back")
        val backup = Backup(RuntimeEnvironment.getApplication())
        backup.startSession()
        backup.recordDisabled("com.a.off")
        backup.recordDisabled("com.b.back")
        backup.recordUninstalled("com.c.gone")
        backup.recordDisabled("com.d.fixed")
        // A resolved entry gives no restore command afterwards.
        backup.resolveRecord("com.d.fixed")
        // Hand-written lines that the record does not accept get no restore command: a malformed
        // id after the enable template, and a command that matches no template.
        backup.recordFile.appendText("pm enable --user 0 bad..name\nrm -rf /data com.e.junk\n")
        assertEquals("cmd package install-existing com.c.gone", backup.restoreCommand("com.c.gone"))
        assertNull(backup.restoreCommand("com.d.fixed"))
        assertNull(backup.restoreCommand("bad..name"))
        assertNull(backup.restoreCommand("com.e.junk"))
        // com.b.back is enabled again; com.c.gone is not found, so it still counts as off.
        assertEquals(listOf("com.a.off", "com.c.gone"), backup.stillOff())
        val text = backup.exportText().readText()
        // The export prefixes each command with adb shell and lists entries that are already back
        // on under their own count.
        assertTrue(text.contains("adb shell pm enable --user 0 com.a.off"))
        assertTrue(text.contains("already restored (1):" + System.lineSeparator() + "  com.b.back"))
    }
}
