/*
 * Holds the outcome of one purchase attempt: the product, an optional store transaction, an
 * optional error and the developer payload. The fields are public and mutable, so any code holding
 * the object can change them after construction. The constructors differ in how the product id is
 * set: the deprecated ones take it as a separate string, which may not match the item's SKU, while
 * the others copy it from the item's getSku. Constructors without a transaction argument leave it
 * null. Constructors without an error argument leave it null, so isError reports false for them.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSError;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BankPurchaseResult implements MRGSBillingEntities.MRGSBankPurchaseResult {

    @Nullable
    public MRGSError error;
    @NonNull
    public String productIdentifier;
    @Nullable
    public String developerPayload;
    @Nullable
    public MRGSBillingEntities.MRGSBankTransaction transaction;
    @Nullable
    public MRGSBillingProduct purchaseItem;

    @Deprecated
    public BankPurchaseResult(@NonNull String productIdentifier,
                              @Nullable MRGSBillingProduct purchaseItem,
                              @Nullable MRGSError error,
                              @Nullable String developerPayload) {
        // The item may be null here, so productIdentifier is the only id the result is sure to
        // carry.
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(@NonNull MRGSBillingProduct purchaseItem,
                              @Nullable MRGSError error,
                              @Nullable String developerPayload) {
        // Reads the id from the item, so this constructor needs a non-null item; passing null
        // throws a NullPointerException.
        this.productIdentifier = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Deprecated
    public BankPurchaseResult(@NonNull String productIdentifier,
                              @Nullable MRGSBillingProduct purchaseItem,
                              @Nullable MRGSBillingEntities.MRGSBankTransaction transaction,
                              @Nullable MRGSError error,
                              @Nullable String developerPayload) {
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(@NonNull MRGSBillingProduct purchaseItem,
                              @Nullable MRGSBillingEntities.MRGSBankTransaction transaction,
                              @Nullable MRGSError error,
                              @Nullable String developerPayload) {
        this.productIdentifier = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Deprecated
    public BankPurchaseResult(@NonNull String productIdentifier,
                              @Nullable MRGSBillingProduct purchaseItem,
                              @Nullable MRGSBillingEntities.MRGSBankTransaction transaction,
                              @Nullable String developerPayload) {
        // No error argument, so the error stays null and the result counts as successful.
        this.productIdentifier = productIdentifier;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    public BankPurchaseResult(@NonNull MRGSBillingProduct purchaseItem,
                              @Nullable MRGSBillingEntities.MRGSBankTransaction transaction,
                              @Nullable String developerPayload) {
        this.productIdentifier = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    @NonNull
    public String getDeveloperPayload() {
        // Maps a missing payload to an empty string, so callers need no null check. The raw field
        // can still be null.
        return developerPayload == null ? "" : developerPayload;
    }

    @Nullable
    public MRGSError getError() {
        return error;
    }

    @NonNull
    public String getProductId() {
        return productIdentifier;
    }

    @Nullable
    public MRGSBillingProduct getPurchaseItem() {
        return purchaseItem;
    }

    @Nullable
    public MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return transaction;
    }

    public boolean isError() {
        // Only the error field decides failure. A result can carry an error and a transaction at
        // the same time.
        return error != null;
    }

    public String toString() {
        // Prints the raw developerPayload field, so a null payload shows as null here, while
        // getDeveloperPayload returns an empty string.
        return "MRGSBankPurchaseResult{"
                + "productIdentifier='"
                + productIdentifier
                + '\''
                + ", purchaseItem="
                + purchaseItem
                + ", transaction="
                + transaction
                + ", error="
                + error
                + ", developerPayload='"
                + developerPayload
                + '\''
                + '}';
    }

}
