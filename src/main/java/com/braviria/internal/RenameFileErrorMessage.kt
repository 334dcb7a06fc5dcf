/*
 * Builds a rename-failure message that names both files through File.toString, which gives their
 * paths.
 */
package com.braviria.internal

import java.io.File

internal class RenameFileErrorMessage(
    private val from: File,
    private val to: File,
) : Function0<String> {

    override fun invoke(): String {
        return "Couldn't rename file $from to $to"
    }
}
