package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface MRGSBillingProduct {
    /**
     * These are the allowed type values for MRGSBankProductsRequest.add and getType.
     */
    String SUBS = "subs";
    String NONCONS = "noncons";
    String CONS = "cons";

    /**
     * SOURCE retention: lint checks the values and nothing is kept at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SUBS, NONCONS, CONS})
    @interface InappType {}

    /**
     * @return id of the product in the Google developers console
     */
    @NonNull
    String getSku();

    /**
     * @return type of the product in the Google developers console
     */
    @NonNull
    @InappType
    String getType();

    /**
     * Gets the price with currency
     * @return The price in its ISO 4217 currency code followed by the amount
     * with correctly placed decimal, thousands separators and
     * decimal digits for the currency and locale.
     * For example, "€6.99" for 6,990,000 micro-units.
     */
    @NonNull
    String getPrice();

    /**
     * Gets the price in micro units
     * @return Price in micro-units, where 1,000,000 micro-units equal one unit of the currency.
     * For example, if price is "€6.99", price_amount_micros is "6990000".
     */
    @NonNull
    String getPriceMicros();

    /**
     * Gets the currency/ISO 4217 code for this product.
     * @return "EUR" for Euros in France, for example.
     */
    @NonNull
    String getCurrency();

    /**
     * Original price (full-price) to display along with the real price when having a discount.
     * @return original price with currency
     */
    @NonNull
    String getOriginalPrice();

    /**
     * Original price in micros to display along with the real price.
     * @return price micros
     */
    @NonNull
    String getOriginalPriceMicros();

    /**
     * Introductory discount price in micros.
     * @return price in micros
     */
    @NonNull
    String getIntroductoryPriceMicros();

    /**
     * Introductory price cycles for the discount price
     * @return price cycles
     */
    @NonNull
    String getIntroductoryPriceCycles();

    /**
     * The introductory price.
     * @return introductory price
     */
    @NonNull
    String getIntroductoryPrice();

    /**
     * Introductory discount period
     * @return introductory period
     */
    @NonNull
    String getIntroductoryPeriod();

    /**
     * Gets the description of the product.
     * @return description "The holy grail of android ..."
     */
    @NonNull
    String getDescription();

    /**
     * Gets the title the of the product.
     * @return title "Holy Grail"
     */
    @NonNull
    String getTitle();
}
