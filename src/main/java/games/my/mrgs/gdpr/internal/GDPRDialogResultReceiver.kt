/*
 * Receives the agreement dialog's result on the main thread and turns it into two booleans for a
 * subclass. Acceptance means RESULT_OK, and the advertising choice defaults to false when no data
 * arrives.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import androidx.annotation.RestrictTo

@RestrictTo
internal abstract class GDPRDialogResultReceiver : ResultReceiver(Handler(Looper.getMainLooper())) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        val accepted = resultCode == Activity.RESULT_OK
        val advertisingAccept = resultData?.run {
            getBoolean("ADVERTISING_ACCEPT_RESULT")
        } ?: false
        onAgreementAccepted(accepted, advertisingAccept)
    }

    abstract fun onAgreementAccepted(accepted : Boolean, advertisingAccept : Boolean)
}
