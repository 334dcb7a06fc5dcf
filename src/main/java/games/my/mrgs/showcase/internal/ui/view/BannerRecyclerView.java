/*
 * RecyclerView subclass for the banner list that only forwards its constructors to the base class.
 */
package games.my.mrgs.showcase.internal.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public class BannerRecyclerView extends RecyclerView {

  public BannerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
    // Passing 0 as defStyleAttr means no theme default style is applied.
    this(context, attrs, 0);
  }

  public BannerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }
}
