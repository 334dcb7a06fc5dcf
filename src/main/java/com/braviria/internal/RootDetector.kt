/*
 * Guesses whether the device is rooted by looking for a Superuser package file, then for an su
 * binary in each PATH directory and in a fixed list of common directories. Errors are logged and
 * count as not rooted.
 */
package com.braviria.internal

import java.io.File

internal object RootDetector : () -> Boolean {

    override fun invoke(): Boolean {
        return try {
            val superUserFile = File(
                "/system/app/Superuser.apk"
            )
            if (superUserFile.exists()) {
                return true
            }
            val pathVar = System.getenv("PATH")
            // A missing or empty PATH returns false without checking the fixed directories.
            if (pathVar.isNullOrEmpty()) {
                return false
            }
            // Drops trailing empty entries, so "/a:/b:" gives ["/a", "/b"].
            val paths = pathVar.split(":").dropLastWhile {
                it.isEmpty()
            }
            SuFileChecker(paths.toTypedArray()) ||
                    SuFileChecker(
                        arrayOf(
                            "/sbin/",
                            "/system/bin/",
                            "/system/xbin/",
                            "/data/local/xbin/",
                            "/data/local/bin/",
                            "/system/sd/xbin/",
                            "/system/bin/failsafe/",
                            "/data/local/"
                        )
                    )
        } catch (t: Exception) {
            LogCategory.CORE.log(
                e = null,
                msg = RootCheckErrorMessage
            )
            false
        }
    }
}
