/*
 * Read-only view of country, region and city, each a non-null string.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Location of the device as the server sees it by its IP address.
 */
public interface MRGSGeoIpInfo {

    @NonNull
    String getCountry();

    @NonNull
    String getRegion();

    @NonNull
    String getCity();
}
