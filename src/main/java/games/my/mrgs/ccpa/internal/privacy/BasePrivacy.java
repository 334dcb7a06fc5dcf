/*
 * Shared base for the per-SDK privacy adapters. Each subclass names one class, whose presence
 * decides isLibraryExists, and pushes allow or prevent calls to its SDK, reporting the outcome
 * through the two logging helpers.
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSReflection;

abstract class BasePrivacy implements PrivacyLibrary {

    /**
     * US Privacy strings that differ only in the opt-out-of-sale flag: N when sharing is allowed,
     * Y when it is prevented.
     */
    protected static final String OPT_IN = "1YN-";
    protected static final String OPT_OUT = "1YY-";

    @NonNull
    final protected Context context;

    BasePrivacy(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    abstract String getLibraryName();

    @Override
    public final boolean isLibraryExists() {
        return MRGSReflection.isClassExists(getLibraryName());
    }

    /**
     * Both helpers log at verbose level under the MRGSGDPR tag; isOptIn chooses between the
     * "Enabled" and "Disabled" wording.
     */
    protected void logSuccessCall(boolean isOptIn) {
        Log.v("MRGSGDPR", String.format("<OK> %s CCPA sharing for SDK - %s", (isOptIn ? "Enabled" : "Disabled"), getLibraryName()));
    }

    protected void logFailedCall(boolean isOptIn, @NonNull Throwable e) {
        Log.v("MRGSGDPR", String.format("<ERROR> Failed to %s CCPA sharing for SDK - %s cause: \n %s", (isOptIn ? "Enabled" : "Disabled"), getLibraryName(), e.getMessage()));
    }
}
