// Stand-in for BidMachine's rendering SurfaceListener: a surface texture listener whose size-changed and updated callbacks default to the bodies in SurfaceListener$_CC.
package io.bidmachine.rendering.internal.adform.video.player;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

public interface SurfaceListener extends TextureView.SurfaceTextureListener {
    @Override
    default void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        SurfaceListener$_CC.$default$onSurfaceTextureSizeChanged(this, surface, width, height);
    }

    @Override
    default void onSurfaceTextureUpdated(SurfaceTexture surface) {
        SurfaceListener$_CC.$default$onSurfaceTextureUpdated(this, surface);
    }
}
