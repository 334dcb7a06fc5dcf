/*
 * Adapts the two-method OnShowResultListener into a single OnShowResultCallback that gets either a
 * result or an error, with the other argument null. A null callback turns both events into no-ops.
 */
package games.my.mrgs.coppa.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.MRGSCOPPA;
import games.my.mrgs.coppa.MRGSCOPPAShowResult;

class OnShowResultListenerAdapter implements MRGSCOPPA.OnShowResultListener {

    @Nullable
    private final MRGSCOPPA.OnShowResultCallback callback;

    OnShowResultListenerAdapter(@Nullable MRGSCOPPA.OnShowResultCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onShowFinished(@NonNull MRGSCOPPAShowResult showResult) {
        if (callback != null) {
            // A null error marks success; onShowFailed below passes a null result instead.
            callback.onShowResult(showResult, null);
        }
    }

    @Override
    public void onShowFailed(@NonNull MRGSError error) {
        if (callback != null) {
            callback.onShowResult(null, error);
        }
    }
}
