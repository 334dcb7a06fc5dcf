// Stand-in for the AppsFlyer SDK's LinkGenerator: builds the invite link from what it is given; a short link is made here, with no link service.
package com.appsflyer.share;

import android.content.Context;
import android.net.Uri;

import com.appsflyer.CreateOneLinkHttpTask;

import java.util.LinkedHashMap;
import java.util.Map;

public class LinkGenerator {
    private static final String DEFAULT_DOMAIN = "app.appsflyer.com";

    private final String oneLinkId;
    private final Map<String, String> parameters = new LinkedHashMap<>();
    private String brandDomain;

    LinkGenerator(String oneLinkId) {
        this.oneLinkId = oneLinkId;
        parameters.put("pid", "af_app_invites");
    }

    public LinkGenerator setDeeplinkPath(String deeplinkPath) {
        return addParameter("deep_link_value", deeplinkPath);
    }

    public LinkGenerator setBaseDeeplink(String baseDeeplink) {
        return addParameter("af_dp", baseDeeplink);
    }

    public LinkGenerator setChannel(String channel) {
        return addParameter("af_channel", channel);
    }

    public LinkGenerator setCampaign(String campaign) {
        return addParameter("c", campaign);
    }

    public LinkGenerator setReferrerName(String referrerName) {
        return addParameter("af_referrer_name", referrerName);
    }

    public LinkGenerator setReferrerImageURL(String referrerImageUrl) {
        return addParameter("af_referrer_image_url", referrerImageUrl);
    }

    public LinkGenerator setReferrerCustomerId(String referrerCustomerId) {
        return addParameter("af_referrer_customer_id", referrerCustomerId);
    }

    public LinkGenerator setReferrerUID(String referrerUid) {
        return addParameter("af_referrer_uid", referrerUid);
    }

    public LinkGenerator setBrandDomain(String brandDomain) {
        this.brandDomain = brandDomain;
        return this;
    }

    public LinkGenerator addParameter(String key, String value) {
        if (key != null && value != null) {
            parameters.put(key, value);
        }
        return this;
    }

    public LinkGenerator addParameters(Map<String, String> parameters) {
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                addParameter(entry.getKey(), entry.getValue());
            }
        }
        return this;
    }

    /** The long link: the domain, the OneLink id and every parameter in the query. */
    public String generateLink() {
        Uri.Builder builder = new Uri.Builder()
                .scheme("https")
                .authority(brandDomain != null ? brandDomain : DEFAULT_DOMAIN)
                .appendPath(oneLinkId);
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            builder.appendQueryParameter(entry.getKey(), entry.getValue());
        }
        return builder.build().toString();
    }

    /** The short link, on a worker thread: the OneLink id and a key made from the long link. */
    public void generateLink(Context context, CreateOneLinkHttpTask.ResponseListener listener) {
        String longLink = generateLink();
        // No request goes out here, so the same long link always gives the same short link and
        // onResponseError is never called; the real SDK asks the AppsFlyer link service for the
        // short link and can report a failure through onResponseError.
        new Thread(() -> listener.onResponse(new Uri.Builder()
                .scheme("https")
                .authority(brandDomain != null ? brandDomain : DEFAULT_DOMAIN)
                .appendPath(oneLinkId)
                .appendPath(Integer.toHexString(longLink.hashCode()))
                .build().toString())).start();
    }
}
