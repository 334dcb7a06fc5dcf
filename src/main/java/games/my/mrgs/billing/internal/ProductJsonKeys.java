/*
 * Names the JSON keys of a product description as private constants: product id, title,
 * description, price and price currency code.
 */
package games.my.mrgs.billing.internal;

import org.jetbrains.annotations.NotNull;

/**
 * Ключи для json описания товара
 */
public final class ProductJsonKeys {

    @NotNull
    private static final String PRODUCT_ID_KEY = "productID";

    @NotNull
    private static final String TITLE_KEY = "title";

    @NotNull
    private static final String DESCRIPTION_KEY = "description";

    @NotNull
    private static final String PRICE_KEY = "price";

    @NotNull
    private static final String PRICE_CURRENCY_CODE_KEY = "priceCurrencyCode";
}
