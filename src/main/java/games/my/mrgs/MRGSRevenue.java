package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Base type for the revenue passed to a custom purchase event: the products bought, the store's
 * receipt with its signature, the purchase time and the developer payload.
 */
public abstract class MRGSRevenue {

    @NonNull
    public final List<String> products;
    @NonNull
    public final String receipt;
    @NonNull
    public final String signature;
    public final long timestamp;
    @Nullable
    public final String developerPayload;

    public MRGSRevenue(@NonNull List<String> products, @NonNull String receipt, @NonNull String signature,
                       long timestamp, @Nullable String developerPayload) {
        this.products = products;
        this.receipt = receipt;
        this.signature = signature;
        this.timestamp = timestamp;
        this.developerPayload = developerPayload;
    }
}
