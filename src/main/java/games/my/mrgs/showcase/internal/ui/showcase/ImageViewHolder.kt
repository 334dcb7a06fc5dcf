/*
 * View holder that shows a banner image with rounded corners and, optionally, a resolution label.
 * On Android P and later, a shadow drawable factory receives the bitmap and the placeholder. On
 * older versions, elevation is set on the view, and either a rounded bitmap drawable or a
 * background placeholder is used. Subclasses may pass another layout, but it must contain the
 * banner view.
 */
package games.my.mrgs.showcase.internal.ui.showcase

import android.os.Build
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.LayoutRes
import androidx.annotation.RestrictTo
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory
import androidx.core.view.ViewCompat

import games.my.mrgs.showcase.R
import games.my.mrgs.showcase.internal.common.ItemViewHolder
import games.my.mrgs.showcase.internal.data.Image
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory

@RestrictTo
internal open class ImageViewHolder @JvmOverloads constructor(
    parent: ViewGroup,
    @LayoutRes layout: Int = R.layout.mrgs_showcase_banner_image
) : ItemViewHolder(parent, layout) {

    /**
     * The !! makes construction fail when the layout has no view with this id.
     */
    @JvmField
    val imageView: ImageView = itemView.findViewById<ImageView>(R.id.banner)!!

    fun setImage(image: Image) {
        val resources = itemView.resources
        // Despite its name, this is a pixel size, not a resource id. It is the corner radius used
        // in both branches.
        val resIdBR = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // image.bitmap is passed even when it is null, together with the placeholder resource.
            val drawable = ShadowBitmapDrawableFactory.create(
                resources,
                image.bitmap,
                R.drawable.mrgs_banner_placeholder
            )
            drawable.setCornerRadius(resIdBR.toFloat())
            imageView.setImageDrawable(drawable)
        } else {
            // Elevation is set only on this branch; from P on, the view's elevation is left
            // untouched.
            val resIdShadow = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius)
            ViewCompat.setElevation(imageView, resIdShadow.toFloat())
            val imageViewBitmap = image.bitmap
            if (imageViewBitmap != null) {
                val drawable = RoundedBitmapDrawableFactory.create(resources, imageViewBitmap)
                drawable.setCornerRadius(resIdBR.toFloat())
                imageView.setImageDrawable(drawable)
            } else {
                // Without a bitmap the placeholder is set as background, and any drawable from an
                // earlier bind is cleared.
                imageView.setImageDrawable(null)
                imageView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner)
            }
        }
    }

    /**
     * ViewStub.inflate replaces the stub in the hierarchy, so the stub is found only on the first
     * call. Later calls skip inflation and only update the text.
     */
    fun setResolution(resolution: String?) {
        val resolutionViewStub = itemView.findViewById<ViewStub>(R.id.resolution_stub)
        if (resolutionViewStub != null) {
            resolutionViewStub.inflate()
        }
        val resolutionView = itemView.findViewById<TextView>(R.id.resolution_text)
        // The ?. skips the update when the layout has no such text view. A null resolution clears
        // the text.
        resolutionView?.text = resolution
    }
}
