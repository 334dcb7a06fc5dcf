/*
 * Downloads a Facebook avatar image and decodes it into a Bitmap. Either constructor resolves the
 * image URL once through FacebookUtils, optionally with a requested width and height. execute
 * hands executeRequest to ThreadUtils.invokeInBackground and routes the resulting MRGSPair to the
 * callback. In that pair, first holds the bitmap and second holds an MRGSError. The callback is
 * called directly from that task rather than posted to another thread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.internal.utils.ThreadUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.ByteArrayOutputStream;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class AvatarRequest {

    /**
     * Full avatar URL, fixed at construction, so one instance fetches the same image on every
     * execute.
     */
    private final String path;

    public AvatarRequest(String userId, boolean isGameLogin) {
        path = FacebookUtils.getAvatarUrl(userId, isGameLogin);
    }

    public AvatarRequest(String userId, int width, int height, boolean isGameLogin) {
        path = FacebookUtils.getAvatarUrl(userId, width, height, isGameLogin);
    }

    public void execute(final MRGSAvatarCallback callback) {
        ThreadUtils.invokeInBackground(() -> {

            MRGSPair<Bitmap,MRGSError> result = executeRequest();

            if (result.second != null) {
                callback.onError(result.second);
            } else if (result.first != null) {
                callback.onSuccess(result.first);
            } else {
                callback.onError(AuthErrors.apiError("Can not decode response"));
            }
        });
    }

    /**
     * Reachability is checked before any network work, so an offline device gets
     * noInternetConnection without a request being made. Any Throwable, including a failed
     * connection, becomes an apiError that carries the exception message, or "Unknown error." when
     * that message is empty.
     */
    private MRGSPair<Bitmap,MRGSError> executeRequest() {

        if (MRGSDevice.getInstance().getReachability() > 0) {
            final ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                final MRGSRestClient http = createRequest();
                // The response body is streamed into the in-memory buffer rather than read as a
                // string, because it is binary image data.
                http.setOutputStream(os);
                http.Execute(MRGSRestClient.RequestMethod.GET);

                if (http.getResponseCode() == 200) {
                    final byte[] data = os.toByteArray();
                    // BitmapFactory returns null for bytes it cannot decode, such as a text body
                    // served with status 200, and that case is reported as "Can not decode
                    // bitmap".
                    final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    if (bitmap != null) {
                        return new MRGSPair<>(bitmap, null);
                    } else {
                        return new MRGSPair<>(null, AuthErrors.apiError("Can not decode bitmap"));
                    }
                } else {
                    return new MRGSPair<>(null, new MRGSError(http.getResponseCode(), http.getErrorMessage()));
                }

            } catch (Throwable e) {
                String description = e.getMessage();
                if (MRGSStringUtils.isEmpty(description)) {
                    description = "Unknown error.";
                }
                return new MRGSPair<>(null, AuthErrors.apiError(description));
            }
        } else {
            return new MRGSPair<>(null, AuthErrors.noInternetConnection());
        }
    }

    private MRGSRestClient createRequest() {
        final MRGSRestClient request = new MRGSRestClient(path);
        request.setConnectionTimeout(5000);
        request.setSocketTimeout(5000);
        return request;
    }
}
