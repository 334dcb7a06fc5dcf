// Stand-in for BidMachine's rendering VideoPlayerListener: the playback events a video player reports.
package io.bidmachine.rendering.internal.adform.video.player;

import io.bidmachine.rendering.model.Error;

public interface VideoPlayerListener {
    void onStarted(VideoPlayer player);

    void onStartReached(VideoPlayer player);

    void onFirstQuartile(VideoPlayer player);

    void onMidpoint(VideoPlayer player);

    void onThirdQuartile(VideoPlayer player);

    void onEnded(VideoPlayer player);

    void onPlaying(VideoPlayer player);

    void onPaused(VideoPlayer player);

    void onResumed(VideoPlayer player);

    void onError(VideoPlayer player, Error error);

    void onFatalError(VideoPlayer player, Error error);

    void onPositionChanged(VideoPlayer player, long positionMs);

    void onMutedChanged(VideoPlayer player, boolean muted);

    void onVolumeChanged(VideoPlayer player, float volume);
}
