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

    /** Installs one system package with its label; a disabled one starts disabled. */
    fun install(id: String, label: String = id, enabled: Boolean = true) {
        val info = PackageInfo().apply {
            packageName = id
            applicationInfo = ApplicationInfo().apply {
                packageName = id
                nonLocalizedLabel = label
                flags = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_INSTALLED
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
