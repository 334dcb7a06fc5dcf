/*
 * Lists the supported store platforms, each pairing a display platform name with a billing name,
 * and resolves a platform from either string.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

@SuppressWarnings("WeakerAccess")
public enum MRGSPlatform {
    AMAZON("Amazon", "amazon"),
    ANDROID("Android", "google"),
    HUAWEI("Huawei", "huawei"),
    SAMSUNG("Samsung", "samsung"),
    FACEBOOK_CLOUD("FacebookCloud", "facebook-cloud"),
    RSTORE("RStore", "rstore"),
    ONESTORE("Onestore", "onestore"),
    CATAPPULT("Catappult", "catappult");
    
    public final String platformName;
    public final String billingName;
    
    MRGSPlatform(String platformName, String billingName) {
        this.platformName = platformName;
        this.billingName = billingName;
    }

    @SuppressWarnings("unused")
    @NonNull
    static public MRGSPlatform from(@NonNull String platformName) throws IllegalArgumentException {
        // Matching is exact and case-sensitive against either name, in declaration order, so
        // from("Android") and from("google") both return ANDROID.
        for (MRGSPlatform platform : values()) {
            if (platform.platformName.equals(platformName) || platform.billingName.equals(platformName)) {
                return platform;
            }
        }

        // Any unmatched string, including a case variant such as "android", throws instead of
        // returning null.
        throw new IllegalArgumentException("Unknown platform/billing name: "+ platformName);
    }
}
