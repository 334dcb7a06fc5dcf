/*
 * Contract for gathering a Result and reporting it through the given callback, either onSuccess
 * with a non-null result or onFailed with an MRGSError.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Collector<Result> {

    interface ResultCallback<Result> {
        void onSuccess(@NonNull Result result);
        void onFailed(@NonNull MRGSError error);
    }

    void collect(@NonNull ResultCallback<Result> resultCallback);
}
