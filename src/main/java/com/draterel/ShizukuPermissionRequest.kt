package com.draterel

/**
 * A function object that asks Shizuku for permission when it is invoked.
 */
object ShizukuPermissionRequest : () -> Unit {
    override fun invoke() {
        ShizukuOps.requestPermission()
    }
}
