/*
 * Two helpers for the support module. One finds its params among those handed to the SDK,
 * preferring the typed params object over the JSON config. The other builds handler messages
 * marked asynchronous.
 */
package games.my.mrgs.support.internal.utils

import android.os.Build
import android.os.Handler
import android.os.Message

import games.my.mrgs.MRGSModuleParams
import games.my.mrgs.support.MRGSMyGamesSupportParams

import org.json.JSONObject

/**
 * The params handed to MRGService.service, else the "MyGamesSupport" element of MRGService.xml's
 * ExternalSDK (attribute "host"); null when neither is given.
 */
fun findMyGamesSupportParams(
    moduleParams: Map<Class<out MRGSModuleParams>, MRGSModuleParams>,
    jsonParams: Map<String, JSONObject>
): MRGSMyGamesSupportParams? {
    (moduleParams[MRGSMyGamesSupportParams::class.java] as? MRGSMyGamesSupportParams)?.let { return it }
    val json = jsonParams["MyGamesSupport"] ?: return null
    // optString gives "" for a missing attribute, and ifEmpty turns that into a null host. An
    // element that has no host still yields a params object.
    return MRGSMyGamesSupportParams().apply { host = json.optString("host").ifEmpty { null } }
}

/**
 * A message for this handler that the looper doesn't hold back behind sync barriers.
 */
fun Handler.obtainAsyncMessage(what: Int, obj: Any? = null): Message {
    return Message.obtain(this, what, obj).apply {
        // The asynchronous flag can be set only from API 22; older devices get an ordinary
        // message.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            isAsynchronous = true
        }
    }
}
