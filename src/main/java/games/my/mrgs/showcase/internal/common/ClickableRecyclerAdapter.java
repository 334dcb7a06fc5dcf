/*
 * Gives RecyclerView adapters one optional item-click callback. Each bind puts a click listener on
 * the row view, and a click forwards the view and the holder's binding position to whatever
 * listener is set at that moment.
 */
package games.my.mrgs.showcase.internal.common;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class ClickableRecyclerAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemClickListener {
        void onItemClick(@NonNull View view, int position);
    }

    @Nullable
    private OnItemClickListener onItemClickListener;

    @CallSuper
    @Override
    public void onBindViewHolder(@NonNull final VH holder, int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) {
                    // The position is read when the click happens, not taken from the bind
                    // argument, so it reflects the holder's current binding position.
                    onItemClickListener.onItemClick(view, holder.getBindingAdapterPosition());
                }
            }
        });
    }

    public void setItemClickListener(@Nullable OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

}
