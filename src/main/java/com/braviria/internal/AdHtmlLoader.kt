/*
 * Reads a cached ad's HTML from a per-ad folder under the provider's ads directory and injects the
 * bundled script from assets into it. Each failed check throws instead of returning, so callers
 * get either ready HTML or an exception naming the directory.
 */
package com.braviria.internal

import java.io.File
import java.io.FileNotFoundException

internal class AdHtmlLoader(
    private val storage: AdsProvider,
    private val adId: String,
) {
    fun load(): String {
        // The subfolder is named by adId; a null ads directory makes File resolve adId as a
        // relative path.
        val file = File(storage.adsDirectory.get() as File?, adId)

        if (!file.exists() || !file.isDirectory) {
            throw FileNotFoundException(
                "Couldn't find cache dir for ad: ${adId}; file: ${file.canonicalPath}"
            )
        }

        // Exactly one entry accepted by storage.adsStatus must exist; finding none throws here and
        // finding more than one throws below.
        val indexFile = file
            .listFiles { dir, name -> storage.adsStatus(dir, name) }
            ?.takeIf { it.isNotEmpty() }
            ?: throw FileNotFoundException("Couldn't find index.html in dir: ${file.canonicalPath}")

        if (indexFile.size > 1) throw IllegalStateException(
            "Too many index.html files (${indexFile.size} in dir: ${file.canonicalPath}"
        )

        val html = indexFile.first().readText()
        if (html.isEmpty()) throw IllegalStateException(
            "File index.html is empty, dir: ${file.canonicalPath}"
        )

        val script = storage.assetManager.open("braviria_script.js").bufferedReader().use { it.readText() }

        // The marker comment takes precedence over <body>; only the first form found is used, and
        // replace swaps every occurrence of it.
        return when {
            html.contains("<!-- APT_INJECTED -->") -> html.replace(
                "<!-- APT_INJECTED -->",
                script
            )

            html.contains("<body>") -> html.replace(
                "<body>",
                "<body> \n $script"
            )

            else -> throw IllegalStateException("Couldn't inject js scripts to html.")
        }
    }
}
