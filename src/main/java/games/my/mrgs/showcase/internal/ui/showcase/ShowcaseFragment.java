/*
 * Renders the showcase carousel as the view half of a view–presenter pair. The presenter is
 * injected through setPresenter before the fragment is attached, supplies the header config and
 * title bitmap, and is asked to load content once the view is built. The loaded items arrive
 * through showContent as a ready adapter, and lifecycle callbacks are relayed to the presenter.
 * The user can switch between a horizontal list and a three-column grid, which rebuilds
 * decorations, padding, the layout manager and the view pool. Close buttons, back presses, dialog
 * buttons and a finishing activity all route to presenter.onClose, which finishes the activity
 * through dismiss.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.R;
import games.my.mrgs.showcase.internal.data.PlaceholderAdapter;
import games.my.mrgs.showcase.internal.ui.view.BoundsOffsetDecoration;
import games.my.mrgs.showcase.internal.ui.view.HorizontalSpacingDecoration;
import games.my.mrgs.showcase.internal.ui.view.MRGSGridLayoutManager;
import games.my.mrgs.showcase.internal.ui.view.MRGSLinearLayoutManager;
import games.my.mrgs.showcase.internal.ui.view.MRGSScrollBarView;
import games.my.mrgs.showcase.internal.ui.view.SimpleSpacingDecoration;
import games.my.mrgs.showcase.internal.utils.UiUtils;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class ShowcaseFragment extends Fragment implements Contract.View {
  public static final String TAG = "ShowcaseFragment";

  /**
   * Reset to false whenever the recycler is set up, so each new view starts in list mode.
   */
  private boolean useGridMode = false;

  /**
   * Null until setPresenter is called; uses are guarded, except in the header setup, which is
   * reached only after a null check.
   */
  @Nullable
  private Contract.Presenter presenter;

  private RecyclerView recyclerView;

  private MRGSScrollBarView scrollBarView;

  @NonNull
  public static ShowcaseFragment newInstance() {
    return new ShowcaseFragment();
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setRetainInstance(true);
  }

  @Nullable
  @Override
  public android.view.View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    return inflater.inflate(R.layout.mrgs_fragment_showcase, container, false);
  }

  @Override
  public void onViewCreated(@NonNull android.view.View view, @Nullable Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    recyclerView = view.findViewById(R.id.recycler_view);

    scrollBarView = view.findViewById(R.id.scroll_bar);
    view.findViewById(R.id.close_button).setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View v) {
        if (presenter != null) {
          presenter.onClose();
        }
      }
    });

    android.view.View modeButton = view.findViewById(R.id.toggle_mode_button);
    if (modeButton != null) {
      modeButton.setOnClickListener(new android.view.View.OnClickListener() {
        @Override
        public void onClick(android.view.View v) {
          toggleMode();
        }
      });
    }

    // The recycler must be configured before loading starts, because showContent swaps the adapter
    // on this same recycler; until then the placeholder adapter fills it.
    setupShowcaseConfig(view);
    setupRecyclerView();
    setupIndicatorView();
    setupOnBackPressed();

    if (presenter != null) {
      presenter.loadContent();
    }
  }

  private void setupShowcaseConfig(@NonNull android.view.View view) {
    if (presenter == null) {
      return;
    }

    ShowcaseConfig showcaseConfig = presenter.getShowCaseConfig();
    if (showcaseConfig == null) {
      return;
    }

    android.view.View logoGroup = view.findViewById(R.id.logo_group);
    if (showcaseConfig.shouldHideHeader()) {
      UiUtils.hideIf(true, logoGroup);
    } else {
      setupShowcaseHeader(logoGroup, showcaseConfig);
    }

  }

  private void setupShowcaseHeader(android.view.View logoGroup, ShowcaseConfig showcaseConfig) {
    // With no custom image URL, the default title and logo stay as inflated. With one, both
    // defaults are hidden, and the custom image is shown only if the bitmap is already available.
    // The presenter is used here unchecked, since setupShowcaseConfig returns early when it is
    // null.
    if (MRGSStringUtils.isEmpty(showcaseConfig.getImgUrl())) {
      return;
    }

    logoGroup.findViewById(R.id.logo_text_title).setVisibility(android.view.View.GONE);
    logoGroup.findViewById(R.id.logo_image_default).setVisibility(android.view.View.GONE);

    Bitmap titleBitmap = presenter.getTitleBitmap();

    if (titleBitmap != null) {
      ImageView imageCustom = logoGroup.findViewById(R.id.logo_image_custom);
      imageCustom.setVisibility(android.view.View.VISIBLE);
      imageCustom.setImageBitmap(titleBitmap);
    }
  }

  /**
   * Grid mode applies only when the display is at least as wide as it is tall. For example,
   * 1920x1080 gives a 3-column vertical grid, while 1080x1920 falls back to the horizontal list
   * even with useGridMode set. This needs an attached activity.
   */
  private RecyclerView.LayoutManager getLayoutManager() {
    Display display = getActivity().getWindowManager().getDefaultDisplay();

    if (useGridMode) {
      if (display.getWidth() >= display.getHeight()) {
        return new MRGSGridLayoutManager(getActivity(), 3, LinearLayoutManager.VERTICAL, false);
      }
    }

    return new MRGSLinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false);
  }

  private void setupRecyclerView() {
    recyclerView.setLayoutManager(getLayoutManager());
    recyclerView.setHasFixedSize(true);
    recyclerView.setItemAnimator(null);

    new ShowcaseSnapHelper(presenter).attachToRecyclerView(recyclerView);
    // The placeholder adapter stays until the presenter delivers the real adapter through
    // showContent.
    recyclerView.setAdapter(new PlaceholderAdapter());

    // Applies list-mode decorations, padding and scroll bar and tells the presenter; this also
    // replaces the layout manager set above.
    setUseGridMode(false);
  }

  private void setupIndicatorView() {
    // On tablets only, by the resource flag, the recycler loses its bottom margin and the scroll
    // bar is shown.
    if (getResources().getBoolean(R.bool.mrgs_isTablet)) {
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
      layoutParams.bottomMargin = 0;
      recyclerView.setLayoutParams(layoutParams);
      recyclerView.requestLayout();
      scrollBarView.setVisibility(android.view.View.VISIBLE);
    }
  }

  private void setupOnBackPressed() {
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {

      @Override
      public void handleOnBackPressed() {
        // Disabling first means the activity's onBackPressed no longer reaches this callback, so
        // the default back handling runs instead of re-entering here. The callback is bound to the
        // view lifecycle and is removed along with the view.
        setEnabled(false);
        if (presenter != null) {
          presenter.onClose();
        }
        requireActivity().onBackPressed();
      }
    };

    requireActivity().getOnBackPressedDispatcher().addCallback(this.getViewLifecycleOwner(), onBackPressedCallback);
  }

  @Override
  public void onStart() {
    super.onStart();

    if (presenter != null) {
      presenter.onStart();
    }
  }

  @Override
  public void onStop() {
    if (presenter != null) {
      presenter.onStop();
    }


    super.onStop();
  }

  @Override
  public void onResume() {
    if (presenter != null) {
      presenter.onResume();
    }

    super.onResume();
  }

  @Override
  public void onDestroyView() {
    Activity activity = getActivity();
    boolean isActivityFinishing = activity != null && activity.isFinishing();

    if (presenter != null) {
      presenter.onDetach();
    }

    // A finishing activity still reports the close. The presenter's once-only flag makes this do
    // nothing if onClose already ran. Because onDetach has just cleared the presenter's view, this
    // path reports completion without calling dismiss again.
    if (presenter != null && isActivityFinishing) {
      presenter.onClose();
    }

    super.onDestroyView();
  }

  @Override
  public void setPresenter(@NonNull Contract.Presenter presenter) {
    this.presenter = presenter;
  }

  @Override
  public void showContent(@NonNull RecyclerView.Adapter<?> adapter) {
    recyclerView.setAdapter(adapter);
    scrollBarView.reattach();
  }

  @Override
  public void dismiss() {
    Activity activity = getActivity();
    if (activity != null) {
      activity.finish();
    }
  }

  private void toggleMode() {
    setUseGridMode(!useGridMode);
  }

  @SuppressLint("NotifyDataSetChanged")
  private void setUseGridMode(boolean useGridMode) {
    this.useGridMode = useGridMode;

    if (presenter != null) {
      presenter.enableGridMode(useGridMode);
    }

    ImageView imageView = getView().findViewById(R.id.toggle_mode_button);
    if (imageView != null) {
      if (useGridMode) {
        imageView.setImageResource(R.drawable.mrgs_ic_grid_view);
      } else {
        imageView.setImageResource(R.drawable.mrgs_ic_list_view);
      }
    }

    // Removing from the highest index down keeps the remaining indices valid. With two decorations
    // it removes index 1, then 0; counting up would skip one.
    for (int i = recyclerView.getItemDecorationCount() - 1; i >= 0; i--) {
      recyclerView.removeItemDecorationAt(i);
    }

    final int spacing = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_carousel_spacing);
    final int boundsOffset = getResources().getDimensionPixelSize(R.dimen.mrgs_showcase_bounds_offset_min);

    // Grid mode hides and detaches the scroll bar and pads the recycler at the sides. List mode
    // reattaches the bar and uses decorations for spacing and edge offset with zero padding.
    if (useGridMode) {
      scrollBarView.setVisibility(android.view.View.GONE);
      scrollBarView.detachFromPager();

      // Half the carousel spacing by integer division, for example 16 px becomes 8 px and 15 px
      // becomes 7 px.
      recyclerView.addItemDecoration(new SimpleSpacingDecoration(spacing / 2));
      recyclerView.setPadding(boundsOffset, 0, boundsOffset, 0);
    } else {
      scrollBarView.setVisibility(android.view.View.VISIBLE);
      scrollBarView.attachToRecyclerView(recyclerView);

      recyclerView.addItemDecoration(new HorizontalSpacingDecoration(spacing));
      recyclerView.addItemDecoration(new BoundsOffsetDecoration(boundsOffset));
      recyclerView.setPadding(0, 0, 0, 0);
    }

    recyclerView.setLayoutManager(getLayoutManager());
    // A fresh pool keeps view holders created under the previous layout manager from being reused
    // in the new one. notifyDataSetChanged then rebinds every item for the new mode.
    recyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());

    RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  @Override
  public void onNoAds() {
    // The no-ads dialog is not cancelable, so OK, which closes the whole showcase, is the only way
    // out.
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
    builder.setTitle(R.string.mrgs_showcase_collections_empty_title);
    builder.setMessage(R.string.mrgs_showcase_collections_empty_desc);
    builder.setCancelable(false);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (presenter != null) {
          presenter.onClose();
        }
      }
    });

    Dialog dialog = builder.create();

    Window window = dialog.getWindow();
    if (window != null) {
      window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      UiUtils.applyFullScreenMode(window);
    }

    dialog.show();
  }

  @Override
  public void onLoadFailedAds() {
    AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity(), R.style.Theme_AppCompat_Dialog_Alert);
    builder.setTitle(R.string.mrgs_showcase_collections_error_title);
    builder.setMessage(R.string.mrgs_showcase_collections_error_desc);
    builder.setCancelable(false);
    // Retry reloads through the presenter and dismisses only this dialog, and another failure
    // opens a new one. Cancel closes the whole showcase.
    builder.setPositiveButton(R.string.mrgs_showcase_collections_error_ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (presenter != null) {
          presenter.loadContent();
        }
        dialog.dismiss();
      }
    });
    builder.setNegativeButton(R.string.mrgs_showcase_collections_error_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (presenter != null) {
          presenter.onClose();
        }
      }
    });

    Dialog dialog = builder.create();

    Window window = dialog.getWindow();
    if (window != null) {
      window.setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
              WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
      UiUtils.applyFullScreenMode(window);
    }

    dialog.show();
  }
}
