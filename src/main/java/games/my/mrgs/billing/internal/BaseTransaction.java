/*
 * Supplies defaults on top of Transaction that route the generic accessors onto the two values a
 * subclass provides. Only getPurchaseId and isValid have to be implemented; the rest fall back to
 * the sku, an empty extra-data string and a null pass-through param.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Samsung transaction: the purchase id is what the store consumes, and the pass-through param
 * is the developer payload.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class BaseTransaction extends Transaction {

    @NonNull
    public abstract String getPurchaseId();

    public abstract boolean isValid();

    /**
     * The sku; a purchase that knows its item id otherwise overrides this.
     */
    @NonNull
    @Override
    public String getId() {
        return getProductId();
    }

    @NonNull
    public String getExtraData() {
        return "";
    }

    @Nullable
    public String getPassThroughParam() {
        return null;
    }

    @Nullable
    public String getPurchaseToken() {
        // Chain: getPurchaseToken2 returns getPurchaseToken, which returns getPassThroughParam, so
        // overriding the pass-through param alone changes all three.
        return getPassThroughParam();
    }

    @Nullable
    @Override
    public String getPurchaseToken2() {
        return getPurchaseToken();
    }

    @NonNull
    public String getProductId3() {
        // Returns the purchase id rather than the product id, so this accessor and getId usually
        // differ.
        return getPurchaseId();
    }
}
