/*
 * Builds the request that fetches game centre settings. The builder gathers optional flags and
 * social credentials; build() then creates the request, fills its query and body fields and
 * returns the result of the base request's build().
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Запрос настроек игрового центра
 */
@Deprecated
public class GCCheckCampaigns extends MRGSRequest {

    private GCCheckCampaigns(boolean sendNow) {
        if (sendNow) {
            // Only a true flag adds SEND_NOW; otherwise the sending params are left as they were.
            mSendingParams.put("SEND_NOW", true);
        }
    }

    /**
     * Построитель запроса
     */
    public static class Builder {
        private boolean sendNow;
        private boolean ignoreUser;
        private boolean testMode;
        private String gcId;
        private String token;
        private String social;
        private String userId;

        public Builder setToken(String mToken) {
            this.token = mToken;
            return this;
        }

        public Builder setSocial(String mSocial) {
            this.social = mSocial;
            return this;
        }

        public Builder setUserId(String mUserId) {
            this.userId = mUserId;
            return this;
        }

        public Builder sendNow(boolean isSendNow) {
            this.sendNow = isSendNow;
            return this;
        }

        public Builder ignoreUser(boolean isIgnoreUser) {
            this.ignoreUser = isIgnoreUser;
            return this;
        }

        public Builder testMode(boolean isTestMode) {
            this.testMode = isTestMode;
            return this;
        }

        public Builder setID(String gcId) {
            this.gcId = gcId;
            return this;
        }


        public MRGSMap build() {
            GCCheckCampaigns request = new GCCheckCampaigns(sendNow);
            request.mPost.put("md5_header", 1);
            request.mPost.put("full_url_supported", 1);
            if (social != null) {
                // Social fields are added only with a social name plus a user id or a token; the
                // user id wins when both are set, and with neither nothing social is sent.
                if (userId != null) {
                    request.mPost.put("social", social);
                    request.mPost.put("socialUserId", userId);
                } else if (token != null) {
                    request.mPost.put("social", social);
                    request.mPost.put("socialAccessToken", token);
                }
            }
            if (!testMode) {
                request.mGet.put("action", "iuas_get_gamecenter");
            } else {
                request.mGet.put("action", "iuas_test_gamecenter");
                request.mPost.put("ignore_user", ignoreUser ? 1 : 0);

                // The id is sent only when it is non-empty.
                if (!MRGSStringUtils.isEmpty(gcId)) {
                    request.mPost.put("iuas_id", gcId);
                }
            }
            return request.build();
        }
    }
}
