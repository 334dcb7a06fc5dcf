/*
 * Lazily builds a log message naming a loaded file's URL and target file.
 */
package com.braviria.internal

import java.io.File
import java.net.URL

internal class FileLoadedMessage(private val url: URL, private val file: File) : () -> String {
    override fun invoke() = "Completed loading file from: $url to $file"
}
