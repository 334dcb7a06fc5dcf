/*
 * Downloads the files listed in a server manifest into a local prefetch directory. run builds a
 * "prefetch" request, executes it through the holder's request executor and parses the JSON body
 * into entries. It then starts one IO-dispatched async download per entry in the given scope and
 * awaits them in list order. Each target file must stay inside the prefetch directory, and
 * prefetch_timestamp is written once the directory holds any files.
 */
package com.braviria.internal

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * Runs a full prefetch cycle: fetch the prefetch cache config, then download each cache entry and
 * record the completion timestamp.
 */
internal class PrefetchCoordinator(
  private val prefetcher: AdInfoHolder,
) {

  suspend fun run(scope: CoroutineScope) {
    val requestBuilder = ActionRequestBuilder(EmptyRequestBuilder, "prefetch")
    val requestConfig = ConfigBuilder().apply { requestBuilder.invoke(this) }
    val mServerMessage = ServerMessage(requestConfig)
    val manifest =
      prefetcher.requestExecutor.execute(mServerMessage, DefaultRequestOptions).fetchJson()
    // Without remote config values, downloads use 2 retries and a 60000 ms timeout.
    val maxDownloadRetries = prefetcher.remoteConfig?.prefetchFileRequestRetries?.value ?: 2
    val retryIntervalMs =
      prefetcher.remoteConfig?.prefetchFileRequestTimeout?.value ?: 60_000L
    manifest.entries
      .map { entry ->
        scope.async(MainThreadUtils.ioDispatcher.value) {
          val destinationFile = File(prefetcher.prefetchDir, entry.fileName)
          // Skips entries whose file name resolves outside the prefetch directory, such as "../x".
          if (!isWithinDirectory(prefetcher.prefetchDir, destinationFile)) return@async
          prefetcher.downloader.download(
            url = entry.url,
            destinationFile = destinationFile,
            maxRetries = maxDownloadRetries,
            networkTimeoutMs = retryIntervalMs,
          )
          if (
            prefetcher.prefetchDir.exists() &&
              !prefetcher.prefetchDir.listFiles().isNullOrEmpty()
          ) {
            prefetcher.preferences.value.edit()
              .putLong("prefetch_timestamp", System.currentTimeMillis())
              .apply()
          }
        }
      }
      .forEach { it.await() }
  }

  private fun isWithinDirectory(directory: File, file: File): Boolean {
    // Appending the separator stops "/data/pre" from matching a sibling such as "/data/prefix/a".
    val basePath = directory.canonicalPath.trimEnd(File.separatorChar) + File.separator
    return file.canonicalPath.startsWith(basePath)
  }
}
