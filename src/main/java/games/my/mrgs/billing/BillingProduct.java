/*
 * Describes one store product, either filled in field by field by subclasses or built by parsing a
 * raw purchase JSON string. Every string field starts as an empty string and type starts as
 * "cons", so the getters return empty values for fields never set. When built from JSON, the
 * parsed map is kept in dictionary. getCurrency and getPriceMicros read it as a fallback when
 * their own fields are empty. Identity rests on the SKU alone: equals and hashCode ignore price,
 * title and every other field.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BillingProduct implements MRGSBillingProduct {

    protected String currency = "";
    protected String description = "";
    @Deprecated
    protected String developerPayload = "";
    @Deprecated
    protected MRGSMap dictionary = new MRGSMap();
    protected String introductoryPeriod = "";
    protected String introductoryPrice = "";
    protected String introductoryPriceCycles = "";
    protected String introductoryPriceMicros = "";
    protected String originalPrice = "";
    protected String originalPriceMicros = "";
    protected String price = "";
    protected String priceMicros = "";
    @Deprecated
    protected String purchaseToken = "";
    protected String rawPurchaseInfo = "";
    protected String sku = "";
    protected String title = "";
    @Deprecated
    protected String transactionId = "";
    @Deprecated
    protected String transactionReceipt = "";
    /**
     * Default type for products whose type is never set explicitly or read from JSON.
     */
    protected String type = "cons";

    public BillingProduct() {
    }

    public BillingProduct(String sku) {
        this.sku = sku;
    }

    /**
     * Passing a null type makes the parser take the type from the JSON's "type" key.
     */
    public static MRGSBillingProduct createWithPurchaseInfo(String rawPurchaseInfo) {
        return createWithPurchaseInfoWithType(rawPurchaseInfo, (String) null);
    }

    public static MRGSBillingProduct createWithPurchaseInfoWithType(String rawPurchaseInfo, String type) {
        BillingProduct billingProduct = new BillingProduct();
        billingProduct.rawPurchaseInfo = rawPurchaseInfo;
        // The parsed map is kept on the product, and the getters below read their fallback values
        // from it.
        MRGSMap dictionary = MRGSJson.mapWithString(rawPurchaseInfo);
        billingProduct.dictionary = dictionary;
        billingProduct.sku = (String) dictionary.valueForKey("productId");
        billingProduct.price = (String) billingProduct.dictionary.valueForKey("price");
        // An explicit type overrides whatever the JSON says. For example, a purchase JSON with
        // "type" = "subs" passed with type "cons" ends up as "cons".
        if (type == null) {
            type = (String) billingProduct.dictionary.valueForKey("type");
        }
        billingProduct.type = type;
        billingProduct.title = (String) billingProduct.dictionary.valueForKey("title");
        billingProduct.description = (String) billingProduct.dictionary.valueForKey("description");
        billingProduct.purchaseToken = (String) billingProduct.dictionary.valueForKey("purchaseToken");
        // The payload value is itself a JSON string, so it is parsed a second time and the inner
        // "developerPayload" key is read. If that second parse yields null, the field keeps its
        // empty default.
        if (billingProduct.dictionary.containsKey("developerPayload")) {
            MRGSMap payloadMap = MRGSJson.mapWithString((String) billingProduct.dictionary.valueForKey("developerPayload"));
            if (payloadMap != null) {
                billingProduct.developerPayload = (String) payloadMap.objectForKey("developerPayload");
            }
        }
        return billingProduct;
    }

    public boolean equals(Object o) {
        boolean result = true;
        if (this == o) {
            return true;
        }
        // Exact class comparison means a subclass instance never equals a plain BillingProduct,
        // even with the same SKU.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        String sku = this.sku;
        String otherSku = ((BillingProduct) o).sku;
        // Two products with SKU "gem_pack" are equal even if their prices differ. Two products
        // with null SKUs are also equal.
        if (sku != null) {
            result = sku.equals(otherSku);
        } else if (otherSku != null) {
            result = false;
        }
        return result;
    }

    public @NonNull String getCurrency() {
        // A currency set on the field wins. Otherwise the code falls back to "price_currency_code"
        // in the parsed JSON, and then to an empty string.
        if (!MRGSStringUtils.isEmpty(this.currency)) {
            return this.currency;
        }
        MRGSMap dictionary = this.dictionary;
        if (dictionary != null) {
            Object value = dictionary.get("price_currency_code");
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    public @NonNull String getDescription() {
        return this.description;
    }

    @Deprecated
    public @NonNull String getDeveloperPayload() {
        return this.developerPayload;
    }

    public @NonNull String getIntroductoryPeriod() {
        return this.introductoryPeriod;
    }

    public @NonNull String getIntroductoryPrice() {
        return this.introductoryPrice;
    }

    public @NonNull String getIntroductoryPriceCycles() {
        return this.introductoryPriceCycles;
    }

    public @NonNull String getIntroductoryPriceMicros() {
        return this.introductoryPriceMicros;
    }

    public @NonNull String getOriginalPrice() {
        return this.originalPrice;
    }

    public @NonNull String getOriginalPriceMicros() {
        return this.originalPriceMicros;
    }

    public @NonNull String getPrice() {
        return this.price;
    }

    public @NonNull String getPriceMicros() {
        // Same fallback order as getCurrency, using the "price_amount_micros" key. The value is
        // returned as text whatever type the map holds.
        if (!MRGSStringUtils.isEmpty(this.priceMicros)) {
            return this.priceMicros;
        }
        MRGSMap dictionary = this.dictionary;
        if (dictionary != null) {
            Object value = dictionary.get("price_amount_micros");
            if (value != null) {
                return value.toString();
            }
        }
        return "";
    }

    public @NonNull String getSku() {
        return this.sku;
    }

    public @NonNull String getTitle() {
        return this.title;
    }

    public @NonNull String getType() {
        return this.type;
    }

    public int hashCode() {
        String sku = this.sku;
        // Matches equals: equal SKUs give equal hashes, and a null SKU hashes to 0.
        if (sku != null) {
            return sku.hashCode();
        }
        return 0;
    }

    @Deprecated
    public void setType(String type) {
        this.type = type;
    }

    public @NonNull String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("MRGSBankProduct = {");
        // Null fields are skipped rather than printed. Empty fields still appear, with no value
        // after the equals sign.
        if (this.sku != null) {
            sb.append("  sku = ");
            sb.append(this.sku);
            sb.append(";\n");
        }
        if (this.price != null) {
            sb.append("  price = ");
            sb.append(this.price);
            sb.append(";\n");
        }
        if (this.originalPrice != null) {
            sb.append("  originalPrice = ");
            sb.append(this.originalPrice);
            sb.append(";\n");
        }
        if (this.introductoryPrice != null) {
            sb.append("  introductoryPrice = ");
            sb.append(this.introductoryPrice);
            sb.append(";\n");
        }
        if (this.introductoryPeriod != null) {
            sb.append("  introductoryPeriod = ");
            sb.append(this.introductoryPeriod);
            sb.append(";\n");
        }
        if (this.title != null) {
            sb.append("  title = ");
            sb.append(this.title);
            sb.append(";\n");
        }
        if (this.type != null) {
            sb.append("  type = ");
            sb.append(this.type);
            sb.append(";\n");
        }
        if (this.description != null) {
            sb.append("  description = ");
            sb.append(this.description);
            sb.append(";\n");
        }
        sb.append("}\n");
        return sb.toString();
    }
}
