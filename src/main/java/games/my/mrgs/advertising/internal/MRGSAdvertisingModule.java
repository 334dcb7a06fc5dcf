/*
 * Sets up the advertising subsystem and routes cross-promo server responses to the matching advert
 * instance. init stores this module in a static field and prepares the price and tracking-link
 * helpers. It starts background removal of cached bid-campaign directories, calls the advertising
 * factory, and registers for two transfer-manager request names plus an "online" handler. Adverts
 * live in a list ordered by creation; uploadFinished and uploadFailed select one by the
 * "advertisingid" sending parameter, falling back to index 0. App start and stop are forwarded to
 * AdTrackingLinkManager.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {
    /**
     * Set in init and never cleared in this class; MRGSAdverts reads it through isInitialized and
     * getInstance.
     */
    private static MRGSAdvertisingModule self;

    /**
     * Advertising object, can be more then one
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    static boolean isInitialized() {
        return self != null;
    }
    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    /**
     * These three accessors are synchronized on the module; an advert's list position is the index
     * other code uses to select it.
     */
    synchronized void addAdvertising(MRGSAdvertImpl advert) {
        _mrgsAdverts.add(advert);
    }
    synchronized MRGSAdvertImpl getAdvertising(int index) {
        return _mrgsAdverts.get(index);
    }
    synchronized int getAdvertisingCount() {
        return _mrgsAdverts.size();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams mrgServiceConfig, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, @NonNull Map<String, JSONObject> params) {
        // Assigned first, so code reached from the factory call below already sees the module as
        // initialized.
        self = this;
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);

        // The cast requires the service to be an MRGServiceImpl; any other implementation throws
        // ClassCastException here.
        MRGServiceImpl mrgServiceImpl = (MRGServiceImpl) service;
        Context context = mrgServiceImpl.getContext();
        MRGSPriceKeeper.getInstance().prepare(context);
        AdTrackingLinkManager.getInstance().prepare(context);
        // Starts deletion in the background without waiting; only directories whose names contain
        // "-adtech" are removed.
        MRGSAdvertisingUtils.removeAllDspAds(context);

        MRGSAdvertisingFactory.createMRGSAdvertising(false);
        // Both campaign request names are handled by this module's uploadFinished and
        // uploadFailed; the "online" handler reruns the tracking-link executor with the context
        // captured in init.
        mrgServiceImpl.registerTransferManagerDelegate("iuas_check_campaign", this);
        mrgServiceImpl.registerTransferManagerDelegate("iuas_test_campaign", this);
        mrgServiceImpl.registerTransferManagerDelegate("online", new OnlineActionHandler((v) -> {
            AdTrackingLinkManager.getInstance().runExecutor(context);
        }));
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity context) {
        // Null is still checked even though the parameter is annotated non-null.
        if (context != null) {
            AdTrackingLinkManager.getInstance().onStart(context);
        }
    }

    @Override
    public void onAppStop(@NonNull Activity context) {
        if (context != null) {
            AdTrackingLinkManager.getInstance().onStop(context);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    public String getVersion() {
        return "6.25.0";
    }

    public String getBuild() {
        return String.valueOf(11419);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.25.0:11419".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap params) {
        // Responses for requests with no cross_promo sending parameter are ignored, both here and
        // in uploadFailed.
        if (!isCrossPromoRequest(params)) return;
        MRGSMap advertisingData = MRGSJson.mapWithString(loadData);
        // Unparseable data is routed to uploadFailed so the selected advert still gets its error
        // callback; a null string is logged as "null".
        if (advertisingData == null) {
            String invalidData = loadData;
            if (invalidData == null) {
                invalidData = "null";
            }
            uploadFailed(null, "invalid loadData: " + invalidData, params);
            return;
        }

        if (!advertisingData.containsKey("response")) {
            uploadFailed(advertisingData, "response is null", params);
            return;
        }

        // With no adverts registered the response is dropped. advertisingid must be an Integer
        // smaller than the list size, otherwise index 0 is used; e.g. id 3 with two adverts falls
        // back to the first.
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object advertisingId = params.getFromPath("SENDING_PARAMS", "advertisingid");
            if (advertisingId instanceof Integer && (int) advertisingId < _mrgsAdverts.size()) {
                advert = _mrgsAdverts.get((Integer) advertisingId);
            }
            // A "roller" response type is turned into a failure before any content check runs.
            if (advertisingData.containsKey("response_type") && "roller".equals(advertisingData.get("response_type"))) {
                uploadFailed(advertisingData, "roller not supported anymore", params);
                return;
            }
            // Only a map-valued response reaches processContentCheck; a response of any other type
            // is silently ignored.
            if (advertisingData.get("response") instanceof MRGSMap) advert.processContentCheck((MRGSMap)advertisingData.get("response"));
        }
    }

    @Override
    public void uploadFailed(MRGSMap loadData, String errorMessage, MRGSMap params) {
        if (!isCrossPromoRequest(params)) return;
        MRGSLog.d("MRGSAdvertisingModule: " + errorMessage);
        // Uses the same selection rule as uploadFinished, and the chosen advert gets
        // onLoadingError.
        if (_mrgsAdverts.size() > 0) {
            MRGSAdvertImpl advert = _mrgsAdverts.get(0);
            Object advertisingId = params.getFromPath("SENDING_PARAMS", "advertisingid");
            boolean isIdInLimits = advertisingId instanceof Integer && (int) advertisingId < _mrgsAdverts.size();
            if (isIdInLimits) {
                advert = _mrgsAdverts.get((Integer) advertisingId);
            }
            if (advert != null) advert.onLoadingError();
        }
    }

    /**
     * A request counts as cross-promo when SENDING_PARAMS holds any non-null cross_promo value;
     * null params give false.
     */
    private boolean isCrossPromoRequest(@Nullable MRGSMap requestParams) {
        if (requestParams != null) {
            return requestParams.getFromPath("SENDING_PARAMS", "cross_promo") != null;
        } else {
            return false;
        }
    }

}
