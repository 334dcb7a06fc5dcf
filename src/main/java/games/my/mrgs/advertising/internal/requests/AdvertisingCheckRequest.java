/*
 * Assembles the parameters of a campaign check request. The private constructor fills the fixed
 * action, support flags and sending flags. The nested Builder only stores the caller's choices.
 * Its build() creates a fresh request, adds each choice that passes its check to the POST or
 * sending part, and returns the map produced by the inherited build().
 */
package games.my.mrgs.advertising.internal.requests;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class AdvertisingCheckRequest extends MRGSRequest {

    /**
     * Every check request starts with the same action, three POST flags set to 1 and four sending
     * entries; being private, it is reached only through Builder.build().
     */
    private AdvertisingCheckRequest() {
        mGet.put("action", "iuas_check_campaign");
        mPost.put("userAgentSupported", 1);
        mPost.put("full_url_supported", 1);
        mPost.put("md5_header", 1);
        mSendingParams.put("cross_promo", 1);
        mSendingParams.put("NOT_STORE", true);
        mSendingParams.put("DONT_RESEND", true);
        mSendingParams.put("SEND_NOW", true);
    }

    public static class Builder {
        private boolean onlyVideo;
        /**
         * -1 marks "no id": build() sends advertisingid only for values of 0 or more, so an id of
         * 0 is still sent.
         */
        private int advertId = -1;
        private boolean html5supported = true;
        private String userAgent = "";
        private WatchHistory watchHistory;
        /**
         * Boxed, but assigned only from a primitive, so it is never null here and isPortrait is
         * always sent, as 0 unless setPortraitOrientation(true) was called.
         */
        private Boolean isPortrait = false;
        private Map<String, Object> adsSettings = null;

        public Builder checkOnlyVideo(boolean onlyVideo) {
            this.onlyVideo = onlyVideo;

            return this;
        }

        public Builder enablePlayableAds(boolean enablePlayableAds) {
            this.html5supported = enablePlayableAds;

            return this;
        }

        public Builder addAdvertisingId(int advertId) {
            this.advertId = advertId;

            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;

            return this;
        }

        public Builder setWatchHistory(@Nullable WatchHistory watchHistory) {
            this.watchHistory = watchHistory;

            return this;
        }

        public Builder setPortraitOrientation(boolean isPortrait) {
            this.isPortrait = isPortrait;

            return this;
        }

        public Builder setAdsSettings(@Nullable Map<String, Object> adsSettings) {
            this.adsSettings = adsSettings;

            return this;
        }

        public MRGSMap build() {
            AdvertisingCheckRequest request = new AdvertisingCheckRequest();

            if (onlyVideo) {
                request.mPost.put("forcevideo", 1);

                // html5Supported is nested under forcevideo, so checkOnlyVideo(false) combined
                // with enablePlayableAds(true) sends neither key.
                if (html5supported) {
                    request.mPost.put("html5Supported", 1);
                }
            }

            if (advertId >= 0) {
                request.mSendingParams.put("advertisingid", advertId);
            }

            if (watchHistory != null) {
                request.mPost.put("watch_history", watchHistory.toMRGSMap());
            }

            if (!MRGSStringUtils.isEmpty(userAgent)) {
                request.mPost.put("userAgent", userAgent);
            }

            if (isPortrait != null) {
                request.mPost.put("isPortrait", isPortrait ? 1 : 0);
            }

            // Extra settings are copied in after all other POST entries; a null or empty map adds
            // nothing.
            if (adsSettings != null && !adsSettings.isEmpty()) {
                request.mPost.putAll(adsSettings);
            }

            return request.build();
        }
    }
}
