/*
 * API 21 subclass that places the bitmap with the platform Gravity.apply using a fixed
 * left-to-right direction. It reports an outline matching the rounded rectangle that draw paints.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.annotation.RestrictTo;

@RequiresApi(21)
@RestrictTo(RestrictTo.Scope.LIBRARY)
class ShadowBitmapDrawable21 extends ShadowBitmapDrawable {

    protected ShadowBitmapDrawable21(Resources res, Bitmap bitmap, @DrawableRes int placeholderId) {
        super(res, bitmap, placeholderId);
    }

    @Override
    public void getOutline(@NonNull Outline outline) {
        // Placement is refreshed first, because the outline can be requested after a bounds change
        // before any draw. The outline then uses the new mDstRect and the current corner radius.
        updateDstRect();
        outline.setRoundRect(mDstRect, getCornerRadius());
    }

    @Override
    void gravityCompatApply(int gravity, int w, int h, Rect container, Rect outRect) {
        Gravity.apply(gravity, w, h, container, outRect, View.LAYOUT_DIRECTION_LTR);
    }
}
