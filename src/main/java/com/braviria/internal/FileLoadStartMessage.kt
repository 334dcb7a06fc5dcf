package com.braviria.internal

import java.io.File
import java.net.URL

/**
 * Builds a log message naming the source URL and target file of a load.
 */
internal class FileLoadStartMessage(
    private val url: URL,
    private val file: File
) : () -> String {
    override fun invoke() = "Started loading file from: $url to $file"
}
