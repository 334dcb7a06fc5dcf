/*
 * Drives the showcase screen. It binds itself to a Contract.View on construction and registers as
 * a load delegate with MRGSShowcaseImpl when asked to load. On success it wraps the loaded
 * RollerAds in a CampaignAdapter that it hands to the view. Along the way it reports the roller
 * display, per-position slider impressions and banner clicks, keeping one AdsEvents object per
 * campaign id. onDetach drops the view and the delegate registration, and onClose reports
 * completion once and asks the view to dismiss.
 */
package games.my.mrgs.showcase.internal.ui.showcase;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.ShowcaseConfig;
import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;
import games.my.mrgs.showcase.internal.common.ClickableRecyclerAdapter;
import games.my.mrgs.showcase.internal.data.Campaign;
import games.my.mrgs.showcase.internal.data.CampaignAdapter;
import games.my.mrgs.showcase.internal.data.DataSource;
import games.my.mrgs.showcase.internal.data.RollerAds;
import games.my.mrgs.showcase.internal.history.HistoryManager;
import games.my.mrgs.showcase.internal.metrics.AdsEvents;
import games.my.mrgs.showcase.internal.metrics.AdsMetrics;
import games.my.mrgs.showcase.internal.requests.AdevertisingShowRollerRequest;
import games.my.mrgs.showcase.internal.utils.AdsUtils;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public class ShowcasePresenter implements Contract.Presenter, ClickableRecyclerAdapter.OnItemClickListener, MRGSShowcaseImpl.LoadDelegate {
  private static final String TAG = "ShowcasePresenter";

  private Contract.View view;
  private final MRGSShowcaseImpl showcase;
  /**
   * Makes onClose report completion at most once per presenter, even though several close paths
   * can fire.
   */
  private boolean isCloseSent = false;
  private CampaignAdapter adapter;

  /**
   * Positions already reported as shown, so each position's slider impression is sent at most once
   * per presenter.
   */
  private final SparseBooleanArray showed = new SparseBooleanArray();
  /**
   * Keyed by campaign id and filled lazily by getAdsEvent, so repeated shows and clicks of a
   * campaign share one object.
   */
  private final HashMap<String, AdsEvents> adsEvents = new HashMap<>();

  @Nullable
  private RollerAds rollerAds;

  /**
   * Set on every resume and cleared by the first handled click, so at most one store link opens
   * per resume.
   */
  private boolean bannerClickEnabled;

  private ShowcasePresenter(@NonNull Contract.View view, @NonNull MRGSShowcaseImpl showcase) {
    this.view = view;
    this.showcase = showcase;

    view.setPresenter(this);
  }

  @NonNull
  public static Contract.Presenter newInstance(@NonNull Contract.View view, @NonNull MRGSShowcaseImpl showcase) {
    return new ShowcasePresenter(view, showcase);
  }

  @Nullable
  @Override
  public ShowcaseConfig getShowCaseConfig() {
    return showcase.getConfig();
  }

  @Nullable
  @Override
  public Bitmap getTitleBitmap() {
    return showcase.getTitleBitmap();
  }

  @Override
  public void loadContent() {
    // The delegate is registered before loading starts, so a result delivered during loadContent
    // still reaches this presenter.
    showcase.addLoadDelegate(this);
    showcase.loadContent(true);
  }

  @Override
  public void onStart() {
    if (adapter != null) {
      adapter.onStart();
    }
  }

  @Override
  public void onResume() {
    bannerClickEnabled = true;
  }

  @Override
  public void onStop() {
    if (adapter != null) {
      adapter.onStop();
    }
  }

  @Override
  public void onDetach() {
    // Any later callback skips the view because it is null here.
    view = null;

    showcase.removeLoadDelegate(this);
  }

  @Override
  public void onClose() {
    if (!isCloseSent) {
      isCloseSent = true;
      showcase.onShowCompleted();
      if (view != null) {
        view.dismiss();
      }
    }
  }

  @NonNull
  private AdsEvents getAdsEvent(@NonNull Campaign campaign) {
    AdsEvents adsEvents = this.adsEvents.get(campaign.getId());
    if (adsEvents == null) {
      adsEvents = new AdsEvents(campaign);
      this.adsEvents.put(campaign.getId(), adsEvents);
    }
    return adsEvents;
  }

  @Override
  public void onSnapToPosition(int position) {
    onShowSliderAtPosition(position);
  }

  private void onShowSliderAtPosition(int position) {
    if (rollerAds == null) {
      return;
    }

    List<Campaign> campaigns = rollerAds.getCampaigns();

    boolean isShowed = showed.get(position, false);
    // Already-reported and out-of-range positions return before being marked. With 3 campaigns,
    // position 5 is ignored and stays unmarked; a second snap to position 1 sends nothing.
    if (isShowed || position >= campaigns.size()) {
      return;
    }

    showed.put(position, true);

    Context context = MRGService.getAppContext();
    AdsEvents adsEvents = getAdsEvent(campaigns.get(position));
    adsEvents.sendShowCampaignInSliderEvent(context, rollerAds.getId());
  }

  @Override
  public void onItemClick(@NonNull View view, int position) {
    if (rollerAds == null) {
      return;
    }

    // Ignore further clicks until the screen is resumed again
    if (!bannerClickEnabled) {
      return;
    }
    bannerClickEnabled = false;

    Campaign campaign = rollerAds.getCampaigns().get(position);

    openStoreLink(campaign);
  }

  private void openStoreLink(@NonNull Campaign campaign) {
    try {
      MRGSLog.vp(TAG + " openStoreLink: " + campaign.getLink());

      Context context = MRGService.getAppContext();
      AdsEvents adsEvents = getAdsEvent(campaign);
      adsEvents.sendAdvertisingClicked(context);

      Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(campaign.getLink()));
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      startActivityWithLog(context, i);
    } catch (ActivityNotFoundException e) {
      MRGSLog.vp(TAG + " openStoreLink error: browser not found");
      AdsMetrics.linkCheckingError(campaign.getId());
    }
  }

  @Override
  public void onAdvertisingLoaded(@NonNull RollerAds rollerAds) {
    // With an empty roller the view shows the no-ads dialog, and any previous rollerAds and
    // adapter stay unchanged.
    if (rollerAds.getCampaignsSize() == 0) {
      if (view != null) {
        view.onNoAds();
      }
      return;
    }
    // Must be assigned before onShowSliderAtPosition(0), which returns early while rollerAds is
    // null.
    this.rollerAds = rollerAds;

    Context context = MRGService.getAppContext();
    File cacheDir = AdsUtils.getCacheDir(context);

    DataSource dataSource = new DataSource(this.rollerAds, cacheDir);
    adapter = new CampaignAdapter(MRGService.getAppContext(), dataSource, showcase.isDebugModeEnabled());
    adapter.setItemClickListener(this);

    // The roller show is recorded before the first slide's impression, and position 0 is reported
    // at once without waiting for a snap.
    sendSliderShowAction(this.rollerAds.getId());
    onShowSliderAtPosition(0);
    if (view != null) {
      view.showContent(adapter);
    }
  }

  /**
   * Saves the roller id to history and queues a show-roller request for sending; this runs on
   * every successful load, retries included.
   */
  private void sendSliderShowAction(@NonNull String id) {
    MRGSLog.function();
    HistoryManager.getInstance().saveRoller(id);
    MRGSTransferManager.addToSendingBuffer(AdevertisingShowRollerRequest.createRequest(id));
  }

  @Override
  public void onAdvertisingLoadingError() {
    MRGSLog.vp(TAG + " onAdvertisingLoadingError, close showcase.");
    if (view != null) {
      view.onLoadFailedAds();
    }
  }

  @Override
  public void enableGridMode(boolean enable) {
    if (adapter != null) {
      // Before content loads the adapter is null and the call does nothing; the presenter keeps no
      // copy of the mode.
      adapter.enableGreedMode(enable);
    }
  }

  // Logs the call and starts the activity unless the intent is null
  public static void startActivityWithLog(Context context, Intent intent) {
    Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
    if (intent == null) {
      return;
    }
    context.startActivity(intent);
  }
}
