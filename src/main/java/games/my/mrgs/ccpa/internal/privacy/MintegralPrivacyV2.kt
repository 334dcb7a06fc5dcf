/*
 * Passes the CCPA choice to the MBridge SDK as its do-not-track status: false allows sharing, true
 * prevents it. Both calls catch every Throwable, so a missing or failing SDK is only logged. The
 * boolean given to the log helpers marks which direction was tried.
 */
package games.my.mrgs.ccpa.internal.privacy

import android.content.Context
import com.mbridge.msdk.out.MBridgeSDKFactory

/** @suppress */
internal class MintegralPrivacyV2(context: Context) : BasePrivacy(context) {

    override fun getLibraryName(): String = "com.mbridge.msdk.out.MBridgeSDKFactory"

    override fun allowShareData() {
        try {
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, false)
            logSuccessCall(true)
        } catch (e: Throwable) {
            logFailedCall(true, e)
        }
    }

    override fun preventShareData() {
        try {
            MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(context, true)
            logSuccessCall(false)
        } catch (e: Throwable) {
            logFailedCall(false, e)
        }
    }
}
