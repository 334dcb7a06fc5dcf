/*
 * Static no-op bodies for the SurfaceListener size-changed and frame-updated callbacks; each takes
 * the listener as its first argument and does nothing.
 */
package io.bidmachine.rendering.internal.adform.video.player;

import android.graphics.SurfaceTexture;

import androidx.annotation.NonNull;

public final class SurfaceListener$_CC {
    public static void $default$onSurfaceTextureSizeChanged(SurfaceListener _this, @NonNull SurfaceTexture surface, int width, int height) {
    }

    public static void $default$onSurfaceTextureUpdated(SurfaceListener _this, @NonNull SurfaceTexture surface) {
    }
}
