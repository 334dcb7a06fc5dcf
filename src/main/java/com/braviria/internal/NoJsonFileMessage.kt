/*
 * Builds a log message naming the file that held no JSON.
 */
package com.braviria.internal

import java.io.File

internal class NoJsonFileMessage(private val file: File) : () -> String {

    override fun invoke(): String {
        return "There is no json in $file"
    }
}
