/*
 * Runs Android package-manager shell commands through Shizuku and decides success from what each
 * command prints as well as from its exit code. Callers check state() first and call
 * requestPermission() when it returns NEEDS_PERMISSION. Every other method goes through the
 * private exec helper, which returns any failure as a Reply instead of throwing. The only shared
 * state is the managerInstalled flag, which must be set from outside so state() can tell a missing
 * manager from a stopped one. The probes and explainFailure let callers confirm a result after an
 * action and describe a failure to the user.
 */
package com.draterel

import android.content.pm.PackageManager
import rikka.shizuku.Shizuku

/**
 * Runs package-manager commands through Shizuku's shell process.
 */
object ShizukuOps {

    /** Request code for the Shizuku permission prompt. */
    const val PERMISSION_REQUEST_CODE = 4211

    /** Whether the Shizuku manager app is known to be installed. */
    private var managerInstalled = false
    /**
     * This flag matters only when the binder does not answer; once Shizuku is running it has no
     * effect.
     */
    fun setManagerInstalled(value: Boolean) { managerInstalled = value }

    enum class State { NOT_INSTALLED, NOT_RUNNING, NEEDS_PERMISSION, READY }

    /**
     * The checks run in order (binder alive, then service version, then permission), so READY
     * means all three passed.
     */
    fun state(): State {
        if (!Shizuku.pingBinder()) {
            return if (managerInstalled) State.NOT_RUNNING else State.NOT_INSTALLED
        }
        if (Shizuku.isPreV11()) return State.NOT_RUNNING   // pre-v11 service, refuse
        return if (Shizuku.checkSelfPermission() ==
            PackageManager.PERMISSION_GRANTED) State.READY else State.NEEDS_PERMISSION
    }

    fun requestPermission() = Shizuku.requestPermission(PERMISSION_REQUEST_CODE)

    data class Reply(val ok: Boolean, val output: String)

    // Shizuku.newProcess is not public, so it is reached by reflection.
    private fun exec(vararg cmd: String): Reply = try {
        // Looks up the overload taking two String arrays and a String; the call below passes null
        // for the last two.
        val newProcess = Shizuku::class.java.getDeclaredMethod(
            "newProcess", Array<String>::class.java,
            Array<String>::class.java, String::class.java,
        )
        newProcess.isAccessible = true
        val p = newProcess.invoke(null, arrayOf(*cmd), null, null) as Process
        val out = p.inputStream.bufferedReader().use { it.readText() }
        val err = p.errorStream.bufferedReader().use { it.readText() }
        // Both streams are read to the end before waitFor is called. stdout and stderr are joined
        // and trimmed, so when stderr is empty the output is just the trimmed stdout, which lets
        // exact comparisons like "Success" work.
        Reply(p.waitFor() == 0, (out + System.lineSeparator() + err).trim())
    } catch (t: Throwable) {
        // Any failure, reflection or I/O, becomes a failed reply instead of a crash.
        Reply(false, "could not run command: ${t.message}")
    }

    // --- primitives ---------------------------------------------------------

    fun disable(pkg: String): Reply {
        // The --user 0 flag disables the package for the primary user only; the package stays
        // installed on the device.
        val r = exec("pm", "disable-user", "--user", "0", pkg)
        // A zero exit code alone is not trusted; the new state must be reported.
        return r.copy(ok = r.ok && r.output.endsWith("new state: disabled-user"))
    }

    fun uninstall(pkg: String): Reply {
        val r = exec("pm", "uninstall", "-k", "--user", "0", pkg)
        // This is an exact match, so any extra text, including stderr output, marks the uninstall
        // as failed.
        return r.copy(ok = r.ok && r.output == "Success")
    }

    fun enable(pkg: String): Reply {
        val r = exec("pm", "enable", "--user", "0", pkg)
        return r.copy(ok = r.ok && r.output.endsWith("new state: enabled"))
    }

    fun installExisting(pkg: String): Reply {
        val r = exec("cmd", "package", "install-existing", "--user", "0", pkg)
        // Either reply wording counts as success, because the command may answer in more than one
        // form.
        return r.copy(ok = r.ok && (r.output.contains("installed for user") || r.output == "Success"))
    }

    // --- verification -------------------------------------------------------

    /** Truth-probes: re-read the package service instead of trusting the reply. */
    fun isDisabled(pkg: String): Boolean {
        val r = exec("pm", "list", "packages", "-d", "--user", "0", pkg)
        // Lines other than the requested package may appear in the output, so only an exact
        // "package:<pkg>" line counts as disabled.
        return r.ok && r.output.lineSequence().any { it.trim() == "package:$pkg" }
    }

    /**
     * Probes the shell by running real, trivial commands rather than relying
     * on the binder ping alone.
     */
    fun healthCheck(): Boolean {
        val a = exec("true")
        val b = exec("echo", "cym_alive")
        val c = exec("cmd", "package", "list", "packages", "android")
        return a.ok && b.ok && b.output == "cym_alive" &&
            c.ok && c.output.lineSequence().any { it.trim() == "package:android" }
    }

    /**
     * Turns a raw package-manager reply into a short user-facing explanation.
     */
    fun explainFailure(reply: String): String = when {
        // Cases are tried top to bottom and the first match wins, so this check comes before the
        // broader ones below.
        reply.contains("SecurityException") && reply.contains("no root permission") ->
            "blocked by the vendor ROM (would need root, which this app will not use)"
        reply.contains("change component state") ->
            "the ROM will not let a shell change this package - vendor-protected, and no tool gets past it without root"
        reply.contains("DELETE_FAILED_INTERNAL_ERROR") ->
            "the ROM refused the uninstall - try disable instead"
        reply.contains("DELETE_FAILED_DEVICE_POLICY_MANAGER") ->
            "a device policy or work profile owns this package"
        reply.contains("not installed for") ->
            "not installed for this user - nothing to do"
        reply.contains("Unknown package") ->
            "the phone does not know this package name"
        // A blank reply is caught here, so the fallback below always finds a non-blank line, which
        // it cuts to 120 characters.
        reply.isBlank() -> "no reply from the package service"
        else -> reply.lineSequence().firstOrNull { it.isNotBlank() }?.take(120) ?: "unknown error"
    }
}
