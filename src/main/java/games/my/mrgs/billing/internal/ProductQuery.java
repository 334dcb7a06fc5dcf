/*
 * Holds a product query made of SKUs, an application id and an optional developer payload. It can
 * be created only through its builder, whose build() checks the SKU list and the id.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

public final class ProductQuery {

    @NonNull
    private final List<String> skus;
    @NonNull
    private final String appId;
    @Nullable
    private final String developerPayload;

    private ProductQuery(
            @NonNull List<String> skus, @NonNull String appId, @Nullable String developerPayload
    ) {
        this.skus = skus;
        this.appId = appId;
        this.developerPayload = developerPayload;
    }

    @NonNull
    public static ProductQueryBuilder builder() {
        return new ProductQueryBuilder();
    }

    @NonNull
    public String getAppId() {
        return appId;
    }

    @Nullable
    public String getDeveloperPayload() {
        return developerPayload;
    }

    @NonNull
    public List<String> getSkus() {
        return skus;
    }

    /**
     * Setters return the builder for chaining. Fields start null, so build() fails unless setSkus
     * and a non-empty setAppId were called first.
     */
    public static class ProductQueryBuilder {

        private List<String> skus;
        private String appId;
        private String developerPayload;

        @NonNull
        public ProductQueryBuilder setSkus(@NonNull List<String> skus) {
            // The list is copied, so later changes to the caller's list do not reach the query.
            // Queries built more than once from the same builder share this one copy.
            this.skus = new ArrayList<>(skus);
            return this;
        }

        @NonNull
        public ProductQueryBuilder setDeveloperPayload(@Nullable String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        private ProductQueryBuilder() {
        }

        @NonNull
        public ProductQueryBuilder setAppId(@NonNull String appId) {
            this.appId = appId;
            return this;
        }

        @NonNull
        public ProductQuery build() {
            // An empty SKU list is accepted; only a missing one is rejected. The id must be
            // non-null and non-empty, while the payload may stay null.
            if (skus == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            return new ProductQuery(skus, appId, developerPayload);
        }
    }
}
