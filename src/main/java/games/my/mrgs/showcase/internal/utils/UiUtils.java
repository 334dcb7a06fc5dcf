/*
 * Small window and view helpers: entering immersive full screen, reading colors, drawing a
 * drawable resource into a bitmap and toggling view visibility. Full screen uses the insets
 * controller on Android 11 and later and legacy system UI flags on older versions.
 */
package games.my.mrgs.showcase.internal.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class UiUtils {

    public static void applyFullScreenMode(@Nullable Window window) {
        if (window == null) {
            return;
        }

        // From API 30 the bars are hidden through the insets controller and come back briefly on a
        // swipe.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // From API 35, apps targeting it are drawn edge-to-edge by default, so this call
                // is made only below that.
                WindowCompat.setDecorFitsSystemWindows(window, false);
            }
            WindowInsetsControllerCompat windowInsetsControllerCompat = WindowCompat.getInsetsController(window, window.getDecorView());
            windowInsetsControllerCompat.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsControllerCompat.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            // Older versions get immersive-sticky flags that also lay content out behind the
            // hidden bars.
            window.getDecorView().setSystemUiVisibility(fullScreenFlags());
        }
    }

    public static int getColor(@NonNull Resources resources, @ColorRes int id) {
        // Passing a null theme means theme attributes are not resolved; this overload needs API 23
        // or later.
        return resources.getColor(id, null);
    }

    @Nullable
    public static Bitmap getBitmap(@NonNull Resources resources, @DrawableRes int id, int width, int height) {
        Drawable drawable = ResourcesCompat.getDrawable(resources, id, null);
        if(drawable == null) {
            return null;
        }
        drawable.setBounds(0,0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * true hides every view with GONE, false shows them; null entries are skipped.
     */
    public static void hideIf(boolean condition, @NonNull View... views) {
        for (View view : views) {
            if (view != null) {
                int visibility = condition ? View.GONE : View.VISIBLE;
                view.setVisibility(visibility);
            }
        }
    }

    @SuppressWarnings("deprecation")
    private static int fullScreenFlags() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN;
    }
}
