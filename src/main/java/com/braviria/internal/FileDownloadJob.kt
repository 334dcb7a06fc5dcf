/*
 * Downloads the file at a URL into a folder under the provider's ads directory and returns it,
 * failing unless a regular file exists there afterwards.
 */
package com.braviria.internal

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.net.URL

internal class FileDownloadJob(
        private val url: String,
        private val provider: AdsProvider, private val folder: String,
) {
    suspend fun fetch(): File {
        val parsed = Uri.parse(url).lastPathSegment
        // Only the base name of the last path segment is kept, so a path ending /a/b/c.mp4 is
        // saved as c.mp4 inside folder; a URL with no path segment makes requireNotNull throw.
        val filename = File(requireNotNull(parsed)).name
        val targetDir = File(provider.adsDirectory.get() as File, joinPaths(folder, filename))

        // The download's return value is ignored; success is judged only by checking the target on
        // disk.
        return provider.getFileLoader().download(URL(url), targetDir, 0, 30_000L).let {
            if (!targetDir.exists() || !targetDir.isFile) throw FileNotFoundException("There is no file: " + targetDir.canonicalPath) else targetDir
        }
    }
}
