/*
 * Holds SharedPreferences that are created only when the provider's value is first read.
 */
package com.braviria.internal

internal class PrefsHolder(val prefsProvider: Lazy<android.content.SharedPreferences>)
