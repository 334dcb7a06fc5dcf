/*
 * Collects facts about the running Android device and returns them through the MRGSDevice getters.
 * These cover display metrics, model, locale, carrier, network reachability, memory, identifiers
 * and a root check, and most values are cached in a field on first read. Most getters reach the
 * platform through getContext, which reads the application context from MRGService and may be
 * null, so they fall back to zero, empty strings or null. getSendDictionary gathers everything: it
 * waits for the OpenUDID lookup, then calls nearly every other getter to fill one MRGSMap for its
 * callback. Slower lookups (maximum memory, root check, advertising and vendor IDs) run on
 * background threads and either report through callbacks or store results in volatile fields that
 * later calls read.
 */
package games.my.mrgs.internal;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.IdClient;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.identifier.advertising.GoogleAdvertisingIdClient;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Instances keep per-object caches, so most values read once stay fixed for the life of the
 * object; only updateHwMemoryUse clears a cache on request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class DeviceImpl extends MRGSDevice {

    /**
     * Cached display values where 0 means not yet read, so a genuine reading of 0 is simply looked
     * up again on the next call.
     */
    private int               applicationWidth     = 0;
    private int               applicationHeight    = 0;
    private float             screenDpiX           = 0;
    private float             screenDpiY           = 0;
    private float             screenScaledDensity  = 0;
    /**
     * Read once from the application context's resources and then shared by every screen getter
     * below.
     */
    private DisplayMetrics    _displayMetrics      = null;
    private String            _androidId           = null;
    /**
     * Tri-state root flag shared by isRooted and isRootedAsync: null means no check has started.
     * It is volatile so a value written by a background thread is seen by callers on other
     * threads.
     */
    private volatile Boolean  isRooted             = null;
    private String            _macAddress          = null;
    private String            _macAddressMD5       = null;
    private String            _carrier             = null;
    private String            _model               = null;
    /**
     * Written from the OpenUDID lookup callback, which may run on another thread, hence volatile.
     */
    private volatile String   _openUDID            = null;
    /**
     * _memoryMaxRunning keeps getHwMemoryMax from starting a second /proc/meminfo read while one
     * is still in flight.
     */
    private volatile String   _memoryMax           = null;
    private volatile boolean  _memoryMaxRunning    = false;
    private volatile String   _memoryUse           = null;

    /**
     * Set together with hasGoogleAdvertisingId by retrieveGoogleAdvertisingId. The flag becomes
     * true only after a non-null ID was fetched, so a null result is fetched again on the next
     * call.
     */
    @Nullable
    private volatile String   googleAdvertisingId;
    private volatile boolean  hasGoogleAdvertisingId;

    /**
     * The whole map is assembled inside the OpenUDID callback, so the caller's callback fires only
     * after that lookup answers. It may receive a null openUDID when no context was available.
     */
    @Override
    public void getSendDictionary(@NonNull final Callback callback) {
        MRGSLog.function();
        getOpenUDID(new CallbackOpenUDID() {
            @Override
            public void result(@Nullable String openUDID) {
                MRGSMap map = new MRGSMap();
                map.addObject("openUDID", openUDID);
                // Unlike openUDID, this value is recomputed on every call and is not cached in
                // this class.
                map.addObject("udid", getDeviceIdOrUUID());

                // Advertising and vendor IDs are added only when DeviceUtils already reports
                // having them; nothing here starts a fetch.
                if (DeviceUtils.hasAdvertisingId()) {
                    map.addObject("advertisingIdentifier", DeviceUtils.getAdvertisingId());
                }

                if (DeviceUtils.hasVendorId()) {
                    map.addObject("identifierForVendor", DeviceUtils.getVendorId());
                }

                map.addObject("language", getLanguage());
                map.addObject("country", getCountry());
                map.addObject("systemVersion", getSystemVersion());
                map.addObject("name", getName());
                map.addObject("model", getModel());
                map.addObject("localizedModel", getModel());
                map.addObject("systemName", getSystemName());
                // memoryMax can be null on the first call, because getHwMemoryMax only starts its
                // background read and returns the still-empty cache.
                map.addObject("memoryMax", getHwMemoryMax());
                map.addObject("memoryUse", getHwMemoryUse());
                // The screen getters delegate to the application getters, so
                // screenWidth/applicationWidth and screenHeight/applicationHeight always carry
                // equal values.
                map.addObject("screenWidth", getScreenWidth());
                map.addObject("screenHeight", getScreenHeight());
                map.addObject("applicationWidth", getApplicationWidth());
                map.addObject("applicationHeight", getApplicationHeight());
                // screenScale is fixed at 1; the actual density goes separately under
                // scaleDensity.
                map.addObject("screenScale", 1);
                map.addObject("scaleDensity", getScreenScaleDensity());
                map.addObject("screenDpiX", getScreenDpiX());
                map.addObject("screenDpiY", getScreenDpiY());
                map.addObject("currentTime", MRGS.timeUnix());
                map.addObject("timeZone", getTimeZone());
                map.addObject("platform", getPlatform());
                map.addObject("reachability", getReachability());
                map.addObject("carrier", getCarrier());
                map.addObject("bootTime", DeviceUtils.getBootTime());
                if (DeviceUtils.isTestDevice()) {
                    map.addObject("testDevice", 1);
                }

                // isRooted reports false while its background probe is still running, so a
                // dictionary built early can carry "0" on a rooted device.
                map.addObject("jailbreak", isRooted() ? "1" : "0");

                callback.callback(map);
            }
        });
    }

    // Statusbar height

    @Override
    public int getStatusBarHeight(){
        MRGSLog.function();
        // Height is a fixed 25 scaled by density and rounded up, e.g. density 2.75 gives
        // ceil(68.75) = 69; without display metrics the result is 0.
        if (getDisplayMetrics() != null)
            return (int) Math.ceil(25 * getDisplayMetrics().density);
        return 0;
    }

    // Application size
    @Override
    public int getApplicationWidth(){
        MRGSLog.function();
        // Cached as an int after the first non-zero read, so later calls keep the width from that
        // moment.
        if (applicationWidth == 0 && getDisplayMetrics() != null)
            applicationWidth = getDisplayMetrics().widthPixels;
        return applicationWidth;
    }

    @Override
    public int getApplicationHeight(){
        MRGSLog.function();
        if (applicationHeight == 0 && getDisplayMetrics() != null)
            applicationHeight = getDisplayMetrics().heightPixels;
        return applicationHeight;
    }

    // Device screen size

    @Override
    public int getScreenWidth(){
        MRGSLog.function();
        // Screen size and application size are the same number here; both come from the cached
        // display metrics.
        return getApplicationWidth();
    }

    @Override
    public int getScreenHeight(){
        MRGSLog.function();
        return getApplicationHeight();
    }

    // Screen dpi
    @Override
    public float getScreenDpiX(){
        MRGSLog.function();
        // Same zero-means-unset caching as the size getters, so each dpi value is read from the
        // metrics once.
        if (screenDpiX == 0 && getDisplayMetrics() != null)
            screenDpiX = getDisplayMetrics().xdpi;
        return screenDpiX;
    }

    @Override
    public float getScreenDpiY(){
        MRGSLog.function();
        if (screenDpiY == 0 && getDisplayMetrics() != null)
            screenDpiY = getDisplayMetrics().ydpi;
        return screenDpiY;
    }

    @Override
    public float getScreenScaleDensity(){
        MRGSLog.function();
        if (screenScaledDensity == 0 && getDisplayMetrics() != null)
            screenScaledDensity = getDisplayMetrics().scaledDensity;
        return screenScaledDensity;
    }

    @Nullable
    private DisplayMetrics getDisplayMetrics() {
        // Stays null when no context exists or reading throws, and the next call retries. A thrown
        // error is logged, not propagated, so callers see null and fall back to their defaults.
        if (_displayMetrics == null) {
            try {
                @Nullable Context context = getContext();
                if (context != null) {
                    Context applicationContext = context.getApplicationContext();
                    if (applicationContext != null) {
                        _displayMetrics = applicationContext.getResources().getDisplayMetrics();
                    }
                }
            } catch (Throwable e) {
                Log.e("MRGSDevice", "getDisplayMetrics exception " + e.getMessage(), e);
            }
        }
        return _displayMetrics;
    }

    // DEVICE INFORMATION

    @Override
    @NonNull
    public String getName() {
        MRGSLog.function();
        // The device name is the same string as getModel.
        return getModel();
    }

    @Override
    @NonNull
    public String getModel() {
        MRGSLog.function();
        // Manufacturer and model are joined by one space, e.g. manufacturer "X" and model "Y" give
        // "X Y"; built once and cached.
        if (_model == null) {
            _model = Build.MANUFACTURER + " " + Build.MODEL;
        }
        return _model;
    }

    @Override
    @NonNull
    public String getPlatform() {
        MRGSLog.function();
        return "Android";
    }

    @Override
    @NonNull
    public String getSystemName() {
        MRGSLog.function();
        return "Android";
    }

    @Override
    @NonNull
    public String getSystemVersion() {
        MRGSLog.function();
        return Build.VERSION.RELEASE;
    }

    @Nullable
    public String getDeviceId() {
        // Returns only the cached OpenUDID, which stays null until a getOpenUDID lookup has
        // completed.
        return _openUDID;
    }

    @Override
    public void getOpenUDID(final CallbackOpenUDID callback) {
        MRGSLog.function();
        Log.d("MRGSDevice", "getOpenUDID, called with callback = [" + callback + "]");
        // A cached ID answers synchronously, on the caller's thread, before any lookup is made.
        if (_openUDID != null) {
            Log.d("MRGSDevice", "getOpenUDID, return cached result: " + _openUDID);
            callback.result(_openUDID);
            return;
        }
        final Context context = MRGService.getAppContext();
        // Without a context the callback gets null and nothing is cached, so a later call tries
        // the lookup again.
        if (context == null) {
            Log.e("MRGSDevice", "Could getOpenUDID because context is null");
            callback.result(null);
            return;
        }
        OpenUDID.getInstance().retrieveOpenUDID(context, new Consumer<String>() {
            @Override
            public void accept(@NonNull String openUDID) {
                // The ID is cached before the callback runs, so code inside the callback that
                // calls getDeviceId already sees it.
                _openUDID = openUDID;
                callback.result(openUDID);
            }
        });
    }

    @NonNull
    private String getDeviceIdOrUUID() {
        MRGSLog.function();
        // Recomputed from OpenUDID on every call; this class keeps no copy of the result.
        return OpenUDID.getInstance().generateDeviceIdDefault(getContext());
    }

    @Override
    public String getMacAddressWiFiMD5() {
        MRGSLog.function();
        if (_macAddressMD5 == null) { // if not cached, get and cache
            String macAddressWiFi = getMacAddressWiFi();
            if (macAddressWiFi != null)
                _macAddressMD5 = MRGS.md5(macAddressWiFi);
        }
        return _macAddressMD5;
    }

    @Override
    public String getMacAddressWiFi() {
        MRGSLog.function();

        // Any failure, including a missing context or service or a null MAC, leaves the result as
        // an empty string. Only a successful read is stored, upper-cased, in _macAddress.
        String macStr = "";
        try {
            if (_macAddress == null) {
                WifiManager wifi = null;
                try {
                    Context context = getContext().getApplicationContext();
                    wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                }
                catch (Exception e) { return macStr; }

                WifiInfo info = wifi.getConnectionInfo();
                _macAddress = info.getMacAddress().toUpperCase();
            }
            macStr = _macAddress;
        } catch (Exception e) { }
        return macStr;
    }

    @Override
    @NonNull
    public String getBuildSerial() {
        MRGSLog.function();
        return Build.SERIAL;
    }

    @Override
    public void getGoogleAccountAsync(final Activity activity, final MRGSGoogleAccountListener listener) {
        MRGSLog.function();

        if (Build.VERSION.SDK_INT < 24) {
            // Android 6 and below: no account is returned.
            listener.onGoogleAccountReceived(null);
            return;
        }

        // Android 7 and above: No google account will be returned automatically.
        // We have to do it via explicit user interaction.
        final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // The listener is registered before the chooser starts, so the result is not missed. It
        // ignores other request codes and unregisters itself on the first result with code 10012.
        service.registerResultListener(new OnActivityResultListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                if (requestCode != 10012) {
                    return;
                }

                service.unregisterResultListener(this);

                // OK with data passes the chosen account name, which is null if the extra is
                // absent, and cancel passes an empty string. Any other result code, or OK without
                // data, leaves the listener uncalled.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String accountType = data.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE);
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    listener.onGoogleAccountReceived(accountName);
                } else if (resultCode == Activity.RESULT_CANCELED) {
                    listener.onGoogleAccountReceived("");
                    MRGSLog.d("getGoogleAccountAsync user canceled account choosing");
                }
            }
        });

        // The chooser is limited to accounts of type com.google, and its request code must match
        // the one checked in the listener above.
        String[] accountTypes = new String[]{ "com.google" };
        Intent intent = AccountManager.newChooseAccountIntent(null, null, accountTypes, null, null, null, null);
        activity.startActivityForResult(intent, 10012);
    }

    @Override
    public String getAndroidId() {
        MRGSLog.function();
        // A null ANDROID_ID is stored as an empty string, so once a lookup completes it is not
        // repeated.
        if (_androidId == null) {
            _androidId = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (_androidId == null) {
                _androidId = "";
            }
        }
        return _androidId;
    }

    @Override
    public int getReachability() {
        MRGSLog.function();
        // getContext may return null, and then the network is reported as unreachable.
        final Context context = getContext();
        return context != null ? isConnected(context) : 0;
    }

    // 0 - unreachable
    // 1 - reachable
    // 2 - good internet
    private int isConnected(@NonNull Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Every network the manager reports is checked; any single connected one makes the result
        // at least 1.
        Network[] networks = cm.getAllNetworks();

        boolean isConnected = false;
        boolean goodInternet = false;

        for (Network network : networks) {
            NetworkInfo networkInfo = cm.getNetworkInfo(network);
            if (networkInfo != null) {
                if (networkInfo.isConnected()) {
                    isConnected = true;
                    int type = networkInfo.getType();
                    // the last connected network decides the speed
                    goodInternet = isFastInternet(type);
                }
            }
        }

        // With connected networks Wi-Fi then cellular, the loop ends with goodInternet false and
        // returns 1; in the reverse order it returns 2.
        if (isConnected) {
            return goodInternet ? 2 : 1;
        }
        return 0;
    }

    /**
     * Only Wi-Fi and Ethernet count as fast; every other connection type, cellular included,
     * yields the plain reachable value 1.
     */
    private static boolean isFastInternet(int type) {
        return type == ConnectivityManager.TYPE_WIFI
                || type == ConnectivityManager.TYPE_ETHERNET;
    }

    @Override
    public String getCarrier() {
        MRGSLog.function();
        // Cached after the first call even when empty. A thrown error or a null operator name is
        // stored as an empty string and is not retried.
        if (_carrier == null) {
            try {
                TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
                _carrier = manager.getSimOperatorName();
            } catch (Throwable e) {
                Log.e("MRGSDevice::getCarrier", "Throwable " + e.getMessage(), e);
            }
            if (_carrier == null) {
                _carrier = "";
            }
        }
        return _carrier;
    }

    @NonNull
    @Override
    public String getTimeZone() {
        MRGSLog.function();
        final TimeZone tz = TimeZone.getDefault();
        // The offset at the current instant is used, so any daylight-saving shift in effect now is
        // included in the result.
        final int totalMinutes = tz.getOffset(new Date().getTime()) / 1000 / 60;
        // abs is applied to hours and minutes, so -210 minutes formats as "-0330" and +180 minutes
        // as "+0300".
        final int hours = Math.abs(totalMinutes / 60);
        final int minutes = Math.abs(totalMinutes % 60);
        final String sign = totalMinutes >= 0 ? "+" : "-";
        return String.format(Locale.ENGLISH, "%s%02d%02d", sign, hours, minutes);
    }

    @NonNull
    @Override
    public String getLanguage() {
        MRGSLog.function();
        return Locale.getDefault().getLanguage();
    }

    @Override
    public String getCountry() {
        MRGSLog.function();
        // Tries the network country, then the SIM country, then the default locale's country,
        // moving on whenever a source is null or empty. The result is upper-cased, e.g. "de"
        // becomes "DE", and nothing is cached, so each call queries again.
        String mcc = "";
        try {
            TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (manager != null) {
                mcc = manager.getNetworkCountryIso();
                if ((mcc == null) || (mcc.length() < 1)) mcc = manager.getSimCountryIso();
            }
        } catch (Throwable e) {
            Log.e("MRGSDevice::getCountry", "Throwable " + e.getMessage(), e);
        }

        if ((mcc == null) || (mcc.length() < 1)) {
            if (Locale.getDefault() != null) {
                mcc = Locale.getDefault().getCountry();
            }
        }

        return mcc != null ? mcc.toUpperCase() : "";
    }

    @Override
    public void getGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback) {
        MRGSLog.function();
        // A null callback is rejected before delegating; the fetch itself and any caching belong
        // to the shared GeoIpInfoFetcher.
        Preconditions.checkNotNull(callback, "callback cannot be null");
        GeoIpInfoFetcher.getDefault().fetchGeoIpInfo(callback);
    }

    @Override
    public String getHwMemoryUse() {
        MRGSLog.function();

        // Cached until updateHwMemoryUse clears it; with no activity manager the value is "0".
        // Total PSS is reported in kilobytes and divided by 1024 into megabytes, e.g. 204800 kB
        // gives "200".
        if (_memoryUse == null) {
            final ActivityManager activityManager = (ActivityManager) (getContext() != null ? getContext().getSystemService(Context.ACTIVITY_SERVICE) : null);

            if (activityManager == null) {
                _memoryUse = "0";
            } else {
                long totalPss = 0;

                final Debug.MemoryInfo[] processMemoryInfo =
                        activityManager.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});

                if (processMemoryInfo != null) {
                    // One entry comes back per requested PID and only this process's PID is
                    // passed, so the assignment keeps that process's value.
                    for (Debug.MemoryInfo pidMemoryInfo : processMemoryInfo) {
                        totalPss = pidMemoryInfo.getTotalPss() / 1024;
                    }
                }

                _memoryUse = "" + totalPss;
            }
        }

        return _memoryUse;
    }

    /**
     * Clears the cached value and recomputes it on a background thread. A getHwMemoryUse call that
     * lands in between finds null and computes the value itself.
     */
    public void updateHwMemoryUse() {
        _memoryUse = null;
        MRGSThreadUtil.invokeInBackground(this::getHwMemoryUse);
    }

    @NonNull
    @Override
    public String getHwMemoryMax() {
        MRGSLog.function();
        // Never blocks: the first call starts the background read and returns null. Calls made
        // after the read finishes get the cached total in megabytes.
        if (_memoryMax == null && !_memoryMaxRunning) {
            _memoryMaxRunning = true;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    long total = 0;
                    long free = 0;
                    RandomAccessFile reader = null;
                    try {
                        reader = new RandomAccessFile("/proc/meminfo", "r");
                        // Reads the first four lines of /proc/meminfo and keeps the number after
                        // the colon, dropping "kB". The first line is the total and the other
                        // three are summed as free, e.g. "MemTotal: 3800000 kB" gives total
                        // 3800000 / 1024 = 3710.
                        long[] sizes = new long[4];
                        for (int i = 0; i < sizes.length; i++) {
                            sizes[i] = Long.parseLong(reader.readLine().split(":")[1].replace("kB", "").trim());
                        }
                        total = sizes[0] / 1024;
                        free = (sizes[1] + sizes[2] + sizes[3]) / 1024;
                        MRGSLog.d("total " + total + " free " + free + " rate " + (int)(((float) (total - free) / (float) total) * 100.0f));
                    } catch (Exception ex) {
                        Log.e("MRGService", ex.getMessage(), ex);
                    } finally {
                        try {
                            if (reader != null) reader.close();
                        } catch (IOException ex) {
                            Log.e("MRGService", ex.getMessage(), ex);
                        }
                        // Done in finally so a read that fails while parsing still stores "0" and
                        // clears the running flag. Without clearing it, no later call could start
                        // another read.
                        _memoryMax = "" + total;
                        _memoryMaxRunning = false;
                    }
                }
            });
        }
        return _memoryMax;
    }

    // Advertising ID

    @Nullable
    @Override
    public String getAdvertisingId() {
        MRGSLog.function();
        // Delegates to the shared advertising ID client wrapper; unlike
        // retrieveGoogleAdvertisingId, nothing here starts a background lookup.
        return AdvertisingIdClientWrapper.getClient().getId();
    }

    @Override
    public boolean isAdvertisingIdSet() {
        MRGSLog.function();
        return AdvertisingIdClientWrapper.getClient().hasId();
    }

    @Override
    @AnyThread
    public void retrieveGoogleAdvertisingId(@NonNull final AdvertisingIdCallback callback) {
        MRGSLog.function();
        // A cached hit always delivers a non-null ID, because the flag is set only after a
        // non-null fetch. Cached or fetched, the callback is posted to the UI thread.
        if (hasGoogleAdvertisingId) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(googleAdvertisingId);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        IdClient client = GoogleAdvertisingIdClient.getClient();
                        // A null ID is still passed to onSuccess, but it leaves
                        // hasGoogleAdvertisingId false, so the next call fetches again.
                        googleAdvertisingId = client.getInfo(getContext()).getId();
                        hasGoogleAdvertisingId = googleAdvertisingId != null;
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(googleAdvertisingId);
                            }
                        });
                    } catch (NoClassDefFoundError err) {
                        // NoClassDefFoundError is rewrapped as a ClassNotFoundException with the
                        // same message and cause, so onFailure always receives an Exception.
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId failed, Google Play Services not found! "
                                + "Could not retrieve Advertising ID: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });
                    } catch (Exception ex) {
                        Log.v("MRGSDevice", "retrieveGoogleAdvertisingId, fail to retrieve Advertising ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void getAdvertisingId(@NonNull final Context context, @NonNull final AdvertisingIdCallback callback) {
        MRGSLog.function();
        // A non-empty ID already held by the wrapper client is returned without a lookup.
        // Otherwise getInfo runs in the background and a null or empty ID becomes an empty string;
        // this method keeps no copy of its own.
        final IdClient client = AdvertisingIdClientWrapper.getClient();
        final String id = client.getId();
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(id);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        String advertisingId = client.getInfo(context).getId();
                        final String result;
                        if (!MRGSStringUtils.isNotEmpty(advertisingId)) {
                            result = "";
                        } else {
                            result = advertisingId;
                        }

                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(result);
                            }
                        });
                    } catch (NoClassDefFoundError err) {
                        Log.v("MRGSDevice", "#getAdvertisingId failed, cause: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });
                    } catch (Exception ex) {
                        Log.v("MRGSDevice", "#getAdvertisingId, fail to retrieve advertising ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void getVendorId(@NonNull Context context, @NonNull final OnVendorIdCallback callback) {
        MRGSLog.function();
        // Same flow as getAdvertisingId with a context, except a fetched ID is passed on
        // unchanged, so onSuccess may receive null or an empty string.
        final IdClient client = VendorIdClientWrapper.getClient();
        final String id = client.getId();
        if (MRGSStringUtils.isNotEmpty(id)) {
            MRGSThreadUtil.invokeInUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(id);
                }
            });
        } else {
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        final String id = client.getInfo(context).getId();
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onSuccess(id);
                            }
                        });
                    } catch (NoClassDefFoundError err) {
                        Log.v("MRGSDevice", "getVendorId failed, cause: " + err.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(new ClassNotFoundException(err.getMessage(), err.getCause()));
                            }
                        });
                    } catch (Exception ex) {
                        Log.v("MRGSDevice", "getVendorId, fail to retrieve vendor ID: " + ex.getMessage());
                        MRGSThreadUtil.invokeInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onFailure(ex);
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public boolean hasVendorId() {
        MRGSLog.function();
        return VendorIdClientWrapper.getClient().hasId();
    }

    @Override
    public boolean isRooted() {
        MRGSLog.function();
        // Setting the flag before launching the probe means only the first call starts one; the
        // probe can only raise it to TRUE. After this, isRootedAsync answers at once with the
        // current value, even while the probe is still running.
        if (isRooted == null) {
            // report false until the background check finishes
            isRooted = Boolean.FALSE;
            ThreadUtils.invokeInBackground(new Runnable() {
                @Override
                public void run() {
                    // Checks the superuser APK path first, then an su binary in each PATH
                    // directory, then in the fixed directory list, stopping at the first hit.
                    File escalate = new File("/system/app/Superuser.apk");
                    if (escalate.exists()) {
                        isRooted = Boolean.TRUE;
                        return;
                    }

                    String path = System.getenv("PATH"); // get all paths
                    // If PATH is unset neither su search runs, so only the APK check can mark the
                    // device rooted.
                    if (path != null) {
                        if (isSuExists(path.split(":"))) {
                            isRooted = Boolean.TRUE;
                            return;
                        }

                        if (isSuExists(new String[]{
                                "/sbin/", "/system/bin/", "/system/xbin/",
                                "/data/local/xbin/", "/data/local/bin/",
                                "/system/sd/xbin/", "/system/bin/failsafe/",
                                "/data/local/"
                        })) {
                            isRooted = Boolean.TRUE;
                        }
                    }
                }
            });
        }
        return isRooted;
    }

    @Override
    public void isRootedAsync(@NonNull final Consumer<Boolean> consumer) {
        MRGSLog.function();

        // A known value, including the provisional FALSE set by isRooted, is delivered
        // synchronously on the caller's thread.
        if (isRooted != null) {
            consumer.accept(isRooted);
            return;
        }

        ThreadUtils.invokeInBackground(() -> {
            // Locking on this lets concurrent async requests run hasRoot at most once between
            // them; the consumer is called on the background thread.
            synchronized (this) {
                // all work should be done under synchronized block
                if (isRooted == null) {
                    isRooted = hasRoot();
                    consumer.accept(isRooted);
                } else {
                    // return cached value
                    consumer.accept(isRooted);
                }
            }
        });
    }

    /**
     * Synchronous form of the probe in isRooted, with the same order of checks, returning the
     * answer instead of writing the field.
     */
    private boolean hasRoot() {
        File escalate = new File("/system/app/Superuser.apk");
        if (escalate.exists()) {
            return true;
        }

        String path = System.getenv("PATH"); // get all paths
        if (path != null) {
            if (isSuExists(path.split(":")))
                return true;
            if (isSuExists(new String[]{
                    "/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/",
                    "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/",
                    "/data/local/"
            })) {
                return true;
            }
        }

        return false;
    }

    private static boolean isSuExists(String[] paths) {
        for (String s : paths) {
            StringBuilder builder = new StringBuilder();
            // A missing trailing slash is added, so "/system/bin" and "/system/bin/" both check
            // "/system/bin/su". An empty entry from a PATH such as "a::b" becomes "/su".
            if (!s.endsWith("/")) { s += "/"; }
            String suPath = builder.append(s).append("su").toString();
            File su = new File(suPath);
            if (su.exists()) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private Context getContext() {
        // Every context-based getter goes through here; the result may be null, which is why
        // callers check it or catch the failure.
        return MRGService.getAppContext();
    }

    @Override
    public void openApplicationDetailsSettings(@NonNull Context context) {
        MRGSLog.function();
        // NEW_TASK lets this start from a non-activity context such as the application context,
        // and the "package:" URI picks this app's own details page.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse("package:" + context.getPackageName());
        intent.setData(uri);
        context.startActivity(intent);
    }
}
