/*
 * Supplies the app's private shared preferences file, named after the package; for example,
 * package a.b gives a.b_preferences.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences

internal class PreferencesProvider(private val context: Context) : () -> SharedPreferences {

    override fun invoke(): SharedPreferences {
        return context.getSharedPreferences(
            context.packageName + "_preferences",
            Context.MODE_PRIVATE
        )
    }
}
