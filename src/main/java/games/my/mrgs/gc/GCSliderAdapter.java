/*
 * RecyclerView adapter that shows game cards from a GCDataModel in a slider that scrolls either
 * horizontally or vertically. onCreateViewHolder inflates a card and scales it so it fills the
 * parent's cross axis minus margins. It keeps that factor in the holder's diff and applies it to
 * the inner views' sizes, margins, padding and text. onBindViewHolder asks the model for the
 * card's bitmaps and starts loads for any that are missing, keeping the card hidden until all are
 * present. After that it fills the title, rating, install status, two-colour time lines and the
 * bonus button. Colours, Resources and Context are cached in fields by onCreateViewHolder and then
 * read by onBindViewHolder.
 */
package games.my.mrgs.gc;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.utils.GCStringUtils;
import games.my.mrgs.utils.optional.Optional;

@RestrictTo(RestrictTo.Scope.LIBRARY)
@Deprecated
public class GCSliderAdapter extends RecyclerView.Adapter<GCSliderAdapter.GCSliderViewHolder> {

    /**
     * Supplies every value shown on a card, and also keeps a per-position "completely loaded" flag
     * that onBindViewHolder sets and reads.
     */
    final private GCDataModel model;

    public interface OnItemClickListener {
        void onSliderItemClick(int position);
    }

    /**
     * Handed to every view holder, which forwards taps on the whole card to it.
     */
    final private OnItemClickListener listener;
    /**
     * Gap kept around each card. It is subtracted from the parent's pixel size, so it is treated
     * as pixels.
     */
    final private int margin;

    /**
     * These four are overwritten each time a holder is created, from the parent's context.
     * onBindViewHolder relies on them being set.
     */
    private int midnightBlue;
    private int shinyBlue;
    private Resources resources;
    private Context context;

    /**
     * View type codes returned by getItemViewType. onCreateViewHolder uses them to give the first
     * and last cards centring margins.
     */
    final private int FIRST_ITEM = 0;
    final private int LAST_ITEM = 1;
    final private int DEFAULT_ITEM = 2;

    public GCSliderAdapter(GCDataModel model, OnItemClickListener listener, int margin) {
        this.model = model;
        this.listener = listener;
        this.margin = margin;
    }

    /**
     * Caches the card's child views once, so binding does not repeat the findViewById lookups.
     */
    static class GCSliderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView background;
        ImageView avatar;
        TextView title;
        RatingBar ratingBar;
        TextView description;
        TextView button;

        TextView registerTime;
        TextView loginTime;

        View gameStat;
        TextView gameStatus;
        ImageView statusEnd;

        OnItemClickListener clickListener;
        /**
         * Scale factor computed in onCreateViewHolder for this card. It is reused to size the
         * bonus icon when that icon has to be loaded.
         */
        float diff;

        GCSliderViewHolder(View itemView, OnItemClickListener listener) {
            super(itemView);
            clickListener = listener;
            itemView.setOnClickListener(this);

            background = itemView.findViewById(R.id.background);
            avatar = itemView.findViewById(R.id.avatar);
            title = itemView.findViewById(R.id.game_title);
            ratingBar = itemView.findViewById(R.id.rating);
            button = itemView.findViewById(R.id.bonus_button);
            description = itemView.findViewById(R.id.game_description);

            registerTime = itemView.findViewById(R.id.game_registered);
            loginTime = itemView.findViewById(R.id.game_last_login);

            gameStat = itemView.findViewById(R.id.game_stat);
            gameStatus = itemView.findViewById(R.id.game_status);
            statusEnd = itemView.findViewById(R.id.gc_end);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can return RecyclerView.NO_POSITION (-1) while the item is being
            // removed or laid out. The value is passed on unchanged.
            clickListener.onSliderItemClick(getAdapterPosition());
        }

    }

    @NonNull
    @Override
    public GCSliderViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // The parent is cast to RecyclerView, so a layout manager must already be set. Its scroll
        // direction decides which axis the card is scaled to.
        boolean isHorizontal = ((RecyclerView) parent).getLayoutManager().canScrollHorizontally();

        int screenWidth = parent.getWidth();
        int screenHeight = parent.getHeight();

        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
        View itemView;
        itemView = layoutInflater.inflate(R.layout.gcslider_item, parent, false);

        final GCSliderViewHolder holder = new GCSliderViewHolder(itemView, listener);

        // The item was inflated with the parent and attachToRoot false, so these are
        // RecyclerView.LayoutParams holding the XML width and height in pixels. Those sizes are
        // the base for scaling.
        ViewGroup.MarginLayoutParams layoutParams =
                (RecyclerView.LayoutParams) itemView.getLayoutParams();

        if (!isHorizontal) { // vertical list: scale to fit the parent's width
            // Example: parent width 1080, margin 20 and XML width 520 give diff = (1080 - 40) /
            // 520 = 2.0. The card becomes 1040 wide and its height doubles.
            holder.diff = ((float) screenWidth - 2 * margin) / layoutParams.width;
            layoutParams.width = (int) (layoutParams.width * holder.diff);

            layoutParams.height *= holder.diff;

            if (viewType == FIRST_ITEM) { // first item
                // Centres the first card. With a parent height of 1920 and a card height of 800,
                // topMargin = 560, so the first card can rest in the middle. The last card gets
                // the same space below it.
                layoutParams.topMargin = (screenHeight - layoutParams.height) / 2;
                layoutParams.bottomMargin = margin;
            } else if (viewType == LAST_ITEM) { // last item
                layoutParams.topMargin  = margin;
                layoutParams.bottomMargin = (screenHeight - layoutParams.height) / 2;
            } else {
                layoutParams.topMargin  = margin;
                layoutParams.bottomMargin = margin;
            }

            layoutParams.leftMargin  = margin;
            layoutParams.rightMargin = margin;
        } else { // horizontal list: scale to fit the parent's height
            // Same scaling on the other axis. Example: parent height 600, margin 20 and XML height
            // 280 give diff = 2.0.
            holder.diff = ((float) screenHeight - 2 * margin) / layoutParams.height;
            layoutParams.height = (int) (layoutParams.height * holder.diff);

            layoutParams.width *= holder.diff;

            if (viewType == FIRST_ITEM) { // first item
                // With a parent width of 1080 and a card width of 500, leftMargin = 290, which
                // lets the first card sit centred horizontally.
                layoutParams.leftMargin  = (screenWidth - layoutParams.width) / 2;
                layoutParams.rightMargin = margin;
            } else if (viewType == LAST_ITEM) { // last item
                layoutParams.leftMargin  = margin;
                layoutParams.rightMargin = (screenWidth - layoutParams.width) / 2;
            } else {
                layoutParams.leftMargin  = margin;
                layoutParams.rightMargin = margin;
            }

            layoutParams.topMargin  = margin;
            layoutParams.bottomMargin = margin;
        }

        itemView.setLayoutParams(layoutParams);

        //descr in item offering
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)holder.description.getLayoutParams();
        // Every inner dimension is multiplied by the same diff so the card keeps its proportions.
        // The compound *= on int fields truncates toward zero.
        params.height *= holder.diff;
        holder.description.setPadding(
                (int)(holder.description.getPaddingLeft() * holder.diff),
                holder.description.getPaddingTop(),
                (int)(holder.description.getPaddingRight() * holder.diff),
                holder.description.getPaddingBottom()
        );
        float descriptionTextSize = holder.description.getTextSize();
        // getTextSize returns pixels, so the scaled size is set in COMPLEX_UNIT_PX. Any other unit
        // would apply the density conversion a second time.
        holder.description.setTextSize(TypedValue.COMPLEX_UNIT_PX,  descriptionTextSize * holder.diff);
        holder.description.setLayoutParams(params);

        //avatar in item offering
        params = (RelativeLayout.LayoutParams)holder.avatar.getLayoutParams();
        params.height *= holder.diff;
        params.width *= holder.diff;
        params.leftMargin *= holder.diff;
        params.topMargin *= holder.diff;
        holder.avatar.setLayoutParams(params);
        //rating in item offering
        params = (RelativeLayout.LayoutParams)holder.ratingBar.getLayoutParams();
        params.leftMargin *= holder.diff;
        holder.ratingBar.setLayoutParams(params);

        //title in item offering
        params = (RelativeLayout.LayoutParams)holder.title.getLayoutParams();
        params.leftMargin *= holder.diff;
        params.topMargin *= holder.diff;
        holder.title.setLayoutParams(params);
        float title = holder.title.getTextSize();
        holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title * holder.diff);

        //play in item offering
        params = (RelativeLayout.LayoutParams)holder.button.getLayoutParams();
        params.height *= holder.diff;
        params.width *= holder.diff;
        params.bottomMargin *= holder.diff;
        float b = holder.button.getTextSize();
        holder.button.setTextSize(TypedValue.COMPLEX_UNIT_PX, b * holder.diff);
        holder.button.setLayoutParams(params);

        //texts in item offering
        params = (RelativeLayout.LayoutParams)holder.gameStatus.getLayoutParams();
        params.height *= holder.diff;
        params.topMargin *= holder.diff;
        holder.gameStatus.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams)holder.statusEnd.getLayoutParams();
        params.height *= holder.diff;
        params.width *= holder.diff;
        params.topMargin *= holder.diff;
        holder.statusEnd.setLayoutParams(params);

        float d = holder.gameStatus.getTextSize();
        holder.gameStatus.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * holder.diff);
        d = holder.registerTime.getTextSize();
        holder.registerTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * holder.diff);
        d = holder.loginTime.getTextSize();
        holder.loginTime.setTextSize(TypedValue.COMPLEX_UNIT_PX, d * holder.diff);

        holder.registerTime.setPadding(
                (int)(holder.registerTime.getPaddingLeft() * holder.diff),
                holder.registerTime.getPaddingTop(),
                (int)(holder.registerTime.getPaddingRight() * holder.diff),
                holder.registerTime.getPaddingBottom()
        );

        holder.loginTime.setPadding(
                (int)(holder.loginTime.getPaddingLeft() * holder.diff),
                holder.loginTime.getPaddingTop(),
                (int)(holder.loginTime.getPaddingRight() * holder.diff),
                holder.loginTime.getPaddingBottom()
        );

        // Colours for the two halves of the register and login lines are written by
        // setTwoColorText during binding.
        midnightBlue = parent.getContext().getResources().getColor(R.color.midnight_blue);
        shinyBlue = parent.getContext().getResources().getColor(R.color.shiny_blue);

        resources = parent.getContext().getResources();
        context = parent.getContext();

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull GCSliderViewHolder holder, final int position) {

        Optional<Bitmap> avatar = model.getAvatarAtPosition(position);
        Optional<Bitmap> background = model.getImageAtPosition(position);
        Optional<Bitmap> bonusIcon = model.getBonusIconAtPosition(position);

        // Assumes the card is complete. Each missing bitmap below starts its load and clears the
        // flag.
        model.setCompleteLoaded(position, true);
        // Tags the card view with its position as a string.
        holder.itemView.setTag(String.valueOf(position));

        if (avatar.isPresent()) {
            holder.avatar.setImageBitmap(avatar.get());
        } else {
            model.loadAvatar(position);
            model.setCompleteLoaded(position, false);
        }

        if (background.isPresent()) {
            holder.background.setImageBitmap(background.get());
        } else {
            model.loadImage(position);
            model.setCompleteLoaded(position, false);
        }

        // A bonus icon counts as missing only when the model says the card has one. The icon is
        // loaded at this card's scale factor.
        if (model.hasBonusIcon(position) && !bonusIcon.isPresent()) {
            model.loadBonusIconAtPosition(position, holder.diff);
            model.setCompleteLoaded(position, false);
        }

        // An incomplete card is hidden and left unfilled. It stays GONE until a later bind finds
        // all of its bitmaps present.
        if (model.isCompleteLoaded(position)) {
            holder.itemView.setVisibility(View.VISIBLE);
            // The stat block starts hidden and is shown only for registered games, unless a bonus
            // hides it again.
            holder.gameStat.setVisibility(View.GONE);
        } else {
            holder.itemView.setVisibility(View.GONE);
            return;
        }

        holder.title.setText(model.getTitle(position));
        holder.description.setText(model.getDescription(position));
        holder.ratingBar.setRating(model.getRating(position));

        if (model.isRegistered(position)) {
            holder.gameStat.setVisibility(View.VISIBLE);
            holder.gameStatus.setText(resources.getString(R.string.installed_game));
            String registered = GCStringUtils.formatRegisterTime(
                    model.getRegisteredTime(position),
                    false,
                    resources);
            String lastLogin = GCStringUtils.formatRegisterTime(
                    model.getLastLoginTime(position),
                    true,
                    resources);
            // Each line puts the trimmed formatted time in shiny blue, followed by its label in
            // midnight blue on the next line.
            setTwoColorText(registered.trim(),
                    shinyBlue, resources.getString(R.string.already_in_game),
                    midnightBlue, holder.registerTime);
            setTwoColorText(lastLogin.trim(),
                    shinyBlue, resources.getString(R.string.last_login),
                    midnightBlue, holder.loginTime);
        } else {
            holder.gameStatus.setText(resources.getString(R.string.new_game));
        }

        // An available bonus takes the place of the stat block, even for a registered game.
        if (model.isBonusAvailable(position)) {
            holder.gameStat.setVisibility(View.GONE);
            holder.button.setVisibility(View.VISIBLE);

            String buttonTxt = model.getBonusTitle(position);
            // Getting here with hasBonusIcon true means the completeness check above passed. So
            // bonusIcon.get() relies on the icon being present.
            if (model.hasBonusIcon(position)) {
                SpannableString ss = new SpannableString(buttonTxt);
                ImageSpan span = new ImageSpan(context,
                                               bonusIcon.get());
                // The model gives the character range the icon replaces in the bonus title.
                // SPAN_INCLUSIVE_EXCLUSIVE makes text inserted at the start join the span.
                ss.setSpan(span,
                        model.getBonusIconStartPos(position),
                        model.getBonusIconEndPos(position),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                );
                holder.button.setText(ss);
            } else {
                holder.button.setText(buttonTxt);
            }
        } else {
            holder.button.setVisibility(View.GONE);
        }
    }

    /**
     * Joins the two strings with a newline and colours each part. Example: "5 days" and "Already
     * in game" give 0..6 in color1 and 6..end in color2, so the newline falls in the second span.
     */
    private void setTwoColorText(String text1, int color1,
                                 String text2, int color2,
                                 TextView tv) {
        String txt = text1 + "\n" + text2;
        Spannable sSpan = new SpannableString(txt);
        sSpan.setSpan(new ForegroundColorSpan(color1), 0, text1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        sSpan.setSpan(new ForegroundColorSpan(color2), text1.length(), txt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(sSpan);
    }

    @Override
    public int getItemCount() {
        return model.getItemsCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is tested first. So a list with one item gets FIRST_ITEM, which centres it
        // from the top only and leaves a plain margin below.
        return (position == 0
                        ? FIRST_ITEM
                        : position == this.getItemCount() - 1
                                ? LAST_ITEM
                                : DEFAULT_ITEM
        );
    }
}
