package games.my.mrgs.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.io.IOException;

/**
 * Receives notification on an endpoint whether the server produced a
 * response or failure was encountered while attempting to retrieve the
 * response.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface Callback {

    /**
     * This method is executed immediately after receiving the response from the server.
     * Between receiving the response and invoking this method, the data from
     * HTTP stream is read completely.
     *
     * @param call the call that is being executed
     * @param response response that is acquired from server
     */
    void onResponse(@NonNull Call call, @NonNull HttpResponse response) throws IOException;

    /**
     * This method is called if an error occurred before the response was received.
     *
     * @param call the call that is being executed
     * @param e error that is thrown during the request
     */
    void onFailure(@NonNull Call call, @NonNull IOException e);
}
