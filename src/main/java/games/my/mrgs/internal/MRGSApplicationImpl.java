/*
 * Tracks the host app's identity and session timing, and queues the matching analytics requests.
 * Package name, label, version name, version code and installer are read lazily from the
 * PackageManager and cached in fields; getDictionary gathers them, and getSendDictionary drops the
 * two version keys before sending. registerApplication stores an encrypted record with the
 * register and login times in user defaults, which getInstallTime reads back. startSession and
 * endSession bracket a foreground period, keep running totals in user defaults and buffer
 * applicationRun and applicationExit requests, while dateChange splits the totals when the day
 * changes.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSArchive;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.diagnostics.CoreDiagnostic;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.ContextExtKt;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.AbstractMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSApplicationImpl extends MRGSApplication {
    /**
     * Replaced by a fresh id in startSession only after a gap of at least five minutes since the
     * last endSession.
     */
    private String sessionId = "";
    /**
     * Unix seconds when the current session began; endSession, getTotalSessionTime and dateChange
     * all measure from it.
     */
    private int _currentSession = 0;
    private boolean markedAsUpdated = false;
    private long registrationDate = 0;
    /**
     * Unix seconds of the last endSession. It starts at 0, so the first startSession always sees a
     * huge gap and makes a new session id.
     */
    private int _logoutTime = 0;
    private @Nullable
    String packageInstall = null;
    private String packageName;
    private String appId;
    private String appSecret;
    private String applicationLabel;
    private String applicationVersionName;
    private String applicationVersionCode;

    private volatile boolean isShareDialogRunning = false;

    /**
     * Return the application Id for your app.
     * @return The application Id for your app, or an empty string if it isn't set.
     */
    @Override
    public String getAppId() {
        return appId != null ? appId : "";
    }

    void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Return the application secret for your app.
     * @return The application secret for your app.
     */
    @Override @NonNull
    public String getAppSecret() {
        return appSecret != null ? appSecret : "";
    }

    void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * Return the package name for your app.
     * @return The package name for your app.
     */
    @Override @Nullable
    public String getPackageName() {
        // A failed lookup leaves the field null, so the next call tries again instead of caching
        // the failure.
        if (packageName == null) {
            try {
                packageName = MRGService.getAppContext().getPackageName();
            } catch (Throwable e) {
                MRGSLog.error("getPackageName", e);
            }
        }
        return packageName;
    }

    public @Override @NonNull
    String getApplicationBundleName() {
        // Only a non-empty label counts as cached; an empty or missing label is looked up again on
        // each call.
        if (MRGSStringUtils.isNotEmpty(applicationLabel)) {
            return applicationLabel;
        }
        final String noBundleName = "";
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("Context is null, looks like MRGService wasn't initialised.");
            return noBundleName;
        }
        try {
            final PackageManager pm = context.getPackageManager();
            if (pm != null) {
                applicationLabel = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
            }
        } catch (Throwable e) {
            MRGSLog.error("Exception on getApplicationBundleName - " + e.getMessage(), e);
        }
        if (applicationLabel != null) {
            return applicationLabel;
        }
        return noBundleName;
    }

    public @Override @Nullable
    String getApplicationVersion() {
        // A NameNotFoundException leaves the name null, so the lookup repeats on the next call.
        if (applicationVersionName == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    final String pkgName = context.getPackageName();
                    final PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        final PackageInfo pi = pm.getPackageInfo(pkgName, 0);
                        applicationVersionName = pi.versionName;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                applicationVersionName = null;
            } catch (Throwable e) {
                MRGSLog.error("Exception on getApplicationVersion - " + e.getMessage(), e);
            }
        }
        return applicationVersionName;
    }

    public @Override @Nullable
    String getApplicationBuild() {
        if (applicationVersionCode == null) {
            try {
                Context context = MRGService.getAppContext();
                if (context != null) {
                    final PackageManager pm = context.getPackageManager();
                    if (pm != null) {
                        final PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
                        // Concatenation turns the integer versionCode into its decimal text, for
                        // example 42 becomes "42".
                        applicationVersionCode = pi.versionCode + "";
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                applicationVersionCode = null;
            } catch (Throwable e) {
                Log.e("MRGSApplication", "getApplicationBuild " + e.getMessage(), e);
            }
        }
        return applicationVersionCode;
    }

    public @NonNull
    MRGSMap getDictionary() {
        MRGSMap dictionary = new MRGSMap();

        // Each key is added only when its value is known, so receivers must treat every key as
        // optional. The label is sent under both bundle-name keys.
        if (getPackageName() != null)
            dictionary.put("applicationBundleIdentifier", getPackageName());
        String applicationBundleName = getApplicationBundleName();
        if (MRGSStringUtils.isNotEmpty(applicationBundleName)) {
            dictionary.put("applicationBundleName", applicationBundleName);
            dictionary.put("applicationBundleDisplayName", applicationBundleName);
        }
        if (getApplicationVersion() != null)
            dictionary.put("applicationVersion", getApplicationVersion());

        if (getApplicationBuild() != null)
            dictionary.put("applicationBuild", getApplicationBuild());
        String installerSource = getInstallerAppPackage();
        if (MRGSStringUtils.isNotEmpty(installerSource)) {
            dictionary.put("installerSource", installerSource);
        }
        if (markedAsUpdated) {
            dictionary.put("updated", registrationDate);
        }

        return dictionary;
    }

    //
    // Registration time of the application in milliseconds, or -1 if it isn't registered
    public long getInstallTime() {
        final String savedData = MRGS.getUserDefaults("MRGServiceApplication", null);
        int dataTime;
        try {
            MRGSMap info = loadAppInfo(savedData);
            // A null map from loadAppInfo and a missing key both raise NullPointerException, the
            // latter when the null value is unboxed. The catch turns either case into -1.
            dataTime = (int) info.get("applicationRegisterTime");
        } catch (NullPointerException e) {
            return -1;
        }
        // The long literal keeps the product out of int overflow: 3,000,000 seconds gives
        // 3,000,000,000 ms, which is more than an int holds.
        return dataTime * 1000L;
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    //
    // registration data about application into User Defaults
    //
    synchronized boolean registerApplication() {
        // Returns true only when no record existed and a new one was written. Later launches just
        // refresh the login time, and a record that cannot be unpacked is left untouched while the
        // method still returns false.
        final int currentTime = MRGS.timeUnix();
        // Is first launch?
        final String savedData = MRGS.getUserDefaults("MRGServiceApplication", null);
        if (savedData != null) {
            MRGSMap applicationInfo = loadAppInfo(savedData);
            if (applicationInfo != null) {
                applicationInfo.addObject("applicationLoginTime", currentTime);
                saveAppInfo(applicationInfo);
            }
            return false;
        } else {
            MRGSMap applicationInfo = new MRGSMap();
            applicationInfo.addObject("applicationBundleIdentifier", getPackageName());
            applicationInfo.addObject("applicationRegisterTime", currentTime);
            applicationInfo.addObject("applicationLoginTime", currentTime);
            saveAppInfo(applicationInfo);
            return true;
        }
    }

    /**
     * Archives the map, encodes it with the key text built from PASTEBOARD_ENCRYPT_APPLICATIONS,
     * and stores the Base64 text under MRGServiceApplication. loadAppInfo must undo these steps in
     * reverse order with the same key.
     */
    private void saveAppInfo(MRGSMap info) {
        final MRGSArchive archive = MRGSArchive.archiveWithObject(info);
        final byte[] archivedData = archive.encodeObject();
        final String show_encript_string = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
        final byte[] encryptKey = show_encript_string.getBytes();
        final byte[] cryptedData = MRGS.encode(archivedData, encryptKey);
        MRGS.setUserDefaults("MRGServiceApplication", Base64.encodeToString(cryptedData, Base64.DEFAULT));
    }

    @Nullable
    private MRGSMap loadAppInfo(String savedData) {
        byte[] cryptedData = Base64.decode(savedData, Base64.DEFAULT);
        byte[] decryptedData = MRGS.decode(cryptedData, MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes());
        final Object obj = MRGSArchive.unarchiveObjectWithData(decryptedData);
        // Anything other than an MRGSMap after unarchiving is reported as null, which
        // registerApplication skips and getInstallTime turns into -1.
        return obj instanceof MRGSMap ? (MRGSMap) obj : null;
    }

    void startSession() {
        final CoreDiagnostic diagnosticObject = SelfDiagnostics.core;
        diagnosticObject.onApplicationRunCalled();
        _currentSession = MRGS.timeUnix();
        // A new session id starts only after a gap of at least 300 seconds. A logout at T followed
        // by a restart at T+120 keeps the old id; a restart at T+300 gets a new one.
        if (_currentSession - _logoutTime >= 5 * 60) {
            generateNewSessionId();
        }

        // Update time sessions when date changed
        if (MRGS.getUserDefaults("currentDayKey", 0) != MRGS.day()) {
            MRGS.setUserDefaults("todaySessionKey", 0); // Обнуляем время сессии сегодня
            MRGS.setUserDefaults("currentDayKey", MRGS.day()); // Текущая дата
        }

        diagnosticObject.onApplicationRunWithDeviceIdCalled();

        // Computed before the asynchronous device-info callback runs, so the lambda captures the
        // state at session start.
        final boolean isFirstLaunch = (getInstallTime() <= 0);

        DeviceUtils.collectDeviceInfo(deviceInfo -> {
            MRGSMap data = new MRGSMap();
            data.put("GET", new MRGSMap("action", "applicationRun"));
            MRGSMap postData = new MRGSMap();
            postData.putAll(deviceInfo);
            final AbstractMap application = getSendDictionary();
            if (isFirstLaunch) application.put("isFirstLaunch", 1);
            postData.addObject("application", application);
            data.put("POST", postData);
            SelfDiagnostics.core.onApplicationRunRequestCalled();
            MRGSTransferManager.addToSendingBuffer(data);
        });
    }

    private void generateNewSessionId() {
        sessionId = MRGS.generateUniqueIdNew();
        MRGSLog.d("generateNewSessionId: " + getSessionId());
    }

    void endSession() {
        final int currentTime = MRGS.timeUnix();
        // Session length in seconds is added to both stored totals. A session started at 1000 and
        // ended at 1600 adds 600 to allSessionKey and to todaySessionKey.
        final int currentSessionTime = currentTime - _currentSession;
        // Recorded so the next startSession can decide whether to keep the session id.
        _logoutTime = currentTime;
        final int allSessionTime = MRGS.getUserDefaults("allSessionKey", 0) + currentSessionTime;
        final int todaySessionTime = MRGS.getUserDefaults("todaySessionKey", 0) + currentSessionTime;
        MRGS.setUserDefaults("allSessionKey", allSessionTime);
        MRGS.setUserDefaults("todaySessionKey", todaySessionTime);

        // prepare common data
        MRGSMap data = new MRGSMap();
        data.put("GET", new MRGSMap("action", "applicationExit"));
        MRGSMap postData = new MRGSMap();
        postData.addObject("session", currentSessionTime);
        postData.addObject("allSession", allSessionTime);
        postData.addObject("todaySession", todaySessionTime);
        postData.addObject("application", getSendDictionary());
        data.put("POST", postData);
        MRGSTransferManager.addToSendingBuffer(data);
    }


    public int getTotalSessionTime() {
        // Stored total plus the seconds since the current session began, so it includes the
        // running session that endSession has not yet added.
        return MRGS.getUserDefaults("allSessionKey", 0) + MRGS.timeUnix() - _currentSession;
    }

    // send application info dictionary without versions //////
    private MRGSMap getSendDictionary() {
        MRGSMap dict = getDictionary();
        dict.remove("applicationVersion");
        dict.remove("applicationBuild");
        return dict;
    }

    //
    // Define date was changed
    //
    void dateChange() {
        if (MRGS.getUserDefaults("currentDayKey", 0) != MRGS.day()) {
            // if day was changed - update session
            synchronized (this) {
                // Checked again inside the lock so that two threads which both see the day change
                // do not both add the elapsed time.
                if (MRGS.getUserDefaults("currentDayKey", 0) != MRGS.day()) {
                    float timeFromLastSession = MRGS.timeUnix() - _currentSession;
                    // Elapsed time outside 0 to 86400 seconds counts as 0. A session begun 36000
                    // seconds ago adds 36000; one begun 90000 seconds ago adds nothing.
                    timeFromLastSession =
                            (timeFromLastSession > 24 * 60 * 60 || timeFromLastSession < 0) ? 0 : timeFromLastSession;
                    int allTime = (int) (MRGS.getUserDefaults("allSessionKey", 0) + timeFromLastSession);
                    // Restarting the session clock here keeps the seconds just added from being
                    // counted again by endSession or a later dateChange.
                    _currentSession = MRGS.timeUnix();
                    MRGS.setUserDefaults("todaySessionKey", 0);
                    MRGS.setUserDefaults("allSessionKey", allTime);
                    MRGS.setUserDefaults("currentDayKey", MRGS.day());
                }
            }// end synch
        }
    }

    public @Nullable
    String getInstallerAppPackage() {
        if (packageInstall != null) {
            return packageInstall;
        }
        Context context = MRGService.getAppContext();
        if (context == null) {
            MRGSLog.d("MRGSApplication couldn't get installer package name, cause: Context is null.");
            return null;
        }
        String installer = ContextExtKt.getInstallerPackageName(context);
        // A missing installer is cached as an empty string, so later calls return it without
        // another query. null is returned only when there is no context.
        packageInstall = installer != null ? installer : "";
        return packageInstall;
    }
}
