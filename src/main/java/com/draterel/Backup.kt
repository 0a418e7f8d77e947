/*
 * Keeps a one-time JSON snapshot of installed and disabled packages and an append-only text undo
 * record, both in the app's private files directory. Callers open a session with startSession, log
 * each disable or uninstall as the shell command that reverses it, and log a resolved marker after
 * re-enabling. restoreCommands replays the record in order, so a later resolved line cancels an
 * earlier command. stillOff checks the remaining commands against the live package manager.
 * exportText combines both into a shareable cache file that lists ADB commands for whatever is
 * still off.
 */
package com.draterel

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Everything restorable about what this app touches.
 *
 * Two files are kept in the app's private storage:
 *
 *  - a before-snapshot of the package list, taken once, and
 *  - an undo record, appended to whenever an action is performed.
 *
 * Only the undo record is read when restoring. The snapshot's location is
 * mentioned in the exported backup.
 */
class Backup(private val context: Context) {

    private val nl = System.lineSeparator()
    /**
     * Recomputed on each access, so the file properties below always resolve against the current
     * filesDir.
     */
    private val dir: File get() = context.filesDir

    val snapshotFile: File get() = File(dir, "snapshot_before.json")
    val recordFile: File get() = File(dir, "restore_record.txt")

    fun hasSnapshot(): Boolean = snapshotFile.exists()

    /** Capture the package list once, unless a snapshot already exists. */
    fun captureSnapshot(brand: Brand) {
        // The snapshot is written at most once, so later calls keep the first captured state
        // instead of overwriting it with one taken after changes.
        if (hasSnapshot()) return

        val pm = context.packageManager
        val installed = JSONArray()
        val disabled = JSONArray()

        // Every listed package goes into installed, and those whose enabled flag is false also go
        // into disabled, so disabled is always a subset of installed.
        for (app in pm.getInstalledApplications(0)) {
            installed.put(app.packageName)
            if (!app.enabled) disabled.put(app.packageName)
        }

        val device = JSONObject().apply {
            put("brand", Build.BRAND)
            put("manufacturer", Build.MANUFACTURER)
            put("model", Build.MODEL)
            put("device", Build.DEVICE)
            put("android", Build.VERSION.RELEASE)
            put("sdk", Build.VERSION.SDK_INT)
            put("build", Build.DISPLAY)
            put("security_patch", Build.VERSION.SECURITY_PATCH)
        }

        val snapshot = JSONObject().apply {
            put("taken", iso(Date()))
            put("device", device)
            put("brand_profile", brand.key)
            put("counts", JSONObject().apply {
                put("installed", installed.length())
                put("disabled", disabled.length())
            })
            put("packages", installed)
            put("disabled", disabled)
        }

        // An indent of 2 pretty-prints the JSON so the file stays readable by hand.
        snapshotFile.writeText(snapshot.toString(2))
    }

    /** Mark the start of an action session in the undo record. */
    fun startSession() {
        // Session headers start with '#' and never equal any template in restoreCommands, so
        // parsing ignores them.
        recordFile.appendText("# session ${iso(Date())}$nl")
    }

    /** Append the exact restore command for something just disabled, and flush it. */
    fun recordDisabled(pkg: String) {
        // The exact text matters: restoreCommands only accepts a line equal to this template with
        // the package as its last space-separated word.
        appendRecord("pm enable --user 0 $pkg")
    }

    /** Mark a package's restore command as resolved once it has been re-enabled. */
    fun resolveRecord(pkg: String) {
        // Lines are replayed in order, so this removes the package from the parsed map, and a
        // later recordDisabled line for the same package adds it back.
        appendRecord("# resolved $pkg")
    }

    // Flushed and synced to disk on every write.
    private fun appendRecord(line: String) {
        // Append mode keeps earlier lines, and syncing the descriptor before close pushes the line
        // to storage, so the record survives a crash or reboot right after the action.
        FileOutputStream(recordFile, /* append = */ true).use { out ->
            out.write((line + nl).toByteArray())
            out.fd.sync()
        }
    }

    /** Append the restore line for an uninstalled package. */
    fun recordUninstalled(pkg: String) {
        // Written with appendText rather than appendRecord, so no sync is requested; the text
        // matches the second template accepted by restoreCommands.
        recordFile.appendText("cmd package install-existing $pkg${nl}")
    }

    /** Parse the undo record into package -> restore command, honouring resolutions. */
    private fun restoreCommands(): Map<String, String> {
        if (!recordFile.exists()) return emptyMap()
        // linkedMapOf keeps first-insertion order, and putting an existing key again replaces its
        // command without moving it.
        val cmds = linkedMapOf<String, String>()
        for (raw in recordFile.readLines()) {
            val line = raw.trim()
            // The package is taken as the last space-separated word, and the whole line is then
            // compared with each template rebuilt from it; for example, 'pm enable --user 0
            // com.a.b' yields 'com.a.b' and equals the first template.
            val pkg = line.substringAfterLast(' ')
            when {
                line == "pm enable --user 0 $pkg" ||
                line == "cmd package install-existing $pkg" ->
                    if (Regex("""[A-Za-z0-9_]+(?:\.[A-Za-z0-9_]+)+""").matches(pkg)) {
                        cmds[pkg] = line
                    }
                // Removing an absent key does nothing, so a resolved line with no earlier command
                // has no effect.
                line == "# resolved $pkg" -> cmds.remove(pkg)
            }
        }
        return cmds
    }

    /** The recorded command that undoes one package, or null if none is on file. */
    fun restoreCommand(pkg: String): String? = restoreCommands()[pkg]

    /** Recorded packages that are still switched off on this device right now. */
    fun stillOff(): List<String> = stillOff(restoreCommands())

    /**
     * A package the package manager cannot find counts as still off, so uninstall entries stay
     * listed until they are resolved or the package is present again.
     */
    private fun stillOff(commands: Map<String, String>): List<String> {
        val pm = context.packageManager
        return commands.keys.filter { pkg ->
            try { !pm.getApplicationInfo(pkg, 0).enabled } catch (e: PackageManager.NameNotFoundException) { true }
        }
    }

    /** Write a readable backup to the cache dir and return the file to share. */
    fun exportText(): File {
        // The same file name is reused, so each export overwrites the previous one.
        val out = File(context.cacheDir, "draterel-backup.txt")
        val sb = StringBuilder()
        sb.append("Clean Your Mobile - backup").append(nl)
        sb.append("Exported: ").append(iso(Date())).append(nl)
        sb.append("Device  : ").append(Build.BRAND).append(" ").append(Build.MODEL)
            .append(" (").append(Build.DEVICE).append(")").append(nl)
        sb.append("Android : ").append(Build.VERSION.RELEASE)
            .append(" / API ").append(Build.VERSION.SDK_INT).append(nl)
        sb.append("Build   : ").append(Build.DISPLAY).append(nl).append(nl)

        // Read the record and check package states once, then reuse both below.
        val commands = restoreCommands()
        val stillOff = stillOff(commands)
        val offSet = stillOff.toSet()
        // These are packages whose command was never resolved in the record but which are enabled
        // again now, for example re-enabled outside this app.
        val resolved = commands.keys - offSet

        sb.append("Currently switched off by this app (").append(stillOff.size).append("):").append(nl)
        if (stillOff.isEmpty()) sb.append("  (none)").append(nl)
        for (pkg in stillOff) sb.append("  ").append(pkg).append(nl)
        sb.append(nl)

        if (resolved.isNotEmpty()) {
            sb.append("Switched off earlier, already restored (").append(resolved.size).append("):").append(nl)
            for (pkg in resolved) sb.append("  ").append(pkg).append(nl)
            sb.append(nl)
        }

        if (stillOff.isNotEmpty()) {
            sb.append("To undo from a computer over ADB:").append(nl)
            // getValue cannot fail here, because stillOff is a filtered subset of the keys in
            // commands.
            for (pkg in stillOff) sb.append("adb shell ").append(commands.getValue(pkg)).append(nl)
            sb.append(nl)
            sb.append("Or in this app: Restore apps.").append(nl)
        }

        if (snapshotFile.exists()) {
            sb.append(nl).append("A full before-snapshot is stored at:").append(nl)
            sb.append("  ").append(snapshotFile.absolutePath).append(nl)
        }

        out.writeText(sb.toString())
        return out
    }

    /**
     * Formats in the device's default time zone, with no zone marker in the output; Locale.US
     * keeps the digits and layout fixed.
     */
    private fun iso(d: Date) =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(d)
}
