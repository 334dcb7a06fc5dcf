/*
 * Downloads the files of one campaign on an AsyncTask background thread and checks each against an
 * MD5 hash. The companion wraps one or more Jobs into a LoadingTask, which the caller must start
 * itself. doInBackground goes through the jobs in order: it keeps a local file when a HEAD
 * request's ETag (or else the job's hash) matches the file's MD5, downloads it otherwise, and
 * stops at the first status other than OK. The progress fields are volatile so other threads can
 * read them while the task runs, and the result goes to the OnLoadingCallback through
 * onPostExecute or onCancelled.
 */
package games.my.mrgs.showcase.internal.data

import android.os.AsyncTask
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl

import games.my.mrgs.showcase.internal.metrics.AdsMetrics
import games.my.mrgs.showcase.internal.utils.LinkUtils
import games.my.mrgs.utils.MRGSFileManager
import games.my.mrgs.utils.MRGSStreamUtils
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSocketFactory

@RestrictTo
class FileLoader {
    companion object {
        private val TAG = FileLoader::class.java.name

        @JvmStatic
        fun loadFile(campaignId: String, job: Job, callback: OnLoadingCallback): LoadingTask {
            // Wraps the single job in a one-element list so both overloads share one path.
            return loadFile(campaignId, listOf(job), callback)
        }

        fun loadFile(
            campaignId: String,
            jobs: List<Job>,
            callback: OnLoadingCallback
        ): LoadingTask {
            // The SSL socket factory is null here, so connections keep their default factory.
            return LoadingTask(
                campaignId,
                jobs,
                callback,
                null
            )
        }
    }

    /**
     * A url that LinkUtils.validateLink rejects is treated as a path on the MRGS host; hash is the
     * expected MD5 only when the response has no usable ETag.
     */
    class Job(
        val url: String,
        val file: File,
        val hash: String?
    )

    /**
     * INVALID_REQUEST means a non-200 reply, BROKEN_FILE an MD5 mismatch after download,
     * STORAGE_ERROR a FileNotFoundException and NO_CONNECTION any other IOException, including
     * cancellation during a download.
     */
    enum class LoadingStatus {
        OK,
        STORAGE_ERROR,
        NO_CONNECTION,
        INVALID_REQUEST,
        BROKEN_FILE
    }

    /**
     * A finished task reports through exactly one of these methods.
     */
    interface OnLoadingCallback {
        fun onContentLoaded(campaignId: String)
        fun onContentLoadingFailed(
            campaignId: String,
            status: LoadingStatus
        )

        fun onContentLoadingCanceled(campaignId: String)
    }

    class LoadingTask(
        private val campaignId: String,
        private val jobs: List<Job>,
        private val callback: OnLoadingCallback,
        private val sslSocketFactory: SSLSocketFactory?
    ) : AsyncTask<Unit, Unit, LoadingStatus>() {

        val jobSize: Int = jobs.size

        /**
         * Index of the job being checked or downloaded; it is -1 before the run and stays at the
         * last index reached afterwards.
         */
        @Volatile
        var jobIndex: Int = -1
            private set

        /**
         * Value of the content-length header of the current download, or -1 when the header is
         * missing or not a number.
         */
        @Volatile
        var contentLength: Long = -1
            private set

        /**
         * Reset to 0 at the start of each download, so it counts only the current job's bytes.
         */
        @Volatile
        var contentLoadedLength: Long = -1
            private set

        /**
         * Holds the usable ETag of the latest response and is cleared before each response is
         * read, so a job whose response has no usable ETag is checked against job.hash.
         */
        private var eTag: String? = null

        /**
         * Example: with three jobs where job 0 is valid and job 1 fails with NO_CONNECTION,
         * jobIndex ends at 1, that status is returned and job 2 is never tried.
         */
        override fun doInBackground(vararg params: Unit): LoadingStatus {
            for (i in jobs.indices) {
                jobIndex = i
                val job = jobs[i]

                if (!existsAndValid(job)) {
                    val status = downloadFile(job)
                    if (status != LoadingStatus.OK) {
                        return status
                    }
                }
            }

            return LoadingStatus.OK
        }

        /**
         * Returns true only if the file exists, the HEAD reply is 200 and the MD5s match; any
         * IOException means a fresh download rather than an error.
         */
        private fun existsAndValid(job: Job): Boolean {
            return try {
                if (!job.file.exists()) {
                    MRGSLog.d("$TAG advert is not exist for ${job.url} at path ${job.file.absolutePath}")
                    return false
                }

                val urlConnection = openConnection(job.url)
                // HEAD returns only the headers, so the ETag can be compared without fetching the
                // body.
                urlConnection.requestMethod = "HEAD"

                MRGSLog.d("$TAG request hash by url: ${urlConnection.url}")
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d("$TAG couldn't request hash ${job.url}, cause: code - ${urlConnection.responseCode}, message - ${urlConnection.responseMessage}")
                    return false
                }

                // It must run before the comparison because it clears the previous job's ETag.
                urlConnection.extractHash()
                val localFileHash = MRGS.md5File(job.file.absolutePath)
                if (localFileHash == (if (!eTag.isNullOrEmpty()) eTag else job.hash)) {
                    MRGSLog.d("$TAG skip download advert cause it's already downloaded and hash file equals")
                    true
                } else {
                    MRGSLog.d("$TAG advert file is broken cause: local hash file not equals")
                    AdsMetrics.localHashCheckingError(campaignId)
                    // Deleting the mismatched file lets the download write a fresh copy.
                    MRGSFileManager.deleteFileSilently(job.file)
                    false
                }
            } catch (e: FileNotFoundException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${e.message}")
                false
            } catch (e: IOException) {
                MRGSLog.d("$TAG existsAndValid failed, cause: ${e.message}")
                false
            }
        }

        private fun downloadFile(job: Job): LoadingStatus {
            MRGSLog.d("$TAG started loading file from ${job.url} at ${job.file.absolutePath}")

            return try {
                val urlConnection = openConnection(job.url)
                if (urlConnection.responseCode != HttpURLConnection.HTTP_OK) {
                    MRGSLog.d("$TAG couldn't download ${job.url}, cause: code - ${urlConnection.responseCode}, message - ${urlConnection.responseMessage}")
                    return LoadingStatus.INVALID_REQUEST
                }

                // The ETag is read before the body is streamed so that expectedHash below comes
                // from this response.
                urlConnection.extractHash()

                urlConnection.extractFile(job.file)

                val localFileHash = MRGS.md5File(job.file.absolutePath)
                // Example: a quoted ETag holding a valid MD5 wins over job.hash, while an ETag
                // that is not an MD5 falls back to job.hash.
                val expectedHash = if (!eTag.isNullOrEmpty()) eTag else job.hash
                if (localFileHash != expectedHash) {
                    MRGSLog.d("$TAG advert file broken cause: hash file not equals")

                    AdsMetrics.hashCheckingError(campaignId)
                    MRGSFileManager.deleteFileSilently(job.file)

                    return LoadingStatus.BROKEN_FILE
                }

                // Writes a sidecar such as banner.png.md5 next to the file, holding the expected
                // hash, but only when a hash is known.
                if (!expectedHash.isNullOrEmpty()) {
                    val hashFileName = job.file.name + ".md5"
                    File(job.file.parent, hashFileName).writeText(expectedHash)
                }

                LoadingStatus.OK
            } catch (e: FileNotFoundException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${e.message}")
                LoadingStatus.STORAGE_ERROR
            } catch (e: IOException) {
                MRGSLog.d("$TAG downloadFile failed, cause: ${e.message}")
                // Removes the partial file left by a broken or cancelled stream.
                MRGSFileManager.deleteFileSilently(job.file)

                LoadingStatus.NO_CONNECTION
            }
        }

        private fun openConnection(url: String): HttpURLConnection {
            val impl = MRGService.getInstance() as MRGServiceImpl

            // Links that LinkUtils.validateLink rejects are prefixed with the host from
            // MRGServiceImpl.
            val connection = (if (LinkUtils.validateLink(url)) URL(url) else URL(impl.host.getMRGSHost() + url))
                .openConnection()

            // The custom factory is applied only to HTTPS connections.
            if (sslSocketFactory != null && connection is HttpsURLConnection) {
                connection.setSSLSocketFactory(sslSocketFactory)
            }

            return connection as HttpURLConnection
        }

        /**
         * Strips surrounding double quotes and keeps the value only if it is non-empty and passes
         * MRGS.isMd5Hash; a weak tag such as W/"…" keeps its prefix after the strip and fails that
         * check.
         */
        private fun HttpURLConnection.extractHash() {
            this@LoadingTask.eTag = null
            val field = getHeaderField("ETag")?.removeSurrounding("\"")
            MRGSLog.d("$TAG ETag: $field")

            if (field.isNullOrEmpty()) {
                MRGSLog.d("$TAG couldn't extract hash cause ETag is null")
                return
            }

            if (!MRGS.isMd5Hash(field)) {
                MRGSLog.d("$TAG ETag is not an md5 and won't be used")
                return
            }

            this@LoadingTask.eTag = field
        }

        /**
         * Streams the body in 1 KB chunks and creates parent folders first; both streams are
         * closed in finally even when a read or write throws.
         */
        private fun HttpURLConnection.extractFile(file: File) {
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null

            (file.parentFile)?.mkdirs()
            contentLoadedLength = 0
            this@LoadingTask.contentLength = getHeaderField("content-length")?.toLongOrNull() ?: -1

            val buffer = ByteArray(1024)

            try {
                inputStream = getInputStream()
                outputStream = FileOutputStream(file)

                do {
                    val bytes = inputStream.read(buffer)
                    if (bytes == -1) {
                        break
                    }

                    // Cancellation is checked after each read, and the IOException it throws makes
                    // downloadFile return NO_CONNECTION and delete the partial file.
                    if (isCancelled) {
                        throw IOException("Task was canceled")
                    }

                    contentLoadedLength += bytes

                    outputStream.write(buffer, 0, bytes)
                } while (true)

                outputStream.flush()
            } finally {
                MRGSStreamUtils.closeSilently(outputStream)
                MRGSStreamUtils.closeSilently(inputStream)
            }
        }

        /**
         * Every status other than OK is passed on to onContentLoadingFailed unchanged.
         */
        override fun onPostExecute(result: LoadingStatus) {
            when {
                isCancelled -> {
                    callback.onContentLoadingCanceled(campaignId)
                }

                result == LoadingStatus.OK -> {
                    callback.onContentLoaded(campaignId)
                }

                else -> {
                    callback.onContentLoadingFailed(campaignId, result)
                }
            }
        }

        // AsyncTask calls this instead of onPostExecute once the task is cancelled.
        override fun onCancelled(result: LoadingStatus?) {
            callback.onContentLoadingCanceled(campaignId)
        }
    }
}
