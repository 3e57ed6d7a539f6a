/*
 * Wraps the app's default SharedPreferences in typed getters and setters that take the context
 * last. Each call fetches the preferences again, and each put saves with apply, so a write is
 * visible in memory at once and reaches disk in the background.
 */
package app.le.calbelio.util

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/**
 * Reads and writes the app's default SharedPreferences, the store the settings screens use.
 */
object PreferenceStore {
    private fun prefs(context: Context): SharedPreferences =
        PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * The result is String? because the platform getString is declared nullable, even though
     * defValue here is non-null.
     */
    fun getString(key: String, defValue: String, context: Context): String? =
        prefs(context).getString(key, defValue)

    fun putString(key: String, value: String, context: Context) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, defValue: Boolean, context: Context): Boolean =
        prefs(context).getBoolean(key, defValue)

    /**
     * PermissionsActivity uses this to clear the show-permissions flag.
     */
    fun putBoolean(key: String, value: Boolean, context: Context) {
        prefs(context).edit().putBoolean(key, value).apply()
    }

    fun getLong(key: String, defValue: Long, context: Context): Long =
        prefs(context).getLong(key, defValue)

    fun putLong(key: String, value: Long, context: Context) {
        prefs(context).edit().putLong(key, value).apply()
    }

    /**
     * Int has a getter only. If the key holds a value of another type, the platform getter throws
     * ClassCastException.
     */
    fun getInt(key: String, defValue: Int, context: Context): Int =
        prefs(context).getInt(key, defValue)
}
