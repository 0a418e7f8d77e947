/*
 * Decides whether one package may be disabled by running fixed checks in order and returning the
 * first reason that applies. It combines the Db ratings and never-touch set, a name pattern and
 * the current launcher and keyboard. guardUnusable is a separate sanity check on the loaded list.
 */
package com.draterel

import kotlin.text.Regex

/**
 * The safety logic: database ratings, the never-touch list, protected
 * package-name categories and the live-state guards.
 */
object Guard {
    /**
     * Package names matching this are treated as off-limits regardless of
     * what the database says.
     */
    const val PROTECTED_PATTERN_SOURCE =
        "(^android\$|^oplus\$|systemui|^com\\.android\\.settings" +
        "|telecom|telephony|dialer|incallui|\\.mms|messaging|cellbroadcast" +
        "|^com\\.android\\.stk\\.|^com\\.android\\.stk\$" +
        "|inputmethod|latin|keyboard" +
        "|^com\\.android\\.vending\$|^com\\.google\\.android\\.gms" +
        "|^com\\.google\\.android\\.gsf" +
        "|setupwizard|provision|keystore|keychain|permissioncontroller" +
        "|packageinstaller|networkstack|\\.wifi|bluetooth" +
        "|^com\\.android\\.camera|launcher|\\.home\$" +
        "|overlay|\\.rro\\.|_rro\$|frameworkres|gpudrivers|vulkan" +
        "|\\.resources\$|^android\\.auto_generated)"

    /**
     * Compiled once when the object is first used. containsMatchIn searches the whole name, so
     * unanchored alternatives match anywhere, e.g. "com.example.keyboardpro" hits "keyboard".
     */
    private val protectedRe: Regex = Regex(PROTECTED_PATTERN_SOURCE)

    /** Live device state that must never be touched regardless of the database. */
    data class LiveState(val homePackage: String?, val imePackage: String?)

    /**
     * Returns null if the package may be disabled, or the reason it must not be.
     *
     * There is no force override here.
     *
     * [allowProtectedNames] skips only the protected-name pattern check; the
     * never-touch list, the Unsafe rating and the live-state guards still apply.
     */
    fun blockReason(
        id: String,
        db: Db,
        live: LiveState,
        allowProtectedNames: Boolean = false,
    ): String? {
        // The check order sets which reason is reported. An id that is both never-touch and Unsafe
        // reports the never-touch reason.
        if (id in db.essentials) return "on the never-touch list"
        // A package missing from the database passes this check. An entry without a safety field
        // was stored as "Expert" and also passes.
        if (db.packages[id]?.safety == "Unsafe") return "rated Unsafe in the database"
        if (!allowProtectedNames && protectedRe.containsMatchIn(id)) return "name matches a protected category"
        // A null live value never equals a non-null id, so an unknown launcher or keyboard simply
        // skips its check.
        if (id == live.homePackage) return "this is your current home launcher"
        if (id == live.imePackage) return "this is your current keyboard"
        return null
    }

    /**
     * A never-touch list this short means the database didn't load properly;
     * callers must refuse rather than run.
     */
    fun guardUnusable(db: Db): Boolean = db.essentials.size < 50
}
