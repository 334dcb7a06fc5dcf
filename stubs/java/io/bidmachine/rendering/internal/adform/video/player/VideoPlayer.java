// Stand-in for BidMachine's rendering VideoPlayer: what its ad views call on a video player.
package io.bidmachine.rendering.internal.adform.video.player;

import android.net.Uri;
import android.view.View;

public interface VideoPlayer {
    View getView();

    void setVideoUri(Uri videoUri);

    void setListener(VideoPlayerListener listener);

    void mute(Integer position);

    void unmute(Integer position);

    long getDuration();

    float getVolume();

    void restart();

    void play();

    void prepare();

    void pause();

    void suspendPlayback();

    void release();
}
