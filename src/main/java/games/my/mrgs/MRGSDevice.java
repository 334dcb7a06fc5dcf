package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.DeviceImpl;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

/**
 * General device information
 */
public abstract class MRGSDevice
{

    /**
     * Result callback.
     */
    @Deprecated
    public interface Callback
    {
        /**
         * The type of optData is not fixed by this interface; callers must cast it to whatever the
         * implementation delivers.
         */
        void callback(Object optData);
    }
    
    /**
     * Created lazily by getInstance() and then never replaced, so every caller shares one
     * DeviceImpl for the life of the process.
     */
    private static volatile MRGSDevice sInstance;
    
    /**
     * Returns device-wide MRGSDevice instance
     *
     * @return MRGSDevice instance;
     */
    @NonNull
    @SuppressWarnings("WeakerAccess")
    public static MRGSDevice getInstance() {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance, and the second null check inside the lock stops two threads that both passed
        // the first check from each creating a DeviceImpl.
        if (sInstance == null) {
            synchronized (MRGSDevice.class) {
                if (sInstance == null) {
                    sInstance = new DeviceImpl();
                }
            }
        }
        // Returns the field again rather than a local copy; this is a second volatile read, but
        // the field is only ever set once.
        return sInstance;
    }
    
    /**
     * Receives the result of getOpenUDID(); no thread is declared for it, unlike the callbacks
     * below.
     */
    public interface CallbackOpenUDID
    {
        void result(String result);
    }
    
    /**
     * Name of device.
     *
     * @return Name of device.
     */
    @NonNull
    public abstract String getName();
    
    /**
     * Platform name
     *
     * @return Platform name
     */
    @NonNull
    public abstract String getPlatform();
    
    /**
     * Model of device
     *
     * @return Model of device
     */
    @NonNull
    public abstract String getModel();
    
    /**
     * Build serial number.
     *
     * @return Build serial number.
     */
    @NonNull
    public abstract String getBuildSerial();
    
    
    /**
     * Name of system
     *
     * @return Name of system
     */
    @NonNull
    public abstract String getSystemName();
    
    
    /**
     * Version of system
     *
     * @return Version of system
     */
    @NonNull
    public abstract String getSystemVersion();
    
    /**
     * Get Applicaton width.
     *
     * @return int Applicaton width
     */
    public abstract int getApplicationWidth();
    
    
    /**
     * Get Application height.
     *
     * @return int Applicaton height
     */
    public abstract int getApplicationHeight();
    
    
    /**
     * @return Screen width.
     */
    public abstract int getScreenWidth();
    
    
    /**
     * @return Screen height.
     */
    public abstract int getScreenHeight();
    
    /**
     * @return Scale density.
     */
    public abstract float getScreenScaleDensity();
    
    /**
     * @return DPI.
     */
    public abstract float getScreenDpiX();
    
    /**
     * @return DPI.
     */
    public abstract float getScreenDpiY();
    
    /**
     * Height of statusbar
     *
     * @return Height of statusbar
     */
    public abstract int getStatusBarHeight();
    
    
    /**
     * Return Network reachability status.
     *
     * @return Network reachability status.
     */
    public abstract int getReachability();
    
    /**
     * Country
     *
     * @return Country
     */
    public abstract String getCountry();
    
    /**
     * Language
     *
     * @return Language
     */
    @NonNull
    public abstract String getLanguage();
    
    
    /**
     * TimeZone Abbreviation.
     *
     * @return TimeZone Abbreviation.
     */
    @NonNull
    public abstract String getTimeZone();
    
    /**
     * Hardware device memory used.
     *
     * @return Used memory.
     */
    public abstract String getHwMemoryUse();
    
    /**
     * Hardware device memory max.
     *
     * @return Max memory.
     */
    @NonNull
    public abstract String getHwMemoryMax();
    
    /**
     * Carrier name
     *
     * @return Carrier name
     */
    public abstract String getCarrier();
    
    /**
     * Get Android ID
     *
     * @return Android ID
     */
    public abstract String getAndroidId();
    
    /**
     * Returns open UDID to the callback.
     *
     * @param callback callback with result
     */
    public abstract void getOpenUDID(final CallbackOpenUDID callback);
    
    /**
     * No nullability is declared for either MAC address getter, so callers should allow for null.
     */
    public abstract String getMacAddressWiFi();
    
    public abstract String getMacAddressWiFiMD5();

    /**
     * The listener's email argument has no nullability annotation either.
     */
    public abstract void getGoogleAccountAsync(Activity activity, MRGSGoogleAccountListener listener);
    
    /**
     * Is device is rooted (suspect to root)
     *
     * @return true - rooted
     * @deprecated use isRootedAsync instead
     */
    @Deprecated
    public abstract boolean isRooted();

    /**
     * Checks device rooted or not.
     *
     * @param callback callback to yield result.
     */
    public abstract void isRootedAsync(@NonNull Consumer<Boolean> callback);
    
    /**
     * Asynchronously returns dictionary with parameters of device.
     */
    @Deprecated
    public abstract void getSendDictionary(@NonNull Callback cb);


    /**
     * Returns google advertising identifier.
     *
     * @return google advertising identifier.
     */
    @Nullable
    public abstract String getAdvertisingId();

    /**
     * Returns google advertising identifier.
     *
     * @param cb advertising identifier callback
     */
    public abstract void getAdvertisingId(@NonNull Context context, @NonNull AdvertisingIdCallback cb);

    /**
     * Wrapper to work with Vendor ID
     *
     * @param context to access to Settings.Secure
     * @param cb callback to return VendorID
     */
    public abstract void getVendorId(@NonNull Context context, @NonNull OnVendorIdCallback cb);

    /**
     * Retrieves google advertising identifier to the callback.
     *
     * @param callback callback with result
     */
    @AnyThread
    public abstract void retrieveGoogleAdvertisingId(@NonNull AdvertisingIdCallback callback);

    /**
     * Is Vendor Id exists?
     */
    public abstract boolean hasVendorId();

    /**
     * Get information about originating country based on IP
     * @param callback callback with result or error
     */
    public abstract void getGeoIpInfo(@NonNull BiConsumer<MRGSGeoIpInfo, MRGSError> callback);

    /**
     * Reports whether an advertising identifier is already held, which tells callers whether
     * getAdvertisingId() without arguments can return a value yet.
     */
    public abstract boolean isAdvertisingIdSet();

    /**
     * Opens app details in system settings.
     *
     * @param context To open activity.
     */
    public abstract void openApplicationDetailsSettings(@NonNull Context context);

    @SuppressWarnings("WeakerAccess")
    public interface AdvertisingIdCallback {

        @MainThread
        void onSuccess(@NonNull String advertisingId);

        @MainThread
        void onFailure(@NonNull Exception error);
    }

    /**
     * Result of calling {@code getVendorId(context, cb)}.
     */
    public interface OnVendorIdCallback {

      /**
       * A null vendorId is a success, not a failure; failures arrive only through onFailure.
       */
      @MainThread
      void onSuccess(@Nullable String vendorId);

      @MainThread
      void onFailure(@NonNull Exception error);
    }

    /**
     * Result of calling {@code getGoogleAccountAsync(activity, listener)}.
     */
    public interface MRGSGoogleAccountListener {
        /**
         * Thread and nullability of the email are not declared here.
         */
        void onGoogleAccountReceived(String email);
    }
}
