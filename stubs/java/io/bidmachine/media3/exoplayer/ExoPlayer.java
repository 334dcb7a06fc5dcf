// Stand-in for media3's ExoPlayer (as BidMachine repackages it): a player without decoders that keeps its media, state, position and volume and reports their changes.
package io.bidmachine.media3.exoplayer;

import android.content.Context;

import io.bidmachine.media3.common.MediaItem;
import io.bidmachine.media3.common.Player;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private MediaItem mediaItem;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean playing;
    private long positionMs;
    private float volume = 1F;

    private ExoPlayer() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public ExoPlayer build() {
            return new ExoPlayer();
        }
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        positionMs = 0;
    }

    public void prepare() {
        if (mediaItem != null && state != STATE_READY) {
            // Jumps straight to STATE_READY with no STATE_BUFFERING step, unlike media3.
            setState(STATE_READY);
            updatePlaying();
        }
    }

    public void play() {
        playWhenReady = true;
        updatePlaying();
    }

    public void pause() {
        playWhenReady = false;
        updatePlaying();
    }

    public void stop() {
        setState(STATE_IDLE);
        updatePlaying();
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void seekTo(long positionMs) {
        PositionInfo old = new PositionInfo(this.positionMs);
        this.positionMs = positionMs;
        for (Listener listener : listeners) {
            listener.onPositionDiscontinuity(old, new PositionInfo(positionMs), DISCONTINUITY_REASON_SEEK);
        }
    }

    /**
     * Any value is kept as given; media3 clamps the volume to 0..1.
     */
    public void setVolume(float volume) {
        if (this.volume == volume) return;
        this.volume = volume;
        for (Listener listener : listeners) {
            listener.onVolumeChanged(volume);
        }
    }

    public float getVolume() {
        return volume;
    }

    /** No media is decoded, so the length stays unknown: 0. */
    public long getDuration() {
        return 0;
    }

    public long getCurrentPosition() {
        // Moves only through seekTo and setMediaItem, never while playing, so STATE_ENDED is never
        // reached, unlike media3.
        return positionMs;
    }

    public boolean isPlaying() {
        return playing;
    }

    private void setState(int state) {
        if (this.state == state) return;
        this.state = state;
        for (Listener listener : listeners) {
            listener.onPlaybackStateChanged(state);
        }
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now == playing) return;
        playing = now;
        for (Listener listener : listeners) {
            listener.onIsPlayingChanged(now);
        }
    }
}
