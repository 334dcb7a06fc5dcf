/*
 * Requires each module's settings object to produce its own copy on demand.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Settings of one module, handed to service(...). The SDK keeps its own copy of each.
 */
public interface MRGSModuleParams {

    @NonNull
    MRGSModuleParams copy();
}
