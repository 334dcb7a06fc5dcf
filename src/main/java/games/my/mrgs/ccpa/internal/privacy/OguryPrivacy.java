/*
 * Records the data-sharing choice for Ogury by writing a US Privacy string into the app's default
 * shared preferences, without calling any Ogury class. The Ogury class name is used only as the
 * library name.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

public class OguryPrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.ogury.sdk.Ogury";

    OguryPrivacy(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            // apply() writes asynchronously, so the value may not yet be on disk when this method
            // returns. PrivacyMediator writes the same key with the same values.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", "1YN-").apply();
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("IABUSPrivacy_String", "1YY-").apply();
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
