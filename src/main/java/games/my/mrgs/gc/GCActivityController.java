/*
 * Drives the game center screen. onCreate sizes images from the display density and builds the
 * data model, storage and auth helpers, onViewCreated wires each inflated view by its id, and
 * onStart/onStop subscribe to and unsubscribe from the shared campaign data provider. New data
 * arrives through onDataReceived, which refreshes the model and queues show statistics. The model
 * then reports loaded avatars, item images and bonus icons by position, and the controller tells
 * both adapters to redraw that position. The slider and the avatar list share campaign positions:
 * scrolling or snapping the slider moves the avatar list, and tapping an avatar scrolls the
 * slider. The login button icon follows the game center credentials, which the auth and
 * logout-dialog callbacks change.
 */
package games.my.mrgs.gc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.RestrictTo;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.safedk.android.utils.Logger;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.gc.auth.FacebookAuthController;
import games.my.mrgs.gc.auth.GCLogoutDialog;
import games.my.mrgs.gc.auth.IGCAuthController;
import games.my.mrgs.gc.data.GCDataModel;
import games.my.mrgs.gc.data.IDataProvider;
import games.my.mrgs.gc.data.StorageManager;
import games.my.mrgs.gc.recycler.GCAvatarListLayoutManager;
import games.my.mrgs.gc.recycler.GCItemSnapHelper;
import games.my.mrgs.gc.recycler.GCItemsHorizontalDecorator;
import games.my.mrgs.gc.recycler.GCItemsPagerSnapHelper;
import games.my.mrgs.gc.recycler.GCItemsVerticalDecorator;
import games.my.mrgs.gc.requests.GCCampaignBeginRequest;
import games.my.mrgs.gc.requests.GCCampaignCompleteRequest;
import games.my.mrgs.gc.requests.GCClickAction;
import games.my.mrgs.gc.requests.GCShowRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

import java.lang.ref.WeakReference;

/**
 * Controls GC screen UI
 */
@Deprecated
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class GCActivityController implements
        GCDataModel.GCDataReceiver,
        IDataProvider.IDataReceiver,
        IGCAuthController.IAuthResult,
        GCLogoutDialog.LogoutListener,
        GCItemSnapHelper.OnSnapListener,
        GCSliderAdapter.OnItemClickListener,
        GCAvatarListAdapter.OnItemClickListener {

    /**
     * Held weakly so the controller does not keep a finished activity alive; every use checks
     * get() for null before touching the activity.
     */
    private WeakReference<GCActivity> activity;

    /**
     * Adapters and lists stay empty until onViewCreated sees the matching view id, which is why
     * the model callbacks check isPresent before notifying.
     */
    private Optional<GCSliderAdapter> sliderAdapter = Optional.empty();
    private Optional<GCAvatarListAdapter> avatarAdapter = Optional.empty();

    private Optional<RecyclerView> itemList = Optional.empty();
    private Optional<RecyclerView> avatarList = Optional.empty();

    /**
     * Holds RecyclerView.HORIZONTAL or VERTICAL as chosen by setOrientation; it defaults to 0,
     * which equals RecyclerView.HORIZONTAL, and is read when the lists are built and on every
     * synced scroll.
     */
    private int orientation;
    /**
     * Positions whose campaign begin and complete requests were already queued, so each position
     * is reported at most once for the life of this controller.
     */
    private final SparseBooleanArray showed = new SparseBooleanArray();
    private GCDataModel model;
    /**
     * Last game center id sent; it starts empty so the first non-empty id from the model is always
     * sent.
     */
    private String gcid = "";

    private IDataProvider campaignProvider;

    /**
     * Pixel sizes filled in onCreate before GCDataModel is constructed with them, so the model
     * sees the density-scaled values.
     */
    GCDataModel.GCDataParams params = new GCDataModel.GCDataParams();

    // scrolling automatic stuff
    private RecyclerScrollSync scrollListener = new RecyclerScrollSync();

    // avatar layout manager, notified of slider scroll state changes
    private GCAvatarListLayoutManager avatarLayoutManager;

    private FacebookAuthController facebookAuth;
    /**
     * Holds whichever dialog was last opened from the info or logout button; the logout callbacks
     * dismiss the dialog held here.
     */
    private Optional<Dialog> logoutDialog;

    //----------------------------------------------------------------------------------------------

    public boolean onCreate(Bundle savedInstance, GCActivity activity) {
        // Without a game center instance there is no data provider or credentials, so creation
        // reports failure and nothing else is set up.
        if (MRGSGameCenter.getInstance() == null) {
            return false;
        }

        // Sizes are written in dp and converted to pixels with the display density; at density 2.0
        // avatars become 88x88, items 592x508 and bonus icons 28x28 pixels.
        params.avatarWidth = (int) (44 * activity.getResources().getDisplayMetrics().density);
        params.avatarHeight = (int) (44 * activity.getResources().getDisplayMetrics().density);

        params.itemWidth =  (int) (296 * activity.getResources().getDisplayMetrics().density);
        params.itemHeight = (int) (254 * activity.getResources().getDisplayMetrics().density);

        params.bonusWidth = (int) (14 * activity.getResources().getDisplayMetrics().density);
        params.bonusHeight = (int) (14 * activity.getResources().getDisplayMetrics().density);

        this.activity = new WeakReference<>(activity);

        final StorageManager storage = new StorageManager(activity);
        campaignProvider = MRGSGameCenter.getInstance().getDataProvider();
        // The model receives this controller as its receiver, so per-position image load results
        // come back to the callbacks below.
        model = new GCDataModel(storage, params, this);
        facebookAuth = new FacebookAuthController(activity);

        return true;
    }

    //----------------------------------------------------------------------------------------------

    public void onViewCreated(View view, int id) {

        // Called once per inflated view with its id; each id sets up only its own view and unknown
        // ids are ignored. The slider and avatar list read the current orientation at this point.
        if (R.id.slider_view == id) {
            initSlider((RecyclerView) view);
        }

        if (R.id.avatar_view == id) {
            initAvatarList((RecyclerView) view);
        }

        if (R.id.root_layout == id) {
            initBackground(view);
        }

        if (R.id.navbar == id) {
            initNavbar(view);
        }

        if (R.id.close_button == id) {
            initCloseButton(view);
        }

        if (R.id.info_button == id) {
            initInfoButton(view);
        }

        if (R.id.logout_button == id) {
            initLoginButton(view);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void initBackground(View view) { }

    private void initNavbar(View view) { }

    //----------------------------------------------------------------------------------------------

    private void initCloseButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen only if the activity still exists.
                Activity current = activity.get();
                if (current != null) {
                    current.finish();
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    private void initInfoButton(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final GCActivity a = activity.get();
                if (a != null) {
                    // The about dialog is stored in the same field as the logout dialog, so a
                    // later logout callback dismisses it if it is still the latest one.
                    logoutDialog = Optional.of(GCAboutDialog.createLogoutDialog(a));
                    logoutDialog.get().show();
                }
            }
        });
    }

    //----------------------------------------------------------------------------------------------

    private void initLoginButton(final View loginButton) {
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With saved credentials the click starts logout, otherwise authorization. Logout
                // only opens a confirmation dialog and leaves the credentials unchanged, so the
                // auth and logout callbacks refresh the icon again once the outcome is known.
                if (MRGSGameCenter.getInstance().getCredentials().hasAny()) {
                    logout();
                } else {
                    login();
                }

                updateLoginButtonState(loginButton);
            }
        });

        // Sets the initial icon as soon as the button is wired.
        updateLoginButtonState(loginButton);
    }

    //----------------------------------------------------------------------------------------------

    private void updateLoginButtonState(View button) {
        // Shows the logout icon while any credential is stored and the login icon otherwise; the
        // view passed in must be an ImageView for the casts.
        if (MRGSGameCenter.getInstance().getCredentials().hasAny()) {
            ((ImageView)button).setImageResource(R.drawable.ico_logout);
        } else {
            ((ImageView)button).setImageResource(R.drawable.ico_login);
        }
    }

    //----------------------------------------------------------------------------------------------

    void synchronizeRecyclers() {
        // Both lists are required; if either view has not been created yet nothing is linked, so
        // this must run after onViewCreated has handled both ids.
        if (itemList.isPresent() && avatarList.isPresent()) {
            RecyclerView itemList = this.itemList.get();
            RecyclerView avatarList = this.avatarList.get();
            scrollListener.setDestination(avatarList);

            itemList.addOnScrollListener(scrollListener);
        }
    }

    //----------------------------------------------------------------------------------------------

    private void initSlider(RecyclerView slider) {
        this.itemList = Optional.of(slider);

        // Horizontal sliders use 10dp spacing and vertical ones 15dp; at density 3.0 that is 30 or
        // 45 pixels, truncated to int for the adapter.
        final int vspacing = orientation == RecyclerView.HORIZONTAL ? 10 : 15;
        final float spacing = vspacing * slider.getContext().getResources().getDisplayMetrics().density;
        final float padding = 15 * slider.getContext().getResources().getDisplayMetrics().density;

        this.sliderAdapter = Optional.of(new GCSliderAdapter(model, this, (int) spacing));
        slider.setLayoutManager(new LinearLayoutManager(slider.getContext(),
                orientation == RecyclerView.HORIZONTAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL,
                false));
        slider.setAdapter(this.sliderAdapter.get());

        // The snap helper reports each settled position to onSnapToPosition, which moves the
        // avatar list and records the show.
        GCItemsPagerSnapHelper snapHelper = new GCItemsPagerSnapHelper(this);
        snapHelper.attachToRecyclerView(slider);
    }

    private void initAvatarList(RecyclerView avatar) {
        this.avatarList = Optional.of(avatar);

        // 44dp avatar size and 5dp offset, for example 132 and 15 pixels at density 3.0, feed the
        // item decorator that matches the list direction.
        final int size = (int) (44 * avatar.getContext().getResources().getDisplayMetrics().density);
        final int offset = (int) (5 * avatar.getContext().getResources().getDisplayMetrics().density);

        this.avatarAdapter = Optional.of(new GCAvatarListAdapter(model, this));

        // save the reference for future use
        avatarLayoutManager = new GCAvatarListLayoutManager(avatar.getContext(),
                orientation == RecyclerView.HORIZONTAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL,
                false);
        // Kept in a field because RecyclerScrollSync switches its scrolling flag whenever the
        // slider's scroll state changes.
        avatar.setLayoutManager(avatarLayoutManager);
        avatar.setAdapter(this.avatarAdapter.get());

        if (orientation == RecyclerView.HORIZONTAL) {
            avatar.addItemDecoration(new GCItemsHorizontalDecorator(size, offset));
        } else {
            avatar.addItemDecoration(new GCItemsVerticalDecorator(size, offset));
        }
    }

    //----------------------------------------------------------------------------------------------

    public void onStart() {
        // Subscribing before loadData lets the results of this load reach the controller; onStop
        // unsubscribes so no updates arrive while the screen is stopped.
        campaignProvider.subscribe(this);
        campaignProvider.loadData(true);
    }

    public void onStop() {
        campaignProvider.unsubscribe(this);
    }

    public void onDestroy() {}

    //----------------------------------------------------------------------------------------------

    public void setOrientation(int orientation) {
        // Only landscape and reverse landscape map to a horizontal layout; every other
        // ActivityInfo value, including portrait and sensor modes, gives vertical. Must be called
        // before the lists are created, because they read the field once when built.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                this.orientation = RecyclerView.HORIZONTAL;
                break;

            default:
                this.orientation = RecyclerView.VERTICAL;
                break;
        }
    }

    //==============================================================================================
    // MARK: - Recycler callback

    @Override
    public void onSnapToPosition(int position) {
        // Records the settled campaign as shown, then scrolls the avatar list to the same position
        // so both lists point at one campaign.
        sendInfoCampaignShowed(position);
        this.avatarList.get().smoothScrollToPosition(position);
    }

    //==============================================================================================
    // MARK: - GCDataReceiver callbacks

    @Override
    public void onAvatarLoadedAtPosition(int position) {
        // Avatars appear in both lists, so both adapters redraw the position instead of only the
        // avatar list.
        if (this.avatarAdapter.isPresent()) {
            this.avatarAdapter.get().notifyItemChanged(position);
        }

        if (this.sliderAdapter.isPresent()) {
            this.sliderAdapter.get().notifyItemChanged(position);
        }
    }

    /**
     * A failed avatar load changes nothing here; the avatar adapter keeps that row hidden and asks
     * the model to load again on its next bind.
     */
    @Override
    public void onAvatarLoadingError(int position) {

    }

    @Override
    public void onItemImageLoadedAtPosition(int position) {
        // Item images and bonus icons are read from the same model positions by both adapters, so
        // both are notified just as for avatars.
        if (this.sliderAdapter.isPresent()) {
            this.sliderAdapter.get().notifyItemChanged(position);
        }

        if (this.avatarAdapter.isPresent()) {
            this.avatarAdapter.get().notifyItemChanged(position);
        }
    }

    @Override
    public void onItemImageLoadingError(int position) {

    }

    @Override
    public void onBonusIconLoadedAtPosition(int position) {
        if (this.sliderAdapter.isPresent()) {
            this.sliderAdapter.get().notifyItemChanged(position);
        }

        if (this.avatarAdapter.isPresent()) {
            this.avatarAdapter.get().notifyItemChanged(position);
        }
    }

    @Override
    public void onBonusIconLoadingError(int position) {

    }

    //==============================================================================================
    // MARK: - IDataReceiver

    @Override
    public void onDataUpdated() {
        // The item count may have changed, so both lists rebind everything rather than single
        // positions.
        if (this.avatarAdapter.isPresent()) {
            this.avatarAdapter.get().notifyDataSetChanged();
        }

        if (this.sliderAdapter.isPresent()) {
            this.sliderAdapter.get().notifyDataSetChanged();
        }
    }

    @Override
    public void onDataReceived(boolean canceled) {
        // The canceled flag is not checked: the model is refreshed from the provider on every
        // delivery.
        model.update(campaignProvider);

        sendInfoGCshowed(model.getGcId());
        // Position 0 is visible on first show without any snap, so it is counted here; the showed
        // set keeps later deliveries from sending it again.
        sendInfoCampaignShowed(0); // send for first
    }

    //==============================================================================================

    private void sendInfoGCshowed(String gcid) {
        // Sends only a non-empty id that differs from the last one sent; for ids A, A, B the
        // requests go out for A and then B.
        if (!MRGSStringUtils.isEmpty(gcid) && !gcid.equals(this.gcid)){
            this.gcid = gcid;
            MRGSTransferManager.addToSendingBuffer(GCShowRequest.createRequest(gcid));
        }
    }

    private void sendInfoCampaignShowed(int position) {
        // A position is marked before its requests are queued, so each position produces one begin
        // and one complete request per controller; unseen positions read as false.
        if (!this.showed.get(position, false)) {
            this.showed.put(position, true);

            String campaignId = model.getCampaignId(position);
            MRGSMap request1 = GCCampaignBeginRequest.createRequest(campaignId);
            MRGSMap request2 = GCCampaignCompleteRequest.createRequest(campaignId);

            MRGSTransferManager.addToSendingBuffer(request1);
            MRGSTransferManager.addToSendingBuffer(request2);
        }
    }

    /**
     * Clicks are not deduplicated: every tap on an item with a link queues a new click request.
     */
    private void sendInfoCampaignClick(int position) {
        MRGSTransferManager.addToSendingBuffer(GCClickAction.createRequest(
                model.getCampaignId(position),
                model.getUserId(position),
                model.getDeviceId(position)
        ));
    }

    //==============================================================================================

    private void login() {
        // The result comes back through onAuthorized or onAuthFailed.
        facebookAuth.authorize(this);
    }

    private void logout() {
        // Credentials are cleared only when the user accepts in this dialog.
        final GCActivity a = activity.get();
        if (a != null) {
            this.logoutDialog = Optional.of(GCLogoutDialog.createLogoutDialog(a, this));
            logoutDialog.get().show();
        }
    }

    //==============================================================================================
    // MARK: - IAuthResult callback

    @Override
    public void onAuthorized(String token) {
        // Stores the token with the social name "facebook" and saves them, refreshes the button
        // icon, then invalidates the provider and reloads so campaigns are fetched with the new
        // credentials.
        MRGSGameCenter.getInstance().getCredentials().setToken(token);
        MRGSGameCenter.getInstance().getCredentials().setSocial("facebook");
        MRGSGameCenter.getInstance().getCredentials().save();

        final GCActivity a = activity.get();
        if (a != null) {
            updateLoginButtonState(a.getLoginButton());
        }

        campaignProvider.invalidate();
        campaignProvider.loadData(true);
    }

    @Override
    public void onAuthFailed() {
        final GCActivity a = activity.get();
        if (a != null) {
            updateLoginButtonState(a.getLoginButton());
        }
    }

    //==============================================================================================
    // MARK: - LogoutListener callbacks

    @Override
    public void onUserAcceptedLogout() {
        // Dismisses the dialog, logs out of the auth controller and resets the credentials before
        // the icon refresh, so the button shows the login icon.
        if (logoutDialog.isPresent()) {
            logoutDialog.get().dismiss();
        }

        facebookAuth.logout();
        MRGSGameCenter.getInstance().getCredentials().reset();

        final GCActivity a = activity.get();
        if (a != null) {
            updateLoginButtonState(a.getLoginButton());
        }
    }

    @Override
    public void onUserRejectedLogout() {

        if (logoutDialog.isPresent()) {
            logoutDialog.get().dismiss();
        }
    }

    //==============================================================================================
    // MARK: - GCSliderAdapter.OnItemClickListener callback

    @Override
    public void onSliderItemClick(int position) {

        // The link opens with ACTION_VIEW only when the activity exists and the link is non-empty;
        // the click request is queued just before the activity starts.
        final String campaignLink = model.getLink(position);
        final GCActivity a = activity.get();

        if (a != null && !MRGSStringUtils.isEmpty(campaignLink)) {

            sendInfoCampaignClick(position);

            final Uri uri = Uri.parse(campaignLink);
            MRGSLog.d("GCActivityController link click " + uri.toString());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(a, intent);
        } else {
            MRGSLog.d("GCActivityController can not open link activity or link is null");
        }
    }

    //==============================================================================================
    // MARK: - GCAvatarListAdapter.OnItemClickListener callback

    @Override
    public void onAvatarItemClick(int position) {
        // Counts the campaign as shown and scrolls the slider there; if the slider's snap later
        // reports the same position, the showed set ignores it.
        Log.v("MRGSGameCenter", "onItemClick " + position);

        sendInfoCampaignShowed(position);
        this.itemList.get().smoothScrollToPosition(position);
    }

    //==============================================================================================

    /**
     * RecyclerScrollSync is used to synchronize scroll the item-list and the avatar-list.
     * <p>
     * Scroll deltas of the item-list are applied to the avatar-list, scaled by the ratio of
     * the first avatar size to the first item size when that ratio is below 1.
     */
    class RecyclerScrollSync extends RecyclerView.OnScrollListener {

        /**
         * Avatar list that receives the scaled scroll deltas; set by synchronizeRecyclers.
         */
        private RecyclerView destination;

        // it helps multiply scroll move values
        private float multiplier = 0;

        @SuppressWarnings("unused")
        private boolean multiplierIsSet = false;

        public void setDestination(RecyclerView destination) {
            this.destination = destination;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Any non-idle state, dragging or settling, marks the avatar layout manager as
            // scrolling; idle clears the flag.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                avatarLayoutManager.setScrolling(false);
            } else {
                avatarLayoutManager.setScrolling(true);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // getChildAt(0) is the first attached child, the first visible view of each list, used
            // only as a size sample.
            View item1 = recyclerView.getLayoutManager().getChildAt(0);
            View item2 = destination.getLayoutManager().getChildAt(0);

            if (item1 != null && item2 != null) {

                if (GCActivityController.this.orientation == RecyclerView.HORIZONTAL) {
                    float part = item1.getWidth();
                    float dpart = item2.getWidth();
                    float m = dpart / part;
                    // Ratio of avatar size to item size along the scroll axis, kept only when
                    // below 1; for 88/592 it is about 0.149, so a 100px slider scroll moves the
                    // avatars 14px. Until such a ratio is seen the multiplier stays 0 and the
                    // avatar list does not move.
                    multiplier = m < 1 ? m : multiplier;
                } else {
                    float part = item1.getHeight();
                    float dpart = item2.getHeight();
                    float m = dpart / part;
                    multiplier = m < 1 ? m : multiplier;
                }
            }

            if (destination != null) {
                // Both deltas are scaled and truncated to int; the one across the scroll axis is
                // normally 0.
                destination.scrollBy((int)(dx * multiplier), (int)(dy * multiplier));
            }
        }
    }

    //==============================================================================================
    // MARK: - SafeDK logging wrappers

    public static void safedk_Context_startActivity_97cb3195734cf5c9cc3418feeafa6dd6(Context context, Intent intent) {
        // Logs the call through the imported Logger, returns without action on a null intent, and
        // otherwise starts the activity from the given context.
        Logger.d( "SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if( intent == null  ){
            return;
        }

        context.startActivity(intent);
    }
}
