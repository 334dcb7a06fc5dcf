/*
 * Blocking calls for creating and checking email tokens, meant for a worker thread; each call
 * reports its outcome through the given Callback.
 */
package games.my.mrgs.coppa.internal.api;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface CoppaApi {

    @WorkerThread
    void createEmail(@NonNull String email, @NonNull String lang, @NonNull Callback<JSONObject> callback);

    @WorkerThread
    void checkEmail(@NonNull List<String> tokens, Callback<JSONArray> callback);
}
