/*
 * Draws a bitmap into its bounds with a drop shadow and optional rounded or circular corners.
 * While no bitmap is set, it falls back to a placeholder resource. The bitmap becomes a clamped
 * shader when it is set. Bounds changes only raise a dirty flag; draw recomputes the destination
 * rectangle and shader matrix in updateDstRect, then paints the shadow and then the image. Gravity
 * placement comes from gravityCompatApply, which a subclass supplies. Alpha, color filter,
 * dithering and filtering act on the image paint only.
 */
package games.my.mrgs.showcase.internal.ui.graphics;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.utils.UiUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ShadowBitmapDrawable extends Drawable {

    final Resources mRes;@Nullable Bitmap mBitmap;
    /**
     * -1 means no placeholder; draw decodes a placeholder only when this differs from -1.
     */
    @DrawableRes
    int mPlaceholderId = -1;
    private int mTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
    private int mBitmapWidth;
    private int mBitmapHeight;
    private BitmapShader mBitmapShader;
    private int mGravity = Gravity.FILL;
    /**
     * mPaint carries the bitmap shader and the caller's settings; mShadowPaint only draws the
     * shadow layer beneath the image.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);private final Paint mShadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Matrix mShaderMatrix = new Matrix();
    final Rect mDstRect = new Rect();   // Gravity.apply() sets this
    private final RectF mDstRectF = new RectF();
    /**
     * Dirty flag for placement. It is true at start and after every bounds change, and is cleared
     * once updateDstRect has placed mDstRect.
     */
    private boolean mApplyGravity = true;
    private boolean mIsCircular;
    private float mCornerRadius;

    /**
     * Density is read before the shader is created because computeBitmapSize scales the bitmap by
     * mTargetDensity.
     */
    ShadowBitmapDrawable(Resources res, Bitmap bitmap) {
        mRes = res;

        if (res != null) {
            mTargetDensity = res.getDisplayMetrics().densityDpi;
        }
        createBitmapShader(bitmap);
    }

    /**
     * Create drawable from existing bitmap instance, with a placeholder used while the bitmap is missing.
     */
    ShadowBitmapDrawable(Resources res, Bitmap bitmap, @DrawableRes int placeholderId) {
        this(res, bitmap);
        mPlaceholderId = placeholderId;
    }

    private void computeBitmapSize() {
        mBitmapWidth = mBitmap.getScaledWidth(mTargetDensity);
        mBitmapHeight = mBitmap.getScaledHeight(mTargetDensity);
    }

    @Override
    public void setFilterBitmap(boolean filter) {
        mPaint.setFilterBitmap(filter);
        invalidateSelf();
    }

    @Override
    public void setDither(boolean dither) {
        mPaint.setDither(dither);
        invalidateSelf();
    }

    /**
     * In the circular case, the bitmap is placed as a square of its shorter side, then inset to a
     * centred square. Example: a 200x120 destination gives radius 120, insets 40 and 0, and a
     * corner radius of 60. The shader matrix maps bitmap pixels onto mDstRectF by a translation
     * and a scale; a 100 px wide bitmap in a 300 px wide rectangle scales by 3.
     */
    void updateDstRect() {
        if (mApplyGravity) {
            if (mIsCircular) {
                final int minDimen = Math.min(mBitmapWidth, mBitmapHeight);
                gravityCompatApply(mGravity, minDimen, minDimen,
                        getBounds(), mDstRect);
                final int radius = Math.min(mDstRect.width(), mDstRect.height());
                final int left = Math.max(0, (mDstRect.width() - radius) / 2);
                final int top = Math.max(0, (mDstRect.height() - radius) / 2);
                mDstRect.inset(left, top);

                mCornerRadius = 0.5f * radius;
            } else {
                gravityCompatApply(mGravity, mBitmapWidth, mBitmapHeight,
                        getBounds(), mDstRect);
            }

            mDstRectF.set(mDstRect);

            if (mBitmapShader != null) {
                final Matrix matrix = mShaderMatrix;
                matrix.setTranslate(mDstRectF.left, mDstRectF.top);
                matrix.preScale(mDstRectF.width() / mBitmap.getWidth(), mDstRectF.height() / mBitmap.getHeight());
                mBitmapShader.setLocalMatrix(matrix);
                mPaint.setShader(mBitmapShader);
            }

            mApplyGravity = false;
        }
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Bitmap bitmap = mBitmap;

        // A missing bitmap is replaced by the placeholder, decoded at the current bounds size and
        // stored as mBitmap, so later draws reuse it.
        if (bitmap == null && mPlaceholderId != -1) {
            final int width = getBounds().width();
            final int height = getBounds().height();
            bitmap = UiUtils.getBitmap(mRes, mPlaceholderId, width, height);
            createBitmapShader(bitmap);
        }

        if (bitmap == null) {
            return;
        }

        // This must run before the shadow setup, because the shadow offset depends on mDstRectF's
        // height.
        updateDstRect();

        final float radius = mRes.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius);
        // A wider-than-tall bitmap gets a shadow offset of 5.2% of the drawn height, any other
        // shape 1%. For a 200 px tall destination that is 10.4 px versus 2 px.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            final float offset = mDstRectF.height() * 0.052f;
            mShadowPaint.setShadowLayer(radius, 0, offset, UiUtils.getColor(mRes, R.color.mrgs_banner_shadow_dark_40));
        } else {
            final float offset = mDstRectF.height() * 0.01f;
            mShadowPaint.setShadowLayer(radius, 0, offset, UiUtils.getColor(mRes, R.color.mrgs_banner_shadow_dark_40));
        }

        // With a shader, the image is drawn as a rounded rectangle so its corners clip. Without
        // one, drawBitmap scales it into mDstRect with square corners, while the shadow stays
        // rounded.
        final Shader bitmapShader = mPaint.getShader();
        if (bitmapShader == null) {
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mShadowPaint);
            canvas.drawBitmap(bitmap, null, mDstRect, mPaint);
        } else {
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mShadowPaint);
            canvas.drawRoundRect(mDstRectF, mCornerRadius, mCornerRadius, mPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        if (alpha != mPaint.getAlpha()) {
            mPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public int getAlpha() {
        return mPaint.getAlpha();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public ColorFilter getColorFilter() {
        return mPaint.getColorFilter();
    }

    /**
     * Uses integer division: sides 100 and 61 give 61 / 2 = 30.
     */
    private void updateCircularCornerRadius() {
        mCornerRadius = Math.min(mBitmapHeight, mBitmapWidth) / 2;
    }

    /**
     * Switches away from circular mode. A radius above 0.05 keeps the shader so draw clips the
     * corners; a smaller radius clears it so draw uses drawBitmap. An unchanged radius returns
     * early without invalidating.
     */
    public void setCornerRadius(float cornerRadius) {
        if (mCornerRadius == cornerRadius) {
            return;
        }

        mIsCircular = false;
        if (isGreaterThanZero(cornerRadius)) {
            mPaint.setShader(mBitmapShader);
        } else {
            mPaint.setShader(null);
        }
        mCornerRadius = cornerRadius;
        invalidateSelf();
    }

    private static boolean isGreaterThanZero(float radius) {
        return radius > 0.05f;
    }

    /**
     * Only marks placement dirty; the rectangle is recomputed on the next draw or outline request.
     */
    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (mIsCircular) {
            updateCircularCornerRadius();
        }
        mApplyGravity = true;
    }

    public float getCornerRadius() {
        return mCornerRadius;
    }

    @Override
    public int getIntrinsicWidth() {
        return mBitmapWidth;
    }

    @Override
    public int getIntrinsicHeight() {
        return mBitmapHeight;
    }

    /**
     * Opaque only with FILL gravity, no circle, a bitmap without alpha, full paint alpha and a
     * radius of at most 0.05. Any other case may leave transparent pixels.
     */
    @Override
    public int getOpacity() {
        if (mGravity != Gravity.FILL || mIsCircular) {
            return PixelFormat.TRANSLUCENT;
        }

        if (mBitmap == null || mBitmap.hasAlpha() || mPaint.getAlpha() < 255
                || isGreaterThanZero(mCornerRadius)) {
            return PixelFormat.TRANSLUCENT;
        }

        return PixelFormat.OPAQUE;
    }

    // Overridden by subclasses; the base class has no gravity implementation.
    void gravityCompatApply(int gravity, int w, int h, Rect container,
                            Rect outRect) {
        throw null;
    }

    /**
     * Keeps mBitmap, the scaled sizes and the shader in step. Null sets both sizes to -1 and drops
     * the shader.
     */
    private void createBitmapShader(@Nullable Bitmap bitmap) {
        mBitmap = bitmap;
        if (mBitmap != null) {
            computeBitmapSize();
            mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        } else {
            mBitmapHeight = mBitmapWidth = -1;
            mBitmapShader = null;
        }
    }
}
