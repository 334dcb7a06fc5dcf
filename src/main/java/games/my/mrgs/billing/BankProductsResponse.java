/*
 * Carries the result of a product lookup in one of two states: copies of the valid products and
 * invalid identifiers, or a single error. Each static factory picks one state by calling the
 * matching constructor. The list state leaves the error null, and the error state leaves both
 * lists null. Callers should check isError before reading the lists.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BankProductsResponse implements MRGSBillingEntities.MRGSBankProductsResponse {

    @Nullable
    private ArrayList<String> invalidItems;
    @Nullable
    private MRGSError error;
    @Nullable
    private ArrayList<MRGSBillingProduct> validItems;

    @NonNull
    public static BankProductsResponse newInstance(@NonNull Collection<? extends MRGSBillingProduct> validItems,
                                                   @NonNull Collection<String> invalidItems) {
        return new BankProductsResponse(validItems, invalidItems);
    }

    @VisibleForTesting
    BankProductsResponse(@NonNull Collection<? extends MRGSBillingProduct> validItems, @NonNull Collection<String> invalidItems) {
        // Copies both collections, so later changes to the caller's collections do not show up in
        // this response.
        this.validItems = new ArrayList<>(validItems);
        this.invalidItems = new ArrayList<>(invalidItems);
    }

    @Nullable
    @Override
    public MRGSError getError() {
        return error;
    }

    @Nullable
    @Override
    public List<String> getInvalidItems() {
        // Null in the error state, because the error constructor never assigns the lists.
        return invalidItems;
    }

    @Nullable
    @Override
    public List<MRGSBillingProduct> getValidItems() {
        return validItems;
    }

    @Override
    public boolean isError() {
        // True only for instances built through the error factory or constructor.
        return error != null;
    }

    @NonNull
    public static BankProductsResponse newInstance(@NonNull MRGSError error) {
        return new BankProductsResponse(error);
    }

    @VisibleForTesting
    BankProductsResponse(@NonNull MRGSError error) {
        this.error = error;
    }
}
