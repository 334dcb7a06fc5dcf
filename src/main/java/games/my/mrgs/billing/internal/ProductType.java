/*
 * Lists the three product kinds the billing code distinguishes, each with a short type name
 * string; getEntries hands out a Kotlin EnumEntries built once from values().
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.RestrictTo;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

@RestrictTo(value = RestrictTo.Scope.LIBRARY_GROUP)
public enum ProductType {
    CONSUMABLE("cons"),
    NON_CONSUMABLE("noncons"),
    SUBSCRIPTION("subs");

    @NotNull
    public final String getTypeName() {
        return this.typeName;
    }

    private ProductType(String typeName) {
        this.typeName = typeName;
    }

    @NotNull
    private final String typeName;

    @NotNull
    public static EnumEntries<ProductType> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
}
