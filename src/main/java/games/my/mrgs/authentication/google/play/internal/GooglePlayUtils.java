/*
 * Static helpers for the Google Play Games login module: choosing its parameters from either typed
 * module params or the "GoogleGames" JSON config, turning a Play Games Player into an MRGSUser
 * under the provider name "google_play_games", and drawing any Drawable into a Bitmap.
 * MRGSGooglePlayGameModule calls findGoogleParams during init, and a null result there leaves the
 * module switched off.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
final class GooglePlayUtils {

    @Nullable
    static MRGSGooglePlayGamesParams findGoogleParams(@NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                      @NonNull Map<String, JSONObject> jsonConfigs) {
        // Typed params win: when the map has a key for MRGSGooglePlayGamesParams, the JSON config
        // is not read at all, even if that key maps to null.
        if (moduleParams.containsKey(MRGSGooglePlayGamesParams.class)) {
            return (MRGSGooglePlayGamesParams) moduleParams.get(MRGSGooglePlayGamesParams.class);
        } else {
            return parseGoogleGames(jsonConfigs.get("GoogleGames"));
        }
    }

    /**
     *
     * @param params json configuration of GooglePlayGames
     * @return MRGSGooglePlayGames params or null if config is missing or not enabled.
     */
    @Nullable
    @VisibleForTesting
     static MRGSGooglePlayGamesParams parseGoogleGames(@Nullable JSONObject params) {
        if (params == null) {
            return null;
        }
        // A config without an "enable" key counts as disabled, so {"clientId":"x"} on its own
        // yields null.
        boolean isEnabled = params.optBoolean("enable", false);
        if (!isEnabled) {
            return null;
        }
        // A missing "clientId" is passed on as the empty string that optString returns, not as
        // null.
        String clientId = params.optString("clientId");
        return MRGSGooglePlayGamesParams.init(clientId);
    }

    @NonNull
    public static MRGSUser toMRGSUser(@NonNull Player player) {
        String iconUrl = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        //noinspection deprecation
        String hiResIconUrl = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";
        // Prefers the high-resolution image and falls back to the normal icon; if both are
        // missing, the avatar URL is empty.
        String avatarUrl = MRGSStringUtils.isNotEmpty(hiResIconUrl) ? hiResIconUrl : iconUrl;
        return AuthUser
                .builder(player.getPlayerId(), "google_play_games")
                .withFullName(player.getDisplayName())
                .withAvatarUrl(avatarUrl)
                .build();
    }

    @NonNull
    public static Bitmap toBitmap(@NonNull Drawable drawable) {
        // A BitmapDrawable that has a backing bitmap is returned as is, with no copy, so the
        // caller shares that Bitmap with the drawable.
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size (a ColorDrawable, for example, reports -1) are drawn
        // into a 1x1 bitmap instead.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(
                    drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        Canvas canvas = new Canvas(bitmap);
        // Overwrites the drawable's own bounds with the canvas size before drawing.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
