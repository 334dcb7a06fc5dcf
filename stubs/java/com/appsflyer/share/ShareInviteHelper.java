// Stand-in for the AppsFlyer SDK's ShareInviteHelper: starts an invite link for this app.
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

public class ShareInviteHelper {
    public static LinkGenerator generateInviteUrl(Context context) {
        String oneLinkId = AppsFlyerLib.getInstance().getAppInviteOneLink();
        return new LinkGenerator(oneLinkId != null && !oneLinkId.isEmpty() ? oneLinkId : context.getPackageName())
                .setChannel("af_app_invites");
    }
}
