/*
 * Decides how each COPPA flow ends. Missing credentials give an error, and a stored over-aged or
 * parent-confirmed answer is returned at once. A user outside COPPA gets NOT_REQUIRED, and only
 * the rest see the dialog. Each call wraps the caller's callback in a fresh ResultHandler that
 * takes every outcome. Answers are kept in CoppaStorage on the last context seen, and the API
 * client is built lazily from the credentials set in setUp.
 */
package games.my.mrgs.coppa.internal;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;
import games.my.mrgs.coppa.MRGSCOPPAUserUnderage;
import games.my.mrgs.coppa.internal.api.CoppaApi;
import games.my.mrgs.coppa.internal.api.CoppaApiImpl;
import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.data.UiLocalization;
import games.my.mrgs.coppa.internal.ui.CoppaDialog;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The COPPA flow: answers at once from the stored state or the compliance info, else shows the
 * pages in a CoppaDialog; every outcome travels through a ResultHandler to the caller.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CoppaIml extends MRGSCOPPA {
    private static final String TAG = "MRGSCOPPA";
    /**
     * Asset path of a JSON array of localizations, which findLocalization reads again on every
     * flow it shows.
     */
    private static final String LOCALIZATIONS_FILE = "coppa/mrgscoppa_langs.json";

    /**
     * volatile so that a setUp made on another thread is seen by the next flow and by the API
     * client's suppliers.
     */
    private volatile String appId;
    private volatile String appSecret;
    /**
     * The app whose flow was shown last; its preferences keep the answers.
     */
    @Nullable
    private volatile Context appContext;
    @Nullable
    private volatile CoppaApi api;

    @Override
    public void setUp(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    /**
     * Null until a context is known.
     */
    @Nullable
    public CoppaStorage getEmailStorage() {
        // Falls back to the SDK's app context while no flow or isUnderage call has stored one.
        Context context = appContext != null ? appContext : MRGService.getAppContext();
        return context != null ? new CoppaStorage(context) : null;
    }

    @NonNull
    private CoppaStorage getStorage(@NonNull Context context) {
        // Stores the application context when there is one, so an activity passed in is not the
        // one kept. The storage returned now still uses the context as given.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return new CoppaStorage(context);
    }

    @NonNull
    public synchronized CoppaApi getApi() {
        // The method is synchronized, so the client is created only once across threads.
        if (api == null) {
            // Credentials are passed as suppliers, so a later setUp changes what the existing
            // client sends.
            api = new CoppaApiImpl(() -> appId, () -> appSecret, ((MRGServiceImpl) MRGService.getInstance()).getHost());
        }
        return api;
    }

    @Override
    public void showCoppaFlowIfNeed(@NonNull Activity activity, @Nullable OnShowResultCallback callback) {
        // A new list and handler on every call, so no listener outlives its own flow.
        List<OnShowResultListener> listeners = new ArrayList<>();
        listeners.add(new OnShowResultListenerAdapter(callback));
        ResultHandler resultHandler = new ResultHandler(listeners);

        // Checked first: without both credentials nothing else is read, not even the stored
        // answers.
        if (MRGSStringUtils.isEmpty(appId) || MRGSStringUtils.isEmpty(appSecret)) {
            ResultHandler.sendError(resultHandler, new MRGSError(-1, "COPPA is not set up: appId and appSecret are required"));
            return;
        }
        CoppaStorage storage = getStorage(activity);
        // Only final stored answers end the flow here; UNDER_AGED and unknown states fall through
        // to the compliance check.
        switch (storage.getAgeState()) {
            case OVER_AGED:
                ResultHandler.sendResult(resultHandler, MRGSCOPPAShowResult.Reason.OVER_AGED);
                return;
            case PARENT_CONFIRMED:
                ResultHandler.sendResult(resultHandler, MRGSCOPPAShowResult.Reason.PARENT_CONFIRMED);
                return;
            default:
                break;
        }
        // Runs after the stored-answer check, so a user who has already passed keeps that result
        // even if compliance later turns COPPA off.
        if (!isUnderCOPPA(activity)) {
            ResultHandler.sendResult(resultHandler, MRGSCOPPAShowResult.Reason.NOT_REQUIRED);
            return;
        }
        // A dialog can't be attached to a finishing or destroyed activity, so the caller gets an
        // error instead.
        if (activity.isFinishing() || activity.isDestroyed()) {
            ResultHandler.sendError(resultHandler, new MRGSError(-1, "Couldn't attach COPPA window to dying Activity: " + activity));
            return;
        }
        try {
            Localization localization = findLocalization(activity);
            // The UI strings follow the language of the chosen page, so a fallback to English
            // switches both together; any failure while building or showing the dialog ends in the
            // catch.
            CoppaOptions options = CoppaOptions.builder()
                    .setAppId(appId)
                    .setHtmlLocalization(localization)
                    .setUiLocalization(UiLocalization.fromLanguage(localization.getLanguage()))
                    .build();
            CoppaDialog.show(activity, options, resultHandler);
        } catch (Exception e) {
            Log.e(TAG, "Couldn't show COPPA flow, cause: " + e.getMessage(), e);
            ResultHandler.sendError(resultHandler, new MRGSError(-1, "Couldn't show COPPA flow cause: " + e.getMessage()));
        }
    }

    /**
     * Reads the compliance info that GDPR keeps; without it the user counts as under COPPA.
     */
    private boolean isUnderCOPPA(@NonNull Context context) {
        try {
            String json = context.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).getString("latest_compliance", null);
            if (json == null) {
                return true;
            }
            // For example, {"showCOPPA": 1} gives true, while {"showCOPPA": 0} or a missing field
            // gives false.
            return new JSONObject(json).optInt("showCOPPA", 0) > 0;
        } catch (Exception e) {
            Log.d(TAG, "Couldn't read compliance info, cause: " + e.getMessage());
            // Malformed JSON also counts as under COPPA, so a read error never skips the gate.
            return true;
        }
    }

    /**
     * The device language, else English, else the first entry of the localizations file.
     */
    @NonNull
    private Localization findLocalization(@NonNull Context context) throws Exception {
        // The whole asset is parsed before matching; a missing file or bad JSON throws to the
        // caller's catch.
        JSONArray array = new JSONArray(MRGSStreamUtils.streamToString(context.getAssets().open(LOCALIZATIONS_FILE)));
        // Languages are compared in lower case; for example, a device set to fr_FR looks for "fr".
        String language = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        Localization english = null;
        Localization first = null;
        for (int i = 0; i < array.length(); i++) {
            Localization localization = new Localization(array.getJSONObject(i));
            // An exact match returns at once; otherwise English and the first entry are
            // remembered. A device in "de" with [fr, en] gets en, and with [fr, it] gets fr.
            if (localization.getLanguage().equals(language)) {
                return localization;
            }
            if (localization.getLanguage().equals("en")) {
                english = localization;
            }
            if (first == null) {
                first = localization;
            }
        }
        if (english != null) {
            return english;
        }
        if (first == null) {
            // An empty array throws, which showCoppaFlowIfNeed reports as an error.
            throw new IllegalStateException("No COPPA localizations in " + LOCALIZATIONS_FILE);
        }
        return first;
    }

    @NonNull
    @Override
    public MRGSCOPPAUserUnderage isUnderage(@NonNull Context context) {
        // getStorage also stores the application context for later storage use.
        switch (getStorage(context).getAgeState()) {
            case UNDER_AGED:
            case PARENT_CONFIRMED:
                // A parent's confirmation doesn't change the age, so the user is still reported as
                // underage.
                return MRGSCOPPAUserUnderage.TRUE;
            case OVER_AGED:
                return MRGSCOPPAUserUnderage.FALSE;
            default:
                // Any other state, such as no answer yet, is reported as UNKNOWN.
                return MRGSCOPPAUserUnderage.UNKNOWN;
        }
    }

    /**
     * Clears the stored answers; while no context is known there is nothing to clear, and it
     * returns quietly.
     */
    public void reset() {
        CoppaStorage storage = getEmailStorage();
        if (storage != null) {
            storage.reset();
        }
    }
}
