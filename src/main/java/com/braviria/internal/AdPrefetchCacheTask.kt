/*
 * Loads an ad response and builds its on-disk cache. The cache is a directory named after the
 * response, seeded with a copy of the shared prefetch directory, holding data.json and each listed
 * resource, with resources downloaded in parallel. run performs these steps in order and returns
 * the AdInfo only after all downloads finish. Any failure after the existing-directory check hands
 * the partly built AdInfo to CacheFailureHandler, then rethrows. resolveInside guards every path
 * built from response data.
 */
package com.braviria.internal

import com.braviria.ads.AdRequest
import java.io.File
import java.io.IOException
import kotlin.io.FileAlreadyExistsException
import kotlin.io.NoSuchFileException
import kotlin.io.copyRecursively
import kotlin.io.copyTo
import kotlin.io.writeText
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class AdPrefetchCacheTask(
    private val request: AdRequest?,
    private val type: AdType,
    private val adManager: AdInfoHolder,
) {
    /**
     * Needs a CoroutineScope receiver because resource downloads are started with async in that
     * scope; the request load itself runs on the IO dispatcher.
     */
    suspend fun CoroutineScope.run(): AdInfo {
        val response =
            withContext(MainThreadUtils.ioDispatcher.value) {
                AdRequestLoader(request, type, adManager).load()
            }
        val id = response.name
        val bidDir = resolveInside(adManager.cacheDir, id)

        // An existing directory means this id is already cached; the throw happens before the try
        // block, so that directory is never passed to the failure handler.
        if (bidDir.exists()) {
            throw FileAlreadyExistsException(bidDir, reason = "Cache is already exist for: $id")
        }

        val ad =
            AdInfo(
                id,
                type,
                ConfigCopyAction(response),
            )

        try {
            // mkdirs returns false when the directory already exists, so exists is checked first
            // and only a real creation failure throws.
            if (!bidDir.exists() && !bidDir.mkdirs()) {
                throw NoSuchFileException(
                    bidDir,
                    reason = "Couldn't create directory for: $id.",
                )
            }

            val prefetchDir = adManager.prefetchDir

            // When present, the prefetch directory's contents are copied into the new, empty bid
            // directory, so required files found there can skip downloading below; copy errors are
            // logged and treated as a failed copy.
            if (prefetchDir.exists()) {
                val isCopied =
                    try {
                        prefetchDir.copyRecursively(bidDir)
                    } catch (e: IOException) {
                        LogCategory.CORE.e(e, CopyDirectoryErrorMessage)
                        false
                    }

                // A missing prefetch directory is not an error; only a failed copy of an existing
                // one is.
                if (!isCopied) {
                    throw NoSuchFileException(
                        adManager.prefetchDir,
                        reason = "Couldn't copy prefetch resources for: $id",
                    )
                }
            }

            File(bidDir, "data.json")
                .writeText(response.json.toString())

            val config = adManager.remoteConfig

            // Remote config values win; without a config or value, downloads get 4 retries and
            // 120000 ms (two minutes).
            val maxRetries =
                config
                    ?.adCacheFileRequestRetries
                    ?.value ?: 4

            val retryDelay =
                config
                    ?.adCacheFileRequestTimeout
                    ?.value ?: 2.minutes.inWholeMilliseconds

            // One async job per resource on the IO dispatcher; awaitAll suspends until all jobs
            // finish and rethrows a failure, which then reaches the catch below.
            response.resources.map { resource ->
                async(MainThreadUtils.ioDispatcher.value) {
                    val url = resource.url
                    val target = resolveInside(bidDir, resource.fileName)

                    // The bid directory started empty, so a required file already here came from
                    // the prefetch copy and is not downloaded again.
                    if (resource.required && target.exists()) {
                        LogCategory.CORE.i(SkippedFileLoadMessage(id, url))
                        return@async
                    }

                    adManager.downloader.download(url, target, maxRetries, retryDelay)

                    // The downloader's result is not inspected; success is judged only by the
                    // target file existing afterwards.
                    if (!target.exists()) {
                        throw NoSuchFileException(
                            target,
                            reason = "Couldn't download file: $url",
                        )
                    }

                    val prefetchFile = resolveInside(adManager.prefetchDir, resource.fileName)

                    // Only a required resource absent from the prefetch directory is copied back
                    // there; optional files and ones prefetch already holds stop here.
                    if (!(resource.required && !prefetchFile.exists())) {
                        return@async
                    }

                    // A failed copy into the prefetch directory is only logged and does not fail
                    // the cache task.
                    try {
                        target
                            .copyTo(prefetchFile)
                            .exists()
                    } catch (e: IOException) {
                        LogCategory.CORE.e(e, CopyFileErrorMessage)
                    }
                }
            }.awaitAll()

            return ad
        } catch (e: Exception) {
            // NonCancellable lets the failure handler finish even if this coroutine was cancelled;
            // the original exception is rethrown afterwards.
            withContext(NonCancellable) {
                CacheFailureHandler(e, adManager, ad, id).handle()
            }

            throw e
        }
    }

    /**
     * Resolves name under base and throws if the canonical result equals base or lies outside it,
     * e.g. "../x"; returns the uncanonicalized file.
     */
    private fun resolveInside(
        base: File,
        name: String,
    ): File {
        val file = File(base, name)
        val basePath = base.canonicalFile.toPath()
        val filePath = file.canonicalFile.toPath()

        if (filePath == basePath || !filePath.startsWith(basePath)) {
            throw IOException("Invalid file name: $name")
        }

        return file
    }
}
