/*
 * Returns the Android release version string from Build.VERSION.RELEASE, typed as nullable.
 */
package com.braviria.internal

import android.os.Build

internal object OsVersionProvider : () -> String? {

    override fun invoke(): String? = Build.VERSION.RELEASE
}
