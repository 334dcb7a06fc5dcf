/*
 * Holds the data for one new purchase as an immutable value that can only be made through its
 * Builder. The Builder gathers values through chained setters, and build checks them before
 * copying them into the final fields. Only the product, application id and user id are required;
 * the developer payload is limited in size, and every other field is stored as given, null or
 * empty included.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Data class that contains information about new purchase
 */
public final class PurchaseRequest {

    /**
     * This is the only way to get a builder, because the constructors of both PurchaseRequest and
     * Builder are private.
     */
    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Product that client wants to buy
     */
    @NonNull
    private final games.my.mrgs.billing.internal.mygames.ProductDetails2 product;

    /**
     * Guaranteed non-null and non-empty by build; it is set through setAppId.
     */
    @NonNull
    private final String applicationId;

    /**
     * Guaranteed non-null and non-empty by build.
     */
    @NonNull
    private final String userId;

    /**
     * Either null or at most 255 bytes when encoded with the platform default charset, as checked
     * in build.
     */
    @Nullable
    private final String developerPayload;
    /**
     * The nullable fields below are never checked or defaulted, so each one may hold null or an
     * empty string exactly as it was passed to the builder.
     */
    @Nullable
    private final String transactionId;
    @Nullable
    private final String description;
    @Nullable
    private final String title;
    @Nullable
    private final String price;
    @Nullable
    private final String currency;
    @Nullable
    private final String sku;
    @Nullable
    private final String priceType;
    @Nullable
    private final String signature;
    @Nullable
    private final String purchaseToken;
    @Nullable
    private final String packageName;
    @Nullable
    private final String authToken;
    @Nullable
    private final String deviceId;
    @Nullable
    private final String country;
    @Nullable
    private final String language;
    @Nullable
    private final String appVersion;
    @Nullable
    private final String appBuild;
    @Nullable
    private final String appsFlyerId;
    @Nullable
    private final String promoCode;
    @Nullable
    private final String storeCountryCode;

    /**
     * Each getter returns its field as stored, with no fallback, so callers must handle null for
     * every nullable getter.
     */
    @NonNull
    public String getApplicationId()
    {
        return this.applicationId;
    }

    @Nullable
    public String getSku()
    {
        return this.sku;
    }

    @Nullable
    public String getCurrency()
    {
        return this.currency;
    }

    @Nullable
    public String getSignature()
    {
        return this.signature;
    }

    @Nullable
    public String getTitle()
    {
        return this.title;
    }

    @Nullable
    public String getDeveloperPayload()
    {
        return this.developerPayload;
    }

    @Nullable
    public String getDescription()
    {
        return this.description;
    }

    @Nullable
    public String getPrice()
    {
        return this.price;
    }

    @Nullable
    public String getTransactionId()
    {
        return this.transactionId;
    }

    @NonNull
    public games.my.mrgs.billing.internal.mygames.ProductDetails2 getProduct()
    {
        return this.product;
    }

    @Nullable
    public String getPurchaseToken()
    {
        return this.purchaseToken;
    }

    @Nullable
    public String getPackageName()
    {
        return this.packageName;
    }

    @Nullable
    public String getAuthToken()
    {
        return this.authToken;
    }

    @Nullable
    public String getDeviceId()
    {
        return this.deviceId;
    }

    @Nullable
    public String getCountry()
    {
        return this.country;
    }

    @Nullable
    public String getLanguage()
    {
        return this.language;
    }

    @Nullable
    public String getAppVersion()
    {
        return this.appVersion;
    }

    @Nullable
    public String getAppBuild()
    {
        return this.appBuild;
    }

    @Nullable
    public String getAppsFlyerId()
    {
        return this.appsFlyerId;
    }

    @Nullable
    public String getPromoCode()
    {
        return this.promoCode;
    }

    @Nullable
    public String getStoreCountryCode()
    {
        return this.storeCountryCode;
    }

    @Nullable
    public String getPriceType()
    {
        return this.priceType;
    }

    @NonNull
    public String getUserId()
    {
        return this.userId;
    }

    /**
     * Copies each builder field into a final field. Changing the builder after build does not
     * change this instance, though the product object itself is shared by reference.
     */
    private PurchaseRequest(@NonNull Builder builder)
    {
        product = builder.product;
        applicationId = builder.applicationId;
        userId = builder.userId;
        developerPayload = builder.developerPayload;
        transactionId = builder.transactionId;
        description = builder.description;
        title = builder.title;
        price = builder.price;
        currency = builder.currency;
        sku = builder.sku;
        priceType = builder.priceType;
        signature = builder.signature;
        purchaseToken = builder.purchaseToken;
        packageName = builder.packageName;
        authToken = builder.authToken;
        deviceId = builder.deviceId;
        country = builder.country;
        language = builder.language;
        appVersion = builder.appVersion;
        appBuild = builder.appBuild;
        appsFlyerId = builder.appsFlyerId;
        promoCode = builder.promoCode;
        storeCountryCode = builder.storeCountryCode;
    }

    /**
     * Builder class for construct PurchaseRequest object.
     */
    public static class Builder {

        /**
         * All builder fields start as null. A setter called twice keeps only the last value.
         */
        private games.my.mrgs.billing.internal.mygames.ProductDetails2 product;
        private String applicationId;
        private String userId;
        private String developerPayload;
        private String transactionId;
        private String description;
        private String title;
        private String price;
        private String currency;
        private String sku;
        private String priceType;
        private String signature;
        private String purchaseToken;
        private String packageName;
        private String authToken;
        private String deviceId;
        private String country;
        private String language;
        private String appVersion;
        private String appBuild;
        private String appsFlyerId;
        private String promoCode;
        private String storeCountryCode;

        private Builder()
        {
        }

        /**
         * Each setter stores its argument and returns this builder so calls can be chained; none
         * of them checks its value, and all checks wait until build.
         */
        @NonNull
        public Builder setProduct(@NonNull games.my.mrgs.billing.internal.mygames.ProductDetails2 product)
        {
            this.product = product;
            return this;
        }

        @NonNull
        public Builder setSku(@Nullable String sku)
        {
            this.sku = sku;
            return this;
        }

        @NonNull
        public Builder setCurrency(@Nullable String currency)
        {
            this.currency = currency;
            return this;
        }

        @NonNull
        public Builder setSignature(@Nullable String signature)
        {
            this.signature = signature;
            return this;
        }

        @NonNull
        public Builder setTitle(@Nullable String title)
        {
            this.title = title;
            return this;
        }

        @NonNull
        public Builder setDeveloperPayload(@Nullable String developerPayload)
        {
            this.developerPayload = developerPayload;
            return this;
        }

        @NonNull
        public Builder setDescription(@Nullable String description)
        {
            this.description = description;
            return this;
        }

        @NonNull
        public Builder setPrice(@Nullable String price)
        {
            this.price = price;
            return this;
        }

        @NonNull
        public Builder setTransactionId(@Nullable String transactionId)
        {
            this.transactionId = transactionId;
            return this;
        }

        @NonNull
        public Builder setPurchaseToken(@Nullable String purchaseToken)
        {
            this.purchaseToken = purchaseToken;
            return this;
        }

        @NonNull
        public Builder setPackageName(@Nullable String packageName)
        {
            this.packageName = packageName;
            return this;
        }

        @NonNull
        public Builder setPriceType(@Nullable String priceType)
        {
            this.priceType = priceType;
            return this;
        }

        /**
         * The NonNull mark is not enforced here; a null or empty user id is only rejected later by
         * build.
         */
        @NonNull
        public Builder setUserId(@NonNull String userId)
        {
            this.userId = userId;
            return this;
        }

        /**
         * Stores into applicationId, which getApplicationId returns.
         */
        @NonNull
        public Builder setAppId(@NonNull String appId)
        {
            this.applicationId = appId;
            return this;
        }

        @NonNull
        public Builder setAuthToken(@Nullable String authToken)
        {
            this.authToken = authToken;
            return this;
        }

        @NonNull
        public Builder setDeviceId(@Nullable String deviceId)
        {
            this.deviceId = deviceId;
            return this;
        }

        @NonNull
        public Builder setCountry(@Nullable String country)
        {
            this.country = country;
            return this;
        }

        @NonNull
        public Builder setLanguage(@Nullable String language)
        {
            this.language = language;
            return this;
        }

        @NonNull
        public Builder setAppVersion(@Nullable String appVersion)
        {
            this.appVersion = appVersion;
            return this;
        }

        @NonNull
        public Builder setAppBuild(@Nullable String appBuild)
        {
            this.appBuild = appBuild;
            return this;
        }

        @NonNull
        public Builder setAppsFlyerId(@Nullable String appsFlyerId)
        {
            this.appsFlyerId = appsFlyerId;
            return this;
        }

        @NonNull
        public Builder setPromoCode(@Nullable String promoCode)
        {
            this.promoCode = promoCode;
            return this;
        }

        @NonNull
        public Builder setStoreCountryCode(@Nullable String storeCountryCode)
        {
            this.storeCountryCode = storeCountryCode;
            return this;
        }

        @NonNull
        public PurchaseRequest build()
        {
            // The checks run in order and the first one that fails is thrown:
            // IllegalArgumentException for a missing product, application id or user id, and
            // IllegalStateException for a payload that is too long.
            if (product == null)
            {
                throw new IllegalArgumentException("Product cannot be null.");
            }
            if (applicationId == null || applicationId.length() == 0)
            {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            if (userId == null || userId.length() == 0)
            {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }
            // The limit counts bytes, not characters. On Android the default charset is UTF-8, so
            // 128 two-byte characters make 256 bytes and are rejected. An empty payload passes.
            if (developerPayload != null && developerPayload.getBytes().length > 255)
            {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseRequest(this);
        }
    }
}
