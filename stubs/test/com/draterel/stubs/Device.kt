/*
 * Stand-in for the phone itself, under Robolectric: puts system packages into Robolectric's
 * package manager, as a phone's system image has them.
 */
package com.draterel.stubs

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Device {
    val packageManager get() = RuntimeEnvironment.getApplication().packageManager

    /** Installs one package with its label, a system one unless told; a disabled one starts disabled. */
    fun install(id: String, label: String = id, enabled: Boolean = true, system: Boolean = true) {
        val info = PackageInfo().apply {
            packageName = id
            applicationInfo = ApplicationInfo().apply {
                packageName = id
                nonLocalizedLabel = label
                flags = ApplicationInfo.FLAG_INSTALLED or if (system) ApplicationInfo.FLAG_SYSTEM else 0
                this.enabled = enabled
            }
        }
        shadowOf(packageManager).installPackage(info)
    }

    /** Installs each line of a file: a package id, then its label. */
    fun installFrom(file: File) = file.readLines().filter { it.isNotBlank() }.forEach {
        install(it.substringBefore(' '), it.substringAfter(' '))
    }
}
