/*
 * Base fragment that plays video in a VideoView from its layout and reports playback to
 * overridable hooks. When the view is prepared, onPrepared releases any previous player, applies
 * looping, volume and the last known position, then starts a single-thread scheduler that samples
 * the position every pollIntervalMs and posts it to onPositionChanged on the view's thread.
 * Completion and onDestroyView shut that scheduler down and release the player; a later prepare
 * starts a fresh scheduler. The volume setter tracks mute transitions and remembers the last
 * audible level.
 */
package com.braviria.internal

import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.VideoView
import androidx.annotation.LayoutRes
import androidx.annotation.RestrictTo
import androidx.annotation.UiThread
import androidx.annotation.WorkerThread
import androidx.fragment.app.Fragment
import com.braviria.R
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public open class VideoFragment : Fragment {

    /**
     * Bound in onViewCreated; reading it earlier throws.
     */
    internal lateinit var videoView: VideoView
    /**
     * Player adopted in onPrepared; volatile because the polling thread reads it. It is null
     * before prepare, after release and once a new video path is set.
     */
    @Volatile
    internal var mediaPlayer: MediaPlayer? = null

    // region Configurable behavior (set in subclasses)

    protected var looping: Boolean = false
    /**
     * Lets the mute and unmute hooks fire only on transitions, not on every change.
     */
    private var volumeMuted: Boolean = false

    /**
     * Last sampled position in milliseconds, -1 until known; written by the polling thread and
     * used to seek on prepare.
     */
    @Volatile
    internal var currentPosition: Int = -1

    /**
     * Stays -1 until onPrepared reads it from the player while needsDuration is set.
     */
    @Volatile
    internal var duration: Int = -1

    /**
     * Used as a fixed delay, so it is measured from the end of one poll to the start of the next.
     */
    protected open val pollIntervalMs: Long = 100L

    // Volume in percent
    protected var volume: Int = 100
        set(value) {
            val oldValue = field
            field = value


            try {
                val volume = value.percentToVolume()
                mediaPlayer?.setVolume(volume, volume)
            } finally {
                onVolumeChanged(oldValue, value)
                // Example: 60 → 0 mutes and stores 60 in lastVolume; 0 → 30 unmutes and stores 30;
                // another 0 while muted only fires onVolumeChanged.
                if (value <= 0 && !volumeMuted) {
                    volumeMuted = true
                    if (oldValue > 0) lastVolume = oldValue
                    onVolumeMuted()
                } else if (value > 0 && volumeMuted) {
                    volumeMuted = false
                    lastVolume = value
                    onVolumeUnmuted()
                }
            }
        }

    internal var lastVolume: Int = 100

    /**
     * A single thread runs the polling; once shut down it is replaced when polling starts again.
     */
    @Volatile
    private var executor = Executors.newScheduledThreadPool(1)
    /**
     * Keeps a second polling task off the same executor; it is reset only when the executor is
     * replaced.
     */
    private val pollingStarted = AtomicBoolean(false)

    /**
     * Set when a new video path is loaded; onPrepared clears it with compareAndSet so the duration
     * is read once per load.
     */
    internal val needsDuration = AtomicBoolean(false)

    /**
     * Example: position 5000 of duration 30000 with playback not running is stalled; with both at
     * -1 it is not.
     */
    protected val isStalled: Boolean get() = videoView.isPlaying.not()
            && currentPosition > 1 && currentPosition < duration

    protected open fun onVolumeChanged(oldValue: Int, newValue: Int) {}
    protected open fun onVolumeMuted() {}
    protected open fun onVolumeUnmuted() {}

    protected open fun onPositionChanged(position: Int) {}

    /**
     * Returning true marks the error handled; false leaves VideoView's own error handling in
     * place.
     */
    protected open fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean = false
    protected open fun onPlaybackStopped() {}
    protected open fun onLayoutChanged(view: View, newSize: VideoSize2) {}
    protected open fun onDurationKnown() {}

    // endregion

    private fun onVideoLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        onLayoutChanged(view, VideoSize2(left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom))
    }

    /**
     * Setup failures are only logged, so the player is still stored, polling still starts and the
     * duration is still read. Seeking resumes from the last sampled position, skipped at 0 or -1;
     * on API 26+ SEEK_CLOSEST is used instead of the older seek.
     */
    @UiThread
    protected fun onPrepared(mediaPlayer: MediaPlayer) {
        // ensure any old player is fully released before switching
        releasePlayer()

        try {
            with(mediaPlayer) {
                isLooping = looping
                setVolume(volume)
                val position = this@VideoFragment.currentPosition
                if (position > 0) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)
                    } else {
                        seekTo(position)
                    }
                }
            }
        } catch (e: Exception) {
            LogCategory.ADS.log(e, PlayerSetupErrorMessage)
        }
        this.mediaPlayer = mediaPlayer

        // start polling once
        startPositionPolling()

        if (needsDuration.compareAndSet(true, false)) {
            mediaPlayer.duration.also {
                duration = it
                onDurationKnown()
            }
        }
    }

    /**
     * Example: 100 → 1.0f and 25 → 0.25f as MediaPlayer gain.
     */
    private fun Int.percentToVolume(): Float = this * 0.01f

    private fun MediaPlayer.setVolume(volume: Int) {
        volume.percentToVolume().let { setVolume(it, it) }
    }

    /**
     * Runs on completion: it ends polling, releases any stored player and then calls
     * onPlaybackStopped, so the hook sees polling already stopped.
     */
    @UiThread
    protected fun onPlaybackEnded(mediaPlayer: MediaPlayer) {
        // Clear current player reference if it owns this instance
        if (this.mediaPlayer == mediaPlayer) this.mediaPlayer = null

        // Stop polling and free player
        try {
            // Polling stops here; a later onPrepared restarts it on a new executor.
            executor.shutdownNow()
        } catch (e: Exception) {
            LogCategory.ADS.log(e, ExecutorShutdownErrorMessage)
        }

        releasePlayer()
        onPlaybackStopped()
    }

    /**
     * A shut-down executor accepts no tasks, so it is replaced and the flag reset; compareAndSet
     * then schedules at most one poll per executor, starting with no delay.
     */
    @UiThread
    private fun startPositionPolling() {
        if (executor.isShutdown) {
            executor = Executors.newScheduledThreadPool(1)
            pollingStarted.set(false)
        }
        if (pollingStarted.compareAndSet(false, true)) {
            executor.scheduleWithFixedDelay(
                ::pollPlayback,
                0L,
                pollIntervalMs,
                TimeUnit.MILLISECONDS
            )
        }
    }

    /**
     * Runs on the scheduler thread; once the fragment is detached it shuts its own executor down
     * and skips reporting.
     */
    @WorkerThread
    private fun pollPlayback() {
        if (isDetached && executor.isShutdown.not()) {
            try {
                executor.shutdownNow()
            } catch (e: Exception) {
                LogCategory.ADS.log(e, ExecutorShutdownErrorMessage)
            }
            return
        }

        reportPosition()
    }

    private fun reportPosition() {
        // Without a stored player nothing is prepared to sample.
        if (mediaPlayer === null) return

        try {
            // skip while not playing
            if (videoView.isPlaying) {
                val pos = videoView.currentPosition
                // Negative positions are skipped, so currentPosition keeps its last valid value.
                if (pos >= 0) {
                    currentPosition = pos
                    // Posted to the view's thread because this runs on the scheduler thread;
                    // requireView throws without a view, and the catch below logs that.
                    requireView().post {
                        onPositionChanged(pos)
                    }
                }
            }
        } catch (e: Exception) {
            LogCategory.ADS.log(e, VideoPositionErrorMessage)
        }
    }

    /**
     * The finally clears the reference even when release throws, so that player is not released
     * again from here.
     */
    @UiThread
    private fun releasePlayer() {
        try {
            mediaPlayer?.release()
        } catch (e: Exception) {
            LogCategory.ADS.log(e, MediaPlayerReleaseFailureMessage)
        } finally {
            mediaPlayer = null
        }
    }

    //region Lifecycle

    public constructor(): super()

    /**
     * The layout must contain a VideoView with id video_view, or onViewCreated throws.
     */
    public constructor(@LayoutRes layoutId: Int): super(layoutId)

    @UiThread
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Routes preparation, errors, layout changes and completion from the VideoView into this
        // fragment's handlers.
        videoView = requireNotNull(view.findViewById<VideoView>(R.id.video_view)).apply {
            setOnErrorListener(::onError)
            setOnPreparedListener(::onPrepared)
            addOnLayoutChangeListener(::onVideoLayoutChange)
            setOnCompletionListener(::onPlaybackEnded)
        }
    }

    /**
     * Stops polling and frees the player before the view goes away, since the polling task reads
     * videoView and posts to the view.
     */
    override fun onDestroyView() {
        // stop polling
        try {
            executor.shutdownNow()
        } catch (e: Exception) {
            LogCategory.ADS.log(e, ExecutorShutdownErrorMessage)
        }

        releasePlayer()

        super.onDestroyView()
    }
    //endregion


}
