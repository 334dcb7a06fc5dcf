/*
 * Options for the Game Center module, holding a single test-mode flag that defaults to false.
 * copy() goes through the copy constructor, which carries over the flag.
 */
package games.my.mrgs.gc;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;

/**
 * MRGSGameCenterModule options
 *
 * @see MRGSModuleParams
 *
 * @hide
 */
@Deprecated
public final class MRGSGameCenterParams implements MRGSModuleParams {

    /**
     * When true, the module requests test campaigns under its test transfer key.
     */
    private boolean isTestMode = false;

    @VisibleForTesting
    MRGSGameCenterParams() {
    }

    @VisibleForTesting
    MRGSGameCenterParams(@NonNull MRGSGameCenterParams origin) {
        // Copies the only field, so a copy is independent of later setTestMode calls on the
        // origin.
        isTestMode = origin.isTestMode;
    }

    /**
     * Init with default params.
     */
    @NonNull
    public static MRGSGameCenterParams init() {
        return new MRGSGameCenterParams();
    }

    /**
     * Enables test mode, which requests test campaigns.
     */
    public void setTestMode(boolean testMode) {
        isTestMode = testMode;
    }

    public boolean isTestMode() {
        return isTestMode;
    }

    @Override
    @NonNull
    public MRGSGameCenterParams copy() {
        return new MRGSGameCenterParams(this);
    }

    @Override
    @NonNull
    public String toString() {
        return "MRGSGameCenterParams{" +
                "isTestMode=" + isTestMode +
                '}';
    }
}
