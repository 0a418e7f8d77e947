/*
 * Applies the saved theme mode once, when the application process starts.
 */
package com.draterel

import android.app.Application

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        ThemeMode.apply(ThemeMode.load(this))
    }
}
