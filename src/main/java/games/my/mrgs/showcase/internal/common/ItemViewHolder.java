/*
 * Holds one row view that is inflated from a layout resource against the RecyclerView parent.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(@NonNull ViewGroup root, @LayoutRes int layoutId) {
        // Passing false for attachToRoot applies the parent's layout params without adding the
        // view, because RecyclerView attaches rows itself.
        super(LayoutInflater.from(root.getContext()).inflate(layoutId, root, false));
    }

}
