/*
 * Reads the current user's permission list from me/permissions and reduces it to the names whose
 * status is "granted". The filtered list is logged through MRGSLog.vp. It is then passed to the
 * callback directly from the base request's background task, without runOnUiThread.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.internal.MRGSRestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class UpdatePermissions extends GraphRequest {

    public interface PermissionsCallback {
        void onSuccess(List<String> permissions);
        void onError(MRGSError error);
    }

    public UpdatePermissions(Token token) {
        super(token, "me/permissions");
    }

    public void execute(final PermissionsCallback callback) {
        execute(new RequestMapCallback() {
            @Override
            public void onSuccess(MRGSMap response) {
                callback.onSuccess(extractPermissionsFromResponse(response));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        }, MRGSRestClient.RequestMethod.GET);
    }


    // Expects a "data" array of entries with "permission" and "status" keys.

    @SuppressWarnings("unchecked")
    private List<String> extractPermissionsFromResponse(MRGSMap response) {
        // Never null: a response without "data" yields an empty mutable list.
        final List<String> granted = new ArrayList<>();
        final AbstractCollection data = (MRGSList) response.get("data");

        if (data != null) {
            for (MRGSMap item : (AbstractCollection<MRGSMap>) data) {
                final String permission = (String)item.get("permission");
                final String status = (String)item.get("status");
                // Checking emptiness before equals avoids a NullPointerException when "status" is
                // missing. For example, {"permission":"email","status":"declined"} is skipped,
                // while {"permission":"email","status":"granted"} adds "email". Duplicate names
                // are kept.
                if (!MRGSStringUtils.isEmpty(status) && status.equals("granted") && !MRGSStringUtils.isEmpty(permission)) {
                    granted.add(permission);
                }
            }
        }

        MRGSLog.vp("Facebook, permissions granted: " + granted);

        return granted;
    }
}
