/*
 * Static entry points for getting MRGSAdvert objects, all delegating to MRGSAdverts.
 * createMRGSAdvertising asks for a new instance with the given web view support flag, while
 * getMRGSAdvertising returns the default one. The private constructor keeps the class from being
 * instantiated.
 */
package games.my.mrgs.advertising;

import androidx.annotation.NonNull;

import games.my.mrgs.advertising.internal.MRGSAdverts;

/**
 * Factory of {@link MRGSAdvert} objects.
 */
public final class MRGSAdvertisingFactory {

    /**
     * Creates new instance of mrgs advertising.
     *
     * @return Instance of mrgs advertising.
     */
    @NonNull
    public static MRGSAdvert createMRGSAdvertising(boolean isWebViewSupported) {
        return MRGSAdverts.newInstance(isWebViewSupported);
    }

    /**
     * Returns the default instance of {@link MRGSAdvert}.
     *
     * @return Instance of {@link MRGSAdvert}.
     */
    @NonNull
    public static MRGSAdvert getMRGSAdvertising() {
        return MRGSAdverts.getDefault();
    }

    private MRGSAdvertisingFactory() {}
}
