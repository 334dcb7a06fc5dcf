/*
 * Supplies the app's SharedPreferences on each call; Android returns the same instance for a given
 * name within a process, so repeated calls share state.
 */
package com.braviria.internal

import android.content.Context
import android.content.SharedPreferences

internal class SharedPreferencesProvider(private val context: Context) : () -> SharedPreferences {
    override fun invoke(): SharedPreferences {
        // Opens the app-private preferences file "braviria".
        return context.getSharedPreferences("braviria", Context.MODE_PRIVATE)
    }
}
