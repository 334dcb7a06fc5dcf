// Stand-in for the AppsFlyer SDK's DeepLinkListener: the unified deep link callback.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult result);
}
