/*
 * Restores each requested package that the backup still lists as off, and counts successes and
 * failures. It then posts the results to main, which clears the changing-packages flag, rescans
 * and shows a summary dialog.
 */
package com.draterel

import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Re-enables or reinstalls the given packages that are still off, then reports
 * the results on the main thread.
 */
internal class RestoreRunner(
    private val mainActivity: MainActivity,
    private val packages: List<String>,
) : () -> Unit {
    override fun invoke() {
        var restored = 0
        val failures = mutableListOf<String>()
        try {
            // Packages that are no longer off are skipped, so restored plus failures can be less
            // than packages.size.
            val offNow = mainActivity.backup.stillOff().toSet()
            packages.filter { it in offNow }.forEach { id ->
                val backupLine = mainActivity.backup.restoreCommand(id) ?: return@forEach
                // An enable command means the package was disabled, so it is re-enabled; any other
                // command reinstalls it.
                val result = if (backupLine.startsWith("pm enable ")) {
                    ShizukuOps.enable(id)
                } else {
                    ShizukuOps.installExisting(id)
                }
                if (result.ok) {
                    restored++
                    mainActivity.backup.resolveRecord(id)
                } else {
                    failures += "$id: ${ShizukuOps.explainFailure(result.output)}"
                }
            }
        } catch (e: Exception) {
            // An exception ends the remaining restores; its message is added to the failures.
            failures += e.message ?: "Restore stopped unexpectedly."
        }
        mainActivity.main.post {
            // The flag is cleared before the destroyed check, so it resets whatever state the
            // activity is in.
            MainActivity.changingPackages.set(false)
            if (!mainActivity.isDestroyed && !mainActivity.isFinishing) {
                mainActivity.refresh()
                mainActivity.scan()
                MaterialAlertDialogBuilder(mainActivity)
                    .setTitle("Restore results")
                    .setMessage((listOf("Restored $restored of ${packages.size} app(s).") + failures).joinToString("\n"))
                    .setPositiveButton("OK", null)
                    .show()
            }
        }
    }
}
