/*
 * Abstract view of a store transaction: subclasses must supply the id and receipt, and every other
 * getter has a fallback they may override, namely empty product and order ids, a null second
 * token, PURCHASED status, time 0, quantity 1 and error code -1.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.RestrictTo;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public abstract class Transaction {
    @NotNull
    public abstract String getId();

    @NotNull
    public String getProductId() {
        return "";
    }

    @NotNull
    public String getOrderId() {
        return "";
    }

    @Nullable
    public String getPurchaseToken2() {
        return null;
    }

    @NotNull
    public TransactionStatus getStatus() {
        return TransactionStatus.PURCHASED;
    }

    public long getPurchaseTime() {
        return 0L;
    }

    public int getQuantity() {
        return 1;
    }

    public int getErrorCode() {
        return -1;
    }

    @NotNull
    public abstract String getReceipt();

    /**
     * Status values a transaction can report; getEntries exposes them as Kotlin EnumEntries.
     */
    public static enum TransactionStatus {
        PURCHASED,
        PENDING,
        FAILED;

        @NotNull
        public static EnumEntries<TransactionStatus> getEntries() {
            return ENTRIES;
        }

        private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    }
}
