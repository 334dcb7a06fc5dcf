/*
 * Merges account credential lists from two optional provider classes, each loaded by reflection
 * from its class name. A class that is not present leaves its slot null, and any reflection error
 * leaves both slots null. get then concatenates whatever the present providers return, base
 * entries first.
 */
package games.my.mrgs.support.internal.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CredentialsProvider implements Provider<List<MRGSMap>> {
    @Nullable
    private final Provider<List<MRGSMap>> baseProvider;
    @Nullable
    private final Provider<List<MRGSMap>> facebookProvider;

    private CredentialsProvider(@Nullable Provider<List<MRGSMap>> baseProvider,
                                @Nullable Provider<List<MRGSMap>> facebookProvider) {
        this.baseProvider = baseProvider;
        this.facebookProvider = facebookProvider;
    }

    @NonNull
    public static Provider<List<MRGSMap>> newProvider() {
        try {
            Provider<List<MRGSMap>> baseProvider = null;
            String className = "games.my.mrgs.authentication.internal.CredentialsProvider";
            // The existence check lets a missing module simply be skipped instead of throwing.
            if (MRGSReflection.isClassExists(className)) {
                //noinspection unchecked
                baseProvider = (Provider<List<MRGSMap>>) MRGSReflection.createDeclaredInstance(className)
                        .getOriginalInstance();
            }

            Provider<List<MRGSMap>> facebookProvider = null;
            className = "games.my.mrgs.authentication.facebook.internal.CredentialsProvider";
            if (MRGSReflection.isClassExists(className)) {
                //noinspection unchecked
                facebookProvider = (Provider<List<MRGSMap>>) MRGSReflection.createDeclaredInstance(className)
                        .getOriginalInstance();
            }

            return new CredentialsProvider(baseProvider, facebookProvider);
        } catch (Throwable e) {
            // A failure drops both providers, even one that was already created, so get returns an
            // empty list.
            return new CredentialsProvider(null, null);
        }
    }

    @Override
    @NonNull
    public List<MRGSMap> get() {
        // A new list is built on every call, and it is empty when neither provider is present.
        // Exceptions thrown by a provider are not caught here.
        List<MRGSMap> list = new ArrayList<>();

        if (baseProvider != null) {
            list.addAll(baseProvider.get());
        }

        if (facebookProvider != null) {
            list.addAll(facebookProvider.get());
        }

        return list;
    }
}
