/*
 * Transfer-manager delegate that calls the given listener with null when an upload either finishes
 * or fails, so the listener learns only that the upload ended, not how.
 */
package games.my.mrgs.advertising.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.utils.optional.Consumer

@RestrictTo
internal class OnlineActionHandler(private val listener: Consumer<Void?>) : MRGSTransferManager.MRGSTransferManagerDelegate {
    companion object {}

    override fun uploadFinished(actionId: String?, data: MRGSMap?) {
        listener.accept(null)
    }

    override fun uploadFailed(action: MRGSMap?, errorCode: String?, errorData: MRGSMap?) {
        listener.accept(null)
    }
}
