package com.braviria.internal

import java.net.URL

/**
 * The file name and url are captured so the skip reason appears in the log.
 */
internal class SkippedFileLoadMessage(private val fileName: String, private val url: URL) : Function0<String> {

    /**
     * Log message for file download skip (already exist)
     */
    override fun invoke(): String = "Skipped loading file, cause it's already exist: $fileName - $url"
}
