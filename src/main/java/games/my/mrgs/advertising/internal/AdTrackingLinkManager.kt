/*
 * Queues tracking URLs, sends each one as an HTTP GET on a single background thread, and saves the
 * pending set to storage. Links arrive through addLinks, or are restored once by prepare.
 * runExecutor copies the shared list and works through that copy until the copy is empty or onStop
 * sets the shutdown flag. A successful response removes the link. A failed one increments its
 * attempts and leaves it for a later pass, unless the count goes above 10, when the link is
 * dropped and reported as a tracker event. Nothing is sent until onStart clears the shutdown flag.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.api.HttpLoggingInterceptor
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.tracker.MRGSTracker
import java.io.IOException
import java.util.Collections
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.LazyThreadSafetyMode

@RestrictTo
internal class AdTrackingLinkManager private constructor() {

    companion object {
        /**
         * A synchronized lazy singleton, so every caller shares one list, one executor and one set
         * of flags.
         */
        private val INSTANCE: AdTrackingLinkManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { AdTrackingLinkManager() }
        @JvmStatic
        fun getInstance(): AdTrackingLinkManager = INSTANCE
    }

    private val isRunning = AtomicBoolean(false)
    /**
     * Starts true, so runExecutor returns early until onStart has run.
     */
    private val isShutDown = AtomicBoolean(true)
    private val isPrepared = AtomicBoolean(false)
    /**
     * Set when links are added while a pass may already be running. The end of each pass checks it
     * to decide whether to start another.
     */
    private val hasUpdates = AtomicBoolean(false)

    private val storage: AdTrackingLinkStorage = AdTrackingLinkStorage()
    /**
     * A single thread runs the restore task and the sending passes one after another, never at the
     * same time.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val readyLinks: MutableList<AdTrackingLink> = Collections.synchronizedList(mutableListOf())
    private val client: RestClient = RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .addInterceptor(HttpLoggingInterceptor())
            .build()

    fun addLinks(context: Context, links: List<String>) {
        MRGSLog.d("MRGSAdvertising(LinkManager) add links: ${links.size}")
        // Each URL becomes a new object even if it is already queued. AdTrackingLink does not
        // override equals, so remove matches by identity, and duplicates are sent and removed
        // separately.
        links.forEach { readyLinks += AdTrackingLink(it) }
        hasUpdates.set(true)

        runExecutor(context.applicationContext)
    }

    fun prepare(context: Context) {
        // compareAndSet makes the restore from storage happen once per instance, however often
        // prepare is called.
        if (isPrepared.compareAndSet(false, true)) {
            executor.submit {
                // Holding the list lock during the read keeps a pass from copying a half-filled
                // list.
                synchronized(readyLinks) {
                    val links = storage.read(context)
                    MRGSLog.d("MRGSAdvertising(LinkManager) restored links: ${links.size}")
                    readyLinks.addAll(links)
                }
                // Runs after the restore so restored links get sent, but it still returns early
                // while stopped or if nothing was restored.
                runExecutor(context.applicationContext)
            }
        }
    }

    fun onStart(context: Context) {
        isShutDown.set(false)
        runExecutor(context.applicationContext)
    }

    fun onStop(context: Context) {
        isShutDown.set(true)
        // Saves synchronously on the caller's thread, so links still pending at stop are written
        // before returning.
        saveLinks(context.applicationContext)
    }

    private fun saveLinks(context: Context) {
        val currentTime = System.currentTimeMillis()
        synchronized(readyLinks) {
            MRGSLog.d("MRGSAdvertising(LinkManager) save links: ${readyLinks.size}")
            storage.write(context, readyLinks)
        }
        MRGSLog.d("MRGSAdvertising(LinkManager) save ended: ${System.currentTimeMillis() - currentTime}ms")
    }

    fun runExecutor(context: Context) {
        if (readyLinks.isEmpty()) return
        if (isShutDown.get()) return
        // getAndSet lets only one pass be queued at a time. Later calls return here and rely on
        // hasUpdates to trigger the next pass.
        if (isRunning.getAndSet(true)) return

        executor.submit {
            // Works on a copy so addLinks can append to the shared list meanwhile. Links added
            // during a pass wait for the next pass.
            val repeat = LinkedBlockingQueue<AdTrackingLink>()
            synchronized(readyLinks) {
                MRGSLog.d("MRGSAdvertising(LinkManager) ready links: ${readyLinks.size}")
                repeat.addAll(readyLinks)
            }

            while (!isShutDown.get() && !repeat.isEmpty()) {
                MRGSLog.d("MRGSAdvertising(LinkManager) running links: ${repeat.size}")
                val next = repeat.poll()

                try {
                    MRGSLog.d("MRGSAdvertising(LinkManager) next links: ${next!!.link}")
                    val request = with(HttpRequest.Builder()) {
                        url(next.link)
                        get()
                        build()
                    }
                    val response = client.newCall(request).execute()

                    when {
                        response.isSuccessful -> readyLinks.remove(next)
                        // A non-success response with a nonzero code goes to the catch below. A
                        // non-success with code 0 is neither removed nor counted.
                        response.code() != 0 -> throw IOException("code: ${response.code()}, message: ${response.message()}")
                    }
                } catch (error: Exception) {
                    MRGSLog.d("MRGSAdvertising(LinkManager) sending link error: $error")
                    // A link is dropped after more than 10 failed attempts
                    if (next != null && next.attempts.incrementAndGet() > 10) {
                        readyLinks.remove(next)
                        val errorMessage = error.message ?: "Unknown io exception."
                        trackFailedSending(next, errorMessage)
                    }
                }
            }

            // Saving after every pass writes removals and updated attempt counts to storage.
            saveLinks(context)
            isRunning.set(false)

            // Clears the flag and starts one more pass if links arrived during this one. It
            // returns early if the service is stopped.
            if (hasUpdates.compareAndSet(true, false)) {
                runExecutor(context)
            }
        }
    }

    private fun trackFailedSending(params: AdTrackingLink, error: String) {
        val trackParams = mutableMapOf("link" to params.link, "errorMessage" to error)
        MRGSTracker.trackEvent(
            "advertising_tracking_error",
            mutableMapOf("customString1" to "advertising_tracking_error", "customParams" to trackParams),
        )
    }
}
