// Stand-in for media3's PlayerView (as BidMachine repackages it): a plain view that holds its player.
package io.bidmachine.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import io.bidmachine.media3.common.Player;

public class PlayerView extends FrameLayout {
    private Player player;
    private boolean useController = true;

    public PlayerView(Context context) {
        super(context);
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /**
     * Only stored; no controls are drawn, unlike media3's PlayerView.
     */
    public void setUseController(boolean useController) {
        this.useController = useController;
    }
}
