/*
 * Turns the transfer-manager delegate interface into a single callback: both uploadFinished and
 * uploadFailed call onOnline and ignore their arguments.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

@RestrictTo(RestrictTo.Scope.LIBRARY)
abstract class OnlineActionListener implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public final void uploadFinished(String eventName, MRGSMap params) {
        onOnline();
    }

    @Override
    public final void uploadFailed(MRGSMap params, String error, MRGSMap errorInfo) {
        onOnline();
    }

    /**
     * Annotated as worker-thread code, so implementations are expected to run off the main thread.
     */
    @WorkerThread
    public abstract void onOnline();
}
