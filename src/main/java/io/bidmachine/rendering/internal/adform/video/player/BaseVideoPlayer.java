/*
 * Wraps a playback engine behind the VideoPlayer interface and turns its state into listener
 * callbacks. Public calls such as play, pause and restart go through beginPlayback and
 * applyPlayState. These either start an engine that reports ready, or stop, reload and prepare it.
 * The subclass then calls onReady, onPlaying, onPaused and onVolumeChanged2 from engine events to
 * finish a pending start and to drive the ProgressTracker. The tracker polls on the UI thread and
 * emits start, quartile, end and position callbacks. The shared flags started, ended and
 * seekPending gate these callbacks: once ended is set, every notify method except notifyStarted
 * and notifyEnded stays silent until restart clears it.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import android.net.Uri;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.bidmachine.rendering.internal.UiRunnable;
import io.bidmachine.rendering.model.Error;
import io.bidmachine.rendering.utils.UiUtils;
import io.bidmachine.rendering.utils.Volume;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class BaseVideoPlayer implements VideoPlayer {

    @Nullable
    private VideoPlayerListener userListener;
    /**
     * Last source that loaded without an exception; applyPlayState reloads it whenever the engine
     * is not ready.
     */
    @Nullable
    private Uri videoUri;
    /**
     * Position a start completed through onReady seeks to: pause sets it from the engine, and
     * applyPlayState sets it when given a position, e.g. 0 after restart.
     */
    private long savedPositionMs;

    /**
     * Last mute state announced, so updateMuted fires onMutedChanged only on a transition.
     */
    private volatile boolean muted;
    /**
     * Set by play; from then on handleError reports failures as fatal, and suspendPlayback is
     * allowed to act.
     */
    private volatile boolean playRequested;

    /**
     * Cached engine duration, -1 until the first onReady reads it; checkQuartiles skips while it
     * is not positive.
     */
    private long durationMs;

    @NonNull
    private final ProgressTracker progressTracker;

    /**
     * Keeps onStarted to at most one call per instance; restart does not clear it.
     */
    @NonNull
    private final AtomicBoolean started;
    /**
     * Set when a start is requested and consumed by the first onReady, which then seeks and starts
     * the engine; pause clears it so a later ready event does not resume playback.
     */
    @NonNull
    private final AtomicBoolean seekPending;
    /**
     * Set by notifyEnded, which notifyFatalError also reaches; while set, most callbacks and
     * progress tracking are blocked, until restart clears it.
     */
    @NonNull
    private final AtomicBoolean ended;
    /**
     * Last position passed to onPositionChanged; it starts at -1 so the first real position is
     * always reported.
     */
    @NonNull
    private final AtomicLong lastPositionMs;

    public BaseVideoPlayer() {
        muted = false;
        playRequested = false;
        durationMs = -1;
        // Progress is polled every 16 ms.
        progressTracker = new ProgressTracker(16);
        started = new AtomicBoolean(false);
        seekPending = new AtomicBoolean(false);
        ended = new AtomicBoolean(false);
        lastPositionMs = new AtomicLong(-1);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // VIDEO SOURCE
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * @inheritDoc
     */
    @Override
    public void setVideoUri(@NonNull Uri videoUri) {
        // The source is recorded only after it loads, so a failing Uri does not replace the
        // previous one for later reloads; the failure goes through handleThrowable, which makes it
        // fatal once play was requested.
        try {
            loadVideo(videoUri);
            this.videoUri = videoUri;
        } catch (Exception ex) {
            handleThrowable(ex);
        }
    }

    protected void loadVideo(@NonNull Uri videoUri) throws IOException {
        loadSource(videoUri);
    }

    /**
     * Loads the supplied source into the underlying engine.
     */
    protected abstract void loadSource(@NonNull Uri uri) throws IOException;

    // ──────────────────────────────────────────────────────────────────────────
    // PUBLIC SETTERS / GETTERS
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * @inheritDoc
     */
    @Override
    public void setListener(@Nullable VideoPlayerListener listener) {
        this.userListener = listener;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void mute(@Nullable Integer position) {
        // The position argument is unused; the mute flag changes only when the subclass later
        // reports the new volume through onVolumeChanged2.
        setVolume(0F);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void unmute(@Nullable Integer position) {
        setVolume(1F);
    }

    /**
     * Applies the new volume, ignoring engine failures.
     */
    public void setVolume(@Volume float volume) {
        // Engine failures are dropped here, so a failed volume change produces no callback.
        try {
            applyVolume(volume);
        } catch (Exception ignored) {
        }
    }

    protected void applyVolume(@Volume float volume) {
        setPlayerVolume(volume);
    }

    /**
     * Implementation hook that applies the volume to the active engine.
     */
    protected abstract void setPlayerVolume(@Volume float volume);

    /**
     * Updates the mute flag and notifies the listener of changes.
     */
    protected void updateMuted(@Volume float volume) {
        // Only a change between zero and non-zero notifies; going from 0.5 to 0.3 changes nothing.
        if (volume == 0 && !muted) {
            muted = true;
            notifyMutedChanged(true);
        } else if (volume != 0 && muted) {
            muted = false;
            notifyMutedChanged(false);
        }
    }

    /** @inheritDoc */
    @Override
    public long getDuration() {
        return durationMs;
    }

    /**
     * Reads the native duration and stores it in the cache.
     */
    private void updateDuration() {
        // On failure the previous value stays, which is -1 before any successful read.
        try {
            this.durationMs = readDuration();
        } catch (Exception ignored) {
        }
    }

    protected long readDuration() {
        return queryDuration();
    }

    /**
     * Implementation hook that provides the native duration in milliseconds.
     */
    protected abstract long queryDuration();

    /**
     * @inheritDoc
     */
    @Volume
    @Override
    public float getVolume() {
        try {
            // Reads the live engine volume and falls back to 0 if the engine throws.
            return readVolume();
        } catch (Exception ignored) {
            return 0F;
        }
    }

    @Volume
    protected float readVolume() {
        return queryVolume();
    }

    /**
     * Implementation hook that reads the engine's real-time volume.
     */
    @Volume
    protected abstract float queryVolume();

    // ──────────────────────────────────────────────────────────────────────────
    // PLAYBACK CONTROL
    // ──────────────────────────────────────────────────────────────────────────

    /** {@inheritDoc} */
    @Override
    public void restart() {
        try {
            // Clears ended so callbacks are live again and rewinds the quartile stage to 0, so
            // start and the quartiles fire again; onStarted does not.
            ended.set(false);
            progressTracker.resetQuartiles();
            beginPlayback(0L);
        } catch (Exception ex) {
            reportFatal(ex);
        }
    }

    /**
     * Starts the playback, remembering the desired position.
     * If the player is not in a valid state the engine is (re)prepared and then
     * started at the requested position.
     */
    @Override
    public void play() {
        try {
            playRequested = true;
            // After the end, the start position is the duration, so the engine resumes at its last
            // frame; otherwise null keeps the saved or current position.
            beginPlayback(ended.get() ? getDuration() : null);
        } catch (Exception ex) {
            reportFatal(ex);
        }
    }

    /**
     * Centralised playback start logic.
     *
     * @param positionMs requested start position; {@code null} keeps current position.
     */
    private void beginPlayback(@Nullable Long positionMs) {
        // Arms onReady: if the engine is not ready now, its next ready event completes the start
        // at savedPositionMs.
        seekPending.set(true);
        applyPlayState(isReadyToPlay(), positionMs);
    }

    /**
     * Starts the engine when it is ready, seeking first if a position is given;
     * otherwise stops it, reloads the source and prepares it again.
     *
     * @param ready whether the engine is ready to play.
     * @param positionMs requested start position; {@code null} keeps current position.
     */
    private void applyPlayState(boolean ready, @Nullable Long positionMs) {
        try {
            // A given position is stored first so the reload branch can still start there once the
            // engine reports ready.
            if (positionMs != null) {
                savedPositionMs = positionMs;
            }
            // When ready, seek if asked and start at once. When not ready, stop, reload the
            // recorded source and prepare; the engine's ready event then calls onReady, which
            // re-enters here with ready set to true.
            if (ready) {
                if (positionMs != null) {
                    seekTo(positionMs);
                }
                startPlayback();
            } else {
                stopMedia();
                Uri uri = videoUri;
                if (uri != null) {
                    loadVideo(uri);
                }
                prepareMedia();
            }
        } catch (Exception ex) {
            // Any failure, including an IOException from loadVideo, goes through handleThrowable.
            handleThrowable(ex);
        }
    }

    public boolean isReadyToPlay() {
        // Engine errors count as not ready, which sends beginPlayback down the reload path.
        try {
            return readIsReady();
        } catch (Exception ignored) {
            return false;
        }
    }

    protected boolean readIsReady() {
        return queryIsReady();
    }

    protected abstract boolean queryIsReady();

    protected void startPlayback() {
        startPlayer0();
    }

    protected abstract void startPlayer0();

    public boolean isPlaying() {
        // Exceptions count as not playing, so the tracker then skips the quartile check.
        try {
            return readIsPlaying();
        } catch (Exception ignored) {
        }
        return false;
    }

    protected boolean readIsPlaying() {
        return queryIsPlaying();
    }

    /**
     * Returns {@code true} while the engine is actively playing.
     */
    protected abstract boolean queryIsPlaying();

    /** {@inheritDoc} */
    @Override
    public void prepare() {
        try {
            // Errors here are reported as non-fatal regardless of playRequested.
            prepareMedia();
        } catch (Exception ex) {
            reportError(ex);
        }
    }

    protected void prepareMedia() {
        preparePlayer0();
    }

    /**
     * Prepares the underlying engine.
     */
    protected abstract void preparePlayer0();

    /** {@inheritDoc} */
    @Override
    public void pause() {
        try {
            // Cleared before pausing so a pending ready event will not restart playback; the
            // engine position is then saved for the next start. If pauseMedia throws, the position
            // is not saved.
            seekPending.set(false);
            pauseMedia();
            savedPositionMs = readCurrentPosition();
        } catch (Exception ignored) {
        }
    }

    protected void pauseMedia() {
        pausePlayer();
    }

    /**
     * Pauses the underlying engine.
     */
    protected abstract void pausePlayer();

    /** {@inheritDoc} */
    @Override
    public void suspendPlayback() {
        // Acts only while playback was requested and has not ended: it pauses, moves the engine to
        // the end and announces onResumed.
        if (playRequested && !ended.get()) {
            pause();
            seekTo(getDuration());
            notifyResumed();
        }
    }

    /** {@inheritDoc} */
    @Override
    @CallSuper
    public void release() {
        // The old listener gets no further callbacks, and stopping the tracker cancels the pending
        // poll; subclasses must call this.
        userListener = null;
        stopProgressTracking();
    }

    protected void stopMedia() {
        stopPlayer();
    }

    /**
     * Stops the underlying engine.
     */
    protected abstract void stopPlayer();

    // ──────────────────────────────────────────────────────────────────────────
    // POSITION TRACKING
    // ──────────────────────────────────────────────────────────────────────────

    @Nullable
    public Long getPosition() {
        try {
            // Returns null when the engine throws; the tracker and notifyPositionChanged skip
            // null.
            return readCurrentPosition();
        } catch (Exception ignored) {
            return null;
        }
    }

    protected long readCurrentPosition() {
        return getCurrentPosition();
    }

    /**
     * Returns the native current position in milliseconds.
     */
    protected abstract long getCurrentPosition();

    public void seekTo(long positionMs) {
        try {
            performSeek(positionMs);
        } catch (Exception ignored) {
        }
    }

    protected void performSeek(long positionMs) {
        applySeek(positionMs);
    }

    /**
     * Seeks the underlying engine to the requested position.
     *
     * @param positionMs target position in milliseconds.
     */
    protected abstract void applySeek(long positionMs);

    // ──────────────────────────────────────────────────────────────────────────
    // PROGRESS TRACKER
    // ──────────────────────────────────────────────────────────────────────────

    protected void startProgressTracking() {
        // No polling after the end, so quartiles and positions stop until restart clears ended.
        if (!ended.get()) {
            progressTracker.start();
        }
    }

    protected void stopProgressTracking() {
        progressTracker.stop();
    }

    /**
     * Main thread progress tracker. Polls the player every
     * {@code intervalMs} and performs the following duties:
     *
     * <ul>
     *   <li>Dispatches start, quartile (25 %, 50 %, 75 %) and end callbacks.</li>
     *   <li>Notifies the listener about position updates.</li>
     * </ul>
     */
    private class ProgressTracker implements UiRunnable {

        private final int intervalMs;

        @NonNull
        private final AtomicBoolean running = new AtomicBoolean(false);

        // 0: start, 1: 25 %, 2: 50 %, 3: 75 %, 4: end
        @NonNull
        private final AtomicInteger quartileStage = new AtomicInteger(0);

        public ProgressTracker(int intervalMs) {
            this.intervalMs = intervalMs;
        }

        void start() {
            // Cancels any pending run first, so repeated start calls keep a single polling chain.
            stop();
            running.set(true);
            UiUtils.onUiThread(this);
        }

        void stop() {
            running.set(false);
            UiUtils.cancelOnUiThread(this);
        }

        void resetQuartiles() {
            // Called by restart; stage 0 makes the next playing poll fire onStartReached again.
            quartileStage.set(0);
        }

        @Override
        public void onRun() {
            if (!running.get()) {
                return;
            }
            // Quartiles are checked only while the engine plays; positions are reported on every
            // tick, and notifyPositionChanged drops repeats.
            if (isPlaying()) {
                checkQuartiles();
            }
            notifyPositionChanged(getPosition());
            // Schedules the next poll intervalMs later; the chain ends only through stop.
            UiUtils.onUiThread(this, intervalMs);
        }

        /**
         * Compares the current position to the known duration and triggers quartile
         * milestones when crossed.
         */
        private void checkQuartiles() {
            Long currentPosition = getPosition();
            if (currentPosition == null) {
                return;
            }
            long duration = getDuration();
            if (duration <= 0) {
                return;
            }
            // Percent of the duration played, e.g. 5000 of 20000 ms gives 25.
            float currentPercent = currentPosition * 100F / duration;
            int currentStage = quartileStage.get();
            // Stage n fires once the percent passes n*25 minus 1: stage 0 at any non-negative
            // position, stage 1 above 24 and stage 4 above 99. Only one stage advances per poll,
            // so starting at stage 0 and jumping to 80 percent fires start, 25, 50 and 75 on four
            // consecutive polls.
            if (currentPercent > (currentStage * 25F) - 1F) {
                switch (currentStage) {
                    case 0:
                        notifyStart();
                        break;
                    case 1:
                        notifyFirstQuartile();
                        break;
                    case 2:
                        notifyMidpoint();
                        break;
                    case 3:
                        notifyThirdQuartile();
                        break;
                    case 4:
                        // The last stage ends playback through notifyEnded even if the engine
                        // never reports its own end; stages above 4 match no case.
                        notifyEnded();
                        break;
                }
                quartileStage.incrementAndGet();
            }
        }

    }

    // ──────────────────────────────────────────────────────────────────────────
    // ENGINE EVENTS
    // ──────────────────────────────────────────────────────────────────────────

    /**
     * Forwards errors to the listener decision procedure.
     */
    protected void reportError(@NonNull Throwable throwable) {
        // Always non-fatal, whatever playRequested is.
        notifyError(Error.create(throwable));
    }

    protected void handleThrowable(@NonNull Throwable throwable) {
        // Wraps the throwable in an Error and lets handleError choose fatal or non-fatal.
        handleError(Error.create(throwable));
    }

    /**
     * Invoked from engine callbacks to forward an {@link Error}.
     * Depending on the play state it delegates to {@link #notifyFatalError(Error)}
     * or {@link #notifyError(Error)}.
     */
    protected void handleError(@NonNull Error error) {
        // Before any play request a failure is a plain error; after it the failure is fatal, and
        // notifyFatalError also ends playback.
        if (playRequested) {
            notifyFatalError(error);
        } else {
            notifyError(error);
        }
    }

    protected void onReady() {
        // The duration is refreshed on every ready event, so the quartile math uses the current
        // source.
        updateDuration();
        // Only the first ready event after a start request seeks to savedPositionMs and starts;
        // later ready events just refresh the duration.
        if (seekPending.compareAndSet(true, false)) {
            applyPlayState(true, savedPositionMs);
        }
        // onStarted fires on the first ready event even if playback was never requested.
        notifyStarted();
    }

    protected void onPlaying() {
        notifyPlaying();
        // Polling runs only while the engine reports playing; onPaused stops it.
        startProgressTracking();
    }

    protected void onPaused() {
        notifyPaused();
        stopProgressTracking();
    }

    protected void onVolumeChanged2(@Volume float volume) {
        // Mute state is updated before the volume callback, so a listener sees onMutedChanged
        // first.
        updateMuted(volume);
        notifyVolumeChanged(volume);
    }

    // ──────────────────────────────────────────────────────────────────────────
    // NOTIFY LISTENER CALLBACKS
    // ──────────────────────────────────────────────────────────────────────────

    @Nullable
    private VideoPlayerListener getListener() {
        return userListener;
    }

    protected void notifyStart() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onStartReached(this);
            }
        }
    }

    protected void notifyFirstQuartile() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onFirstQuartile(this);
            }
        }
    }

    protected void notifyMidpoint() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onMidpoint(this);
            }
        }
    }

    protected void notifyThirdQuartile() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onThirdQuartile(this);
            }
        }
    }

    protected void notifyStarted() {
        if (started.compareAndSet(false, true)) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onStarted(this);
            }
        }
    }

    protected void notifyEnded() {
        // compareAndSet makes onEnded fire once per ended phase, whether the end comes from the
        // engine, the last quartile stage or a fatal error.
        if (ended.compareAndSet(false, true)) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onEnded(this);
            }
        }
    }

    protected void notifyPlaying() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onPlaying(this);
            }
        }
    }

    protected void notifyPaused() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onPaused(this);
            }
        }
    }

    protected void notifyResumed() {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onResumed(this);
            }
        }
    }

    protected void reportFatal(@NonNull Throwable throwable) {
        // Always fatal, whatever playRequested is; used when play or restart throws.
        notifyFatalError(Error.create(throwable));
    }

    protected void notifyError(@NonNull Error error) {
        // Errors after the end are dropped.
        if (ended.get()) {
            return;
        }
        VideoPlayerListener listener = getListener();
        if (listener != null) {
            listener.onError(this, error);
        }
    }

    protected void notifyFatalError(@NonNull Error error) {
        // The fatal callback comes first; notifyEnded then sets ended, which silences later
        // progress, state and error callbacks until restart.
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onFatalError(this, error);
            }
            notifyEnded();
        }
    }

    protected void notifyPositionChanged(@Nullable Long currentPosition) {
        // The position is stored even when it is unchanged or playback has ended; only a value
        // that differs from the previous one goes out, so two polls at 5000 ms report once.
        if (currentPosition != null && lastPositionMs.getAndSet(currentPosition) != currentPosition && !ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onPositionChanged(this, currentPosition.longValue());
            }
        }
    }

    protected void notifyMutedChanged(boolean muted) {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onMutedChanged(this, muted);
            }
        }
    }

    protected void notifyVolumeChanged(@Volume float volume) {
        if (!ended.get()) {
            VideoPlayerListener listener = getListener();
            if (listener != null) {
                listener.onVolumeChanged(this, volume);
            }
        }
    }
}
