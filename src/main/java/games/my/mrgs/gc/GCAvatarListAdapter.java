/*
 * Binds each campaign position of GCDataModel to an avatar row for the controller's avatar list. A
 * bind shows the cached bitmap, plus the bonus spot when the model reports a bonus, or asks the
 * model to load it and hides the row. When that load finishes, the model notifies the controller,
 * which calls notifyItemChanged for that position so the row is bound again. Taps are forwarded to
 * OnItemClickListener with the adapter position.
 */
package games.my.mrgs.gc;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.utils.optional.Optional;

/**
 * Avatar list recycler adapter implementation.
 * <p>
 * Represents the horizontal or vertical list of avatars.
 */
@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GCAvatarListAdapter extends RecyclerView.Adapter<GCAvatarListAdapter.GCAvatarViewHolder> {

    private final GCDataModel model;
    private final GCAvatarListAdapter.OnItemClickListener listener;

    public GCAvatarListAdapter(GCDataModel model, GCAvatarListAdapter.OnItemClickListener listener) {
        this.model = model;
        this.listener = listener;
    }

    @NonNull
    @Override
    public GCAvatarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated without attaching to the parent, as RecyclerView requires; the spot and avatar
        // image views are looked up once here and kept in the holder.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gcslider_avatar, parent, false);

        final GCAvatarViewHolder holder = new GCAvatarViewHolder(view, listener);
        holder.setSpot((ImageView)view.findViewById(R.id.spot));
        holder.setAvatar((ImageView)view.findViewById(R.id.avatar));

        return holder;
    }

    @Override
    public void onBindViewHolder(GCAvatarViewHolder holder, int position) {

        // A missing bitmap hides the row with GONE so it takes no space; every bind repeats the
        // load request until the bitmap exists.
        final Optional<Bitmap> avatar = model.getAvatarAtPosition(position);

        if (avatar.isPresent()) {
            holder.getAvatar().setImageBitmap(avatar.get());
            holder.itemView.setVisibility(View.VISIBLE);
            // The spot marks a position whose bonus is available and is removed from layout
            // otherwise.
            holder.spot.setVisibility(model.isBonusAvailable(position) ? View.VISIBLE : View.GONE);
        } else {
            model.loadAvatar(position);
            holder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // The count comes from the model, so row positions are the model's campaign positions.
        return model.getItemsCount();
    }

    //----------------------------------------------------------------------------------------------

    static class GCAvatarViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private OnItemClickListener clickListener;
        private ImageView spot;
        private ImageView avatar;

        GCAvatarViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            this.clickListener = listener;
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the item is being
            // removed or the data changed before layout; the listener receives it unchanged.
            clickListener.onAvatarItemClick(getAdapterPosition());
        }

        public void setSpot(ImageView spot) {
            this.spot = spot;
        }

        public void setAvatar(ImageView avatar) {
            this.avatar = avatar;
        }

        public ImageView getAvatar() {
            return this.avatar;
        }
    }

    //----------------------------------------------------------------------------------------------

    public interface OnItemClickListener {
        void onAvatarItemClick(int position);
    }
}
