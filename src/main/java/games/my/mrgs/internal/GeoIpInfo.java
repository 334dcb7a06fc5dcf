/*
 * Holds the country, region and city read from a geo-IP JSON reply. The parsing constructor reads
 * the three fields once, and the object never changes afterwards. copy() builds a second instance
 * with the same three values through the copy constructor.
 */
package games.my.mrgs.internal;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSGeoIpInfo;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONException;
import org.json.JSONObject;

final class GeoIpInfo implements MRGSGeoIpInfo {

    private final String country;
    private final String region;
    private final String city;

    /**
     * Throws JSONException when the text is not a JSON object, so callers must handle a malformed
     * reply. Each field goes through MRGSJson.optString rather than a throwing getter.
     */
    GeoIpInfo(@NonNull String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        this.country = MRGSJson.optString(json, "country");
        this.region = MRGSJson.optString(json, "region");
        this.city = MRGSJson.optString(json, "city");
    }

    @VisibleForTesting
    GeoIpInfo(@NonNull GeoIpInfo outer) {
        this.country = outer.country;
        this.region = outer.region;
        this.city = outer.city;
    }

    @NonNull
    @Override
    public String getCountry() {
        return country;
    }

    @NonNull
    @Override
    public String getRegion() {
        return region;
    }

    @NonNull
    @Override
    public String getCity() {
        return city;
    }

    @NonNull
    MRGSGeoIpInfo copy() {
        return new GeoIpInfo(this);
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSGeoIpInfo{" +
                "country='" + country + '\'' +
                ", region='" + region + '\'' +
                ", city='" + city + '\'' +
                '}';
    }
}
