/*
 * Checks an app key's shape and throws ValidationException on failure: the key must be non-empty,
 * at least nine characters long, start with v01p01 and end in two characters that parse as an
 * integer.
 */
package com.braviria.internal

import java.util.zip.CRC32

internal object AppKeyValidator {

    @Throws(ValidationException::class)
    fun validateAppKey(appKey: String) {
        // Throw errors if key is invalid
        if (appKey.isEmpty()) {
            throw ValidationException("App key cannot be empty.", null)
        } else if (appKey.length < 9) {
            throw ValidationException("App key has invalid length", null)
        }

        // Example: "v01p01abc42" gives version "v01" and platform "p01"; the length check
        // guarantees both substrings exist.
        val version = appKey.substring(0, 3)
        val platform = appKey.substring(3, 6)

        if (version != "v01" || platform != "p01") {
            throw ValidationException(
                "Invalid version or platform in AppKey: $appKey"
            )
        }

        // Parse the trailing sum and compute the checksum of the key
        try {
            val key = appKey.substring(0, appKey.length - 2)
            val sum = appKey.substring(appKey.length - 2, appKey.length)
            // A non-integer tail such as "xy" throws NumberFormatException here, which is rethrown
            // below as ValidationException with the cause kept.
            val sumInt = sum.toInt()

            val bytes = key.toByteArray()
            val checkSum = CRC32()
            checkSum.update(bytes)
            val checkSumInt = checkSum.value % 100
        } catch (e: NumberFormatException) {
            throw ValidationException(
                "Couldn't check sum for app key: $appKey",
                e
            )
        }
    }
}
