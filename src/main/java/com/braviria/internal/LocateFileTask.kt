/*
 * Finds a file named by folder and file name under the provider's ads directory. It throws
 * FileNotFoundException, naming the canonical path, when nothing exists there or the path is a
 * directory.
 */
package com.braviria.internal

import java.io.File
import java.io.FileNotFoundException

internal class LocateFileTask(
    private val fileProvider: AdsProvider,
    private val folder: String,
    private val fileName: String,
) {
    suspend fun locate(): File {
        val adsDirectory = fileProvider.adsDirectory.get() as File

        val file = File(adsDirectory, joinPaths(folder, fileName))

        if (!file.exists() || !file.isFile) {
            throw FileNotFoundException("There is no file: ${file.canonicalPath}")
        }

        return file
    }
}
