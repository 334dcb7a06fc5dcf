/*
 * Shows three fixed placeholder banner cells in a recycler list, each drawn with the placeholder
 * artwork and the showcase banner corner radius. On Android P and later, rounded corners come from
 * a ShadowBitmapDrawable; older versions use view elevation for the shadow and a background
 * resource that is already rounded.
 */
package games.my.mrgs.showcase.internal.data;

import android.content.res.Resources;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.view.ViewCompat;

import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawable;
import games.my.mrgs.showcase.internal.ui.graphics.ShadowBitmapDrawableFactory;
import games.my.mrgs.showcase.internal.ui.showcase.ImageViewHolder;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class PlaceholderAdapter extends ClickableRecyclerAdapter<ImageViewHolder> {

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        return new ImageViewHolder(parent);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);

        View view = holder.itemView;
        Resources resources = view.getContext().getResources();
        final float radius = resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_corner_radius);

        // From API 28 the drawable itself carries the corner radius; below that, elevation
        // supplies the shadow and a background resource supplies the corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ShadowBitmapDrawable drawable = ShadowBitmapDrawableFactory.create(resources, null, R.drawable.mrgs_banner_placeholder);
            drawable.setCornerRadius(radius);
            holder.imageView.setImageDrawable(drawable);
        } else {
            ViewCompat.setElevation(holder.imageView, resources.getDimensionPixelSize(R.dimen.mrgs_showcase_banner_shadow_radius));
            holder.imageView.setBackgroundResource(R.drawable.mrgs_banner_placeholder_corner);
        }
    }

    @Override
    public int getItemCount() {
        // The count is constant and does not depend on any campaign data.
        return 3;
    }

}
