/*
 * Runs BaseVideoPlayer on a media3 ExoPlayer shown in a PlayerView without controls. The hooks map
 * directly onto ExoPlayer calls, while ExoPlayerListener feeds engine events back to the base
 * class. Playing changes start or stop progress tracking, and the ready state completes pending
 * starts through onReady. The ended state and errors end or fail playback, and volume changes and
 * position jumps become callbacks. Because queryIsReady returns false, every play or restart
 * stops, reloads and prepares the player, and playback then starts from onReady.
 */
package io.bidmachine.rendering.internal.adform.video.player.exo;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

import io.bidmachine.media3.common.MediaItem;
import io.bidmachine.media3.common.PlaybackException;
import io.bidmachine.media3.common.Player;
import io.bidmachine.media3.exoplayer.ExoPlayer;
import io.bidmachine.media3.ui.PlayerView;
import io.bidmachine.rendering.internal.adform.video.player.BaseVideoPlayer;
import io.bidmachine.rendering.utils.Volume;

public class ExoVideoPlayer extends BaseVideoPlayer {

    @NonNull
    private final ExoPlayer player;
    @NonNull
    private final PlayerView playerView;

    public ExoVideoPlayer(@NonNull Context context) {
        super();
        player = new ExoPlayer.Builder(context).build();
        // Registered at construction, so every engine event of this instance reaches the base
        // class.
        player.addListener(new ExoPlayerListener());

        playerView = new PlayerView(context);
        playerView.setPlayer(player);
        // Hide the built-in playback controls.
        playerView.setUseController(false);
    }

    @Override
    @NonNull
    public View getView() {
        return playerView;
    }

    @Override
    protected void loadSource(@NonNull Uri videoUri) {
        MediaItem mediaItem = new MediaItem.Builder()
                .setUri(videoUri)
                .build();
        // Only sets the item; preparing happens separately in preparePlayer0.
        player.setMediaItem(mediaItem);
    }

    @Override
    protected long queryDuration() {
        // ExoPlayer returns C.TIME_UNSET while the duration is unknown, a negative value that
        // checkQuartiles treats as no duration.
        return player.getDuration();
    }

    @Override
    protected boolean queryIsReady() {
        // A constant false makes beginPlayback always take the stop, reload and prepare path.
        return false;
    }

    @Override
    protected boolean queryIsPlaying() {
        return player.isPlaying();
    }

    @Override
    protected long getCurrentPosition() {
        return player.getCurrentPosition();
    }

    @Override
    public void release() {
        // The base cleanup first clears the listener and stops polling, so events raised while the
        // engine releases reach no user listener; the view is then detached from the released
        // player.
        super.release();
        player.release();
        playerView.setPlayer(null);
    }

    @Volume
    @Override
    public float queryVolume() {
        return player.getVolume();
    }

    @Override
    protected void stopPlayer() {
        player.stop();
    }

    @Override
    protected void preparePlayer0() {
        player.prepare();
    }

    @Override
    protected void setPlayerVolume(@Volume float volume) {
        player.setVolume(volume);
    }

    @Override
    protected void applySeek(long positionMs) {
        player.seekTo(positionMs);
    }

    @Override
    protected void startPlayer0() {
        player.play();
    }

    @Override
    protected void pausePlayer() {
        player.pause();
    }

    protected class ExoPlayerListener implements Player.Listener {

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // isPlaying is also false while buffering or after the end, and each of these stops
            // progress polling.
            if (isPlaying) {
                onPlaying();
            } else {
                onPaused();
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            switch (playbackState) {
                case Player.STATE_READY:
                    // Each ready event refreshes the duration; only the first one after a start
                    // request starts playback.
                    onReady();
                    break;
                case Player.STATE_ENDED:
                    // The engine end ends playback even if the quartile polls never reached stage
                    // 4.
                    notifyEnded();
                    break;
            }
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // Fatal or non-fatal depending on whether play was requested.
            handleThrowable(error);
        }

        @Override
        public void onVolumeChanged(@Volume float volume) {
            onVolumeChanged2(volume);
        }

        @Override
        public void onPositionDiscontinuity(
                @NonNull Player.PositionInfo oldPosition,
                @NonNull Player.PositionInfo newPosition,
                int reason) {
            // Seeks and jumps are reported at once rather than at the next poll; the base class
            // drops duplicates.
            notifyPositionChanged(newPosition.positionMs);
        }

    }
}
