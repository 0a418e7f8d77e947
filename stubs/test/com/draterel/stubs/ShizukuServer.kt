/*
 * Stand-in for the Shizuku server, the privileged shell process that the Shizuku manager app
 * starts on a phone, and for that phone's shell. It implements the real IShizukuService as a
 * local Binder and hands it to the app as the manager does, through the "sendBinder" call on
 * ShizukuProvider. Its shell runs the commands that ShizukuOps sends against Robolectric's
 * package manager and prints and exits as a phone's does. Methods that the app never calls throw.
 */
package com.draterel.stubs

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import moe.shizuku.api.BinderContainer
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import rikka.shizuku.ShizukuProvider

class ShizukuServer private constructor(
    /** The user's answer in Shizuku's permission prompt. */
    var allow: Boolean,
    private var granted: Boolean,
) : IShizukuService.Stub() {

    companion object {
        const val MANAGER = "moe.shizuku.privileged.api"
        private var running: ShizukuServer? = null

        /**
         * Installs the manager app, stops the server of an earlier start and hands a new one's
         * binder to the app, as the manager does when Shizuku starts.
         */
        fun start(allow: Boolean = true, granted: Boolean = false): ShizukuServer {
            Device.install(MANAGER, "Shizuku", system = false)
            running?.stop()
            val server = ShizukuServer(allow, granted)
            running = server
            val app = RuntimeEnvironment.getApplication()
            Robolectric.buildContentProvider(ShizukuProvider::class.java).create(ProviderInfo().apply {
                authority = "${app.packageName}.shizuku"
                exported = true
            })
            app.contentResolver.call(Uri.parse("content://${app.packageName}.shizuku"), "sendBinder", null,
                Bundle().apply { putParcelable("moe.shizuku.privileged.api.intent.extra.BINDER", BinderContainer(server)) })
            return server
        }
    }

    private var alive = true
    private val deathRecipients = mutableListOf<IBinder.DeathRecipient>()
    private var application: IShizukuApplication? = null
    /** Packages uninstalled with -k: gone from the list, kept for install-existing. */
    private val kept = HashMap<String, PackageInfo>()

    /** The server process ends: its binder dies. */
    fun stop() {
        alive = false
        deathRecipients.toList().forEach { it.binderDied() }
    }

    override fun pingBinder() = alive

    override fun linkToDeath(recipient: IBinder.DeathRecipient, flags: Int) {
        deathRecipients += recipient
    }

    override fun unlinkToDeath(recipient: IBinder.DeathRecipient, flags: Int) = deathRecipients.remove(recipient)

    override fun attachApplication(application: IShizukuApplication, args: Bundle?) {
        this.application = application
        application.bindApplication(Bundle().apply {
            // The attach reply is fixed here: uid 2000, version 13 and the shell SELinux context,
            // whatever the caller. A real server reports its own uid and version.
            putInt("shizuku:attach-reply-uid", 2000)
            putInt("shizuku:attach-reply-version", 13)
            putInt("shizuku:attach-reply-patch-version", 5)
            putString("shizuku:attach-reply-secontext", "u:r:shell:s0")
            putBoolean("shizuku:attach-reply-permission-granted", granted)
            putBoolean("shizuku:attach-reply-should-show-request-permission-rationale", false)
        })
    }

    override fun checkSelfPermission() = granted

    override fun requestPermission(requestCode: Int) {
        // No prompt is shown here: the stored answer becomes the grant and is sent back at once.
        // The real server asks the user through the manager app.
        granted = allow
        application!!.dispatchRequestPermissionResult(requestCode,
            Bundle().apply { putBoolean("shizuku:request-permission-reply-allowed", allow) })
    }

    /**
     * env and dir are ignored, and no process runs. The reply is worked out against Robolectric's
     * package manager, unlike the real server, which starts the command as a process.
     */
    override fun newProcess(cmd: Array<String>, env: Array<String>?, dir: String?): IRemoteProcess =
        Exited(shell(cmd.toList()))

    private class Result(val code: Int, val out: String = "", val err: String = "")

    private val pm get() = Device.packageManager

    private fun installed(pkg: String): PackageInfo? = shadowOf(pm).getInternalMutablePackageInfo(pkg)

    private fun unknown(verb: String, pkg: String) = Result(255,
        err = "Exception occurred while executing '$verb':\njava.lang.IllegalArgumentException: Unknown package: $pkg\n")

    private fun listed(filter: String, which: (ApplicationInfo) -> Boolean) = Result(0,
        pm.getInstalledApplications(0).filter { it.packageName.contains(filter) && which(it) }
            .joinToString("") { "package:${it.packageName}\n" })

    /** What the phone's shell prints and returns for each command that the app sends. */
    private fun shell(cmd: List<String>): Result {
        val pkg = cmd.last()
        return when (cmd.dropLast(1)) {
            listOf("pm", "disable-user", "--user", "0"), listOf("pm", "enable", "--user", "0") -> {
                installed(pkg) ?: return unknown(cmd[1], pkg)
                val enable = cmd[1] == "enable"
                pm.setApplicationEnabledSetting(pkg, if (enable) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0)
                Result(0, "Package $pkg new state: ${if (enable) "enabled" else "disabled-user"}\n")
            }
            listOf("pm", "uninstall", "-k", "--user", "0") -> {
                kept[pkg] = installed(pkg) ?: return Result(1, "Failure [not installed for 0]\n")
                shadowOf(pm).removePackage(pkg)
                Result(0, "Success\n")
            }
            listOf("cmd", "package", "install-existing", "--user", "0") -> {
                kept.remove(pkg)?.let { shadowOf(pm).installPackage(it) }
                if (installed(pkg) == null) unknown("install-existing", pkg) else Result(0, "Package $pkg installed for user: 0\n")
            }
            listOf("pm", "list", "packages", "-d", "--user", "0") -> listed(pkg) { !it.enabled }
            listOf("cmd", "package", "list", "packages") -> listed(pkg) { true }
            else -> when (cmd.first()) {
                // A Home key press sends the phone to its home screen, away from the app.
                "input" -> Result(0).also { if (pkg == "KEYCODE_HOME") RuntimeEnvironment.getApplication().startActivity(
                    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                "true" -> Result(0)
                "echo" -> Result(0, cmd.drop(1).joinToString(" ") + "\n")
                else -> Result(127, err = "/system/bin/sh: ${cmd.first()}: inaccessible or not found\n")
            }
        }
    }

    /** A shell process that has ended; each stream call hands a fresh read end of its output. */
    private class Exited(private val result: Result) : IRemoteProcess.Stub() {
        private fun pipe(text: String): ParcelFileDescriptor {
            val (read, write) = ParcelFileDescriptor.createPipe()
            ParcelFileDescriptor.AutoCloseOutputStream(write).use { it.write(text.toByteArray()) }
            return read
        }

        override fun getInputStream() = pipe(result.out)
        override fun getErrorStream() = pipe(result.err)
        override fun waitFor() = result.code
        override fun exitValue() = result.code
        override fun alive() = false
        /**
         * Always true, unlike a live process, since this one has already ended when it is handed
         * out.
         */
        override fun waitForTimeout(timeout: Long, unit: String?) = true
        override fun destroy() {}
        override fun getOutputStream(): ParcelFileDescriptor = throw UnsupportedOperationException("getOutputStream")
    }

    /**
     * These calls throw here, where the real service answers them.
     */
    override fun getVersion(): Int = throw UnsupportedOperationException("getVersion")
    override fun getUid(): Int = throw UnsupportedOperationException("getUid")
    override fun checkPermission(permission: String?): Int = throw UnsupportedOperationException("checkPermission")
    override fun getSELinuxContext(): String = throw UnsupportedOperationException("getSELinuxContext")
    override fun getSystemProperty(name: String?, defaultValue: String?): String = throw UnsupportedOperationException("getSystemProperty")
    override fun setSystemProperty(name: String?, value: String?) = throw UnsupportedOperationException("setSystemProperty")
    override fun addUserService(conn: moe.shizuku.server.IShizukuServiceConnection?, args: Bundle?): Int = throw UnsupportedOperationException("addUserService")
    override fun removeUserService(conn: moe.shizuku.server.IShizukuServiceConnection?, args: Bundle?): Int = throw UnsupportedOperationException("removeUserService")
    override fun shouldShowRequestPermissionRationale(): Boolean = throw UnsupportedOperationException("shouldShowRequestPermissionRationale")
    override fun exit() = throw UnsupportedOperationException("exit")
    override fun attachUserService(binder: IBinder?, options: Bundle?) = throw UnsupportedOperationException("attachUserService")
    override fun dispatchPackageChanged(intent: android.content.Intent?) = throw UnsupportedOperationException("dispatchPackageChanged")
    override fun isHidden(uid: Int): Boolean = throw UnsupportedOperationException("isHidden")
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) = throw UnsupportedOperationException("dispatchPermissionConfirmationResult")
    override fun getFlagsForUid(uid: Int, mask: Int): Int = throw UnsupportedOperationException("getFlagsForUid")
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) = throw UnsupportedOperationException("updateFlagsForUid")
}
