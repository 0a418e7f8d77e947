/*
 * Stores the chosen night mode as its enum constant name in private shared preferences and hands
 * it to AppCompat. Saving alone changes nothing on screen, so callers save a mode and then apply
 * it.
 */
package com.draterel

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Follow-system / light / dark, persisted in shared preferences.
 */
enum class ThemeMode(val label: String, val delegateMode: Int) {
    SYSTEM("Follow system", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM),
    LIGHT("Light", AppCompatDelegate.MODE_NIGHT_NO),
    DARK("Dark", AppCompatDelegate.MODE_NIGHT_YES);

    companion object {
        private const val PREFS = "cym_prefs"
        private const val KEY = "theme_mode"

        fun load(context: Context): ThemeMode {
            val name = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, SYSTEM.name)
            // A missing or unknown stored name, such as one left behind after a constant is
            // renamed, falls back to SYSTEM.
            return entries.firstOrNull { it.name == name } ?: SYSTEM
        }

        fun save(context: Context, mode: ThemeMode) {
            // The apply() call writes to disk in the background, but a load right after it already
            // sees the new value.
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY, mode.name).apply()
        }

        fun apply(mode: ThemeMode) = AppCompatDelegate.setDefaultNightMode(mode.delegateMode)
    }
}
