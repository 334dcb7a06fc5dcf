/*
 * Turns the Activity result code from a share flow into a share result passed to callbackProxy.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import games.my.mrgs.MRGSShareResult;
import games.my.mrgs.utils.optional.BiConsumer;

class ShareResultReceiver extends ResultReceiver {

    /**
     * Must be set before a result arrives, because onReceiveResult calls it without a null check.
     */
    BiConsumer callbackProxy;

    protected ShareResultReceiver() {
        // A null handler makes onReceiveResult run on the thread that sends the result.
        super(null);
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Any code other than RESULT_OK, including a cancel, counts as NOT_SHARED.
        MRGSShareResult.Status status = resultCode == Activity.RESULT_OK ?
                MRGSShareResult.Status.SHARED : MRGSShareResult.Status.NOT_SHARED;
        ShareResultImpl result = new ShareResultImpl(status,null);
        callbackProxy.accept(result,null);
    }
}
