/*
 * Builds billing errors. Each static factory pairs a source domain string with an integer code and
 * a description, then passes them to the private constructor, so instances are made only here. The
 * store-named factories take any code from the caller. innerError, unknownProduct, unknownUser,
 * validationFailed and unreachableServer fix both the code and the MRGS domain, and some of them
 * compose the message. MRGSBilling uses innerError for promo-code failures, and MRGSBillingModule
 * passes the validation codes from this class to the billing wrapper.
 */
package games.my.mrgs.billing;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public final class MRGSBillingError extends MRGSError {
    /** MRGS error wrapper */
    public static final String MY_GAMES_DOMAIN = "my.games";
    /** Google error wrapper */
    public static final String GOOGLE_DOMAIN = "com.google";
    /** Amazon error wrapper */
    public static final String AMAZON_DOMAIN = "com.amazon";
    /** Huawei error wrapper */
    public static final String HUAWEI_DOMAIN = "com.huawei";
    /** Samsung error wrappper */
    public static final String SAMSUNG_DOMAIN = "com.samsung";
    /** Catappult error wrapper */
    public static final String CATAPULT_DOMAIN = "com.appcoins";
    /** OneStore error wrapper */
    public static final String ONE_STORE_DOMAIN = "com.gaa";
    /** Facebook cloud error wrapper */
    public static final String FACEBOOK_CLOUD_DOMAIN = "com.facebook.cloud";

    /**
     * Codes 0 to 6 form one contiguous set, and the ErrorCode annotation below lists every one of
     * them.
     */
    public static final int UnknownError = 0;
    public static final int InnerError = 1;
    public static final int PurchasesAreUnavailableForUser = 2;
    public static final int InvalidProductIdentifier = 3;
    public static final int DiscountSignatureRequestFailed = 4;
    public static final int ValidationFailed_PurchaseIsInvalid = 5;
    public static final int ValidationIsPending_ServerUnreachable = 6;

    /**
     * With SOURCE retention this only lets lint flag out-of-set ints at call sites. Nothing is
     * checked at runtime, so the constructor accepts any int.
     */
    @IntDef({
            UnknownError, InnerError,
            PurchasesAreUnavailableForUser, InvalidProductIdentifier,
            DiscountSignatureRequestFailed,
            ValidationFailed_PurchaseIsInvalid,
            ValidationIsPending_ServerUnreachable
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ErrorCode {}

    /**
     * Private, so callers must go through the static factories. The domain tells consumers which
     * billing source reported the code.
     */
    private MRGSBillingError(@NonNull String domain,
                             @ErrorCode int code,
                             @Nullable String description) {
        super(domain, code, description);
    }

    /**
     * Builds exactly what google(code, description) builds, with the same domain.
     */
    @Deprecated
    public static MRGSError GoogleBillingError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.GOOGLE_DOMAIN, code, description);
    }

    /**
     * Uses MY_GAMES_DOMAIN, which differs from the MRGS_DOMAIN used by the MRGSBillingError
     * factory below.
     */
    public static MRGSError MyGamesBillingError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.MY_GAMES_DOMAIN, code, description);
    }

    @Deprecated
    public static MRGSError HuaweiError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.HUAWEI_DOMAIN, code, description);
    }

    @Deprecated
    public static MRGSError SamsungError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.SAMSUNG_DOMAIN, code, description);
    }

    @NonNull
    public static MRGSError CatappultError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.CATAPULT_DOMAIN, code, description);
    }

    public static MRGSError OneStoreError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.ONE_STORE_DOMAIN, code, description);
    }

    /**
     * Shares the class name but is a static method. The fixed-code factories below call it
     * unqualified, so all of them report under MRGSError.MRGS_DOMAIN.
     */
    public static MRGSError MRGSBillingError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSError.MRGS_DOMAIN, code, description);
    }

    @Deprecated
    public static MRGSError facebookError(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.FACEBOOK_CLOUD_DOMAIN, code, description);
    }

    /**
     * Code 1 under the MRGS domain. The description may be null, for example when an exception
     * without a message is passed through.
     */
    @NonNull
    public static MRGSError innerError(@Nullable String description) {
        return MRGSBillingError(InnerError, description);
    }

    @NonNull
    public static MRGSError google(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.GOOGLE_DOMAIN, code, description);
    }

    @NonNull
    public static MRGSError amazon(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.AMAZON_DOMAIN, code, description);
    }

    @NonNull
    public static MRGSError huawei(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.HUAWEI_DOMAIN, code, description);
    }

    @NonNull
    public static MRGSError samsung(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.SAMSUNG_DOMAIN, code, description);
    }

    @NonNull
    public static MRGSError facebook(@ErrorCode int code, @Nullable String description) {
        return new MRGSBillingError(MRGSBillingError.FACEBOOK_CLOUD_DOMAIN, code, description);
    }

    /**
     * Builds the message by string concatenation, so a null productId appears as "null". For
     * example, "gems_100" gives "Couldn't find product ('gems_100') in cache. ..." with code 3.
     */
    @NonNull
    public static MRGSError unknownProduct(@Nullable String productId) {
        final String message = "Couldn't find product ('" + productId + "') in cache. " +
                "Did you forget to request this product before to interact with it?";
        return MRGSBillingError(InvalidProductIdentifier, message);
    }

    /**
     * Always returns code 2 with a fixed message.
     */
    @NonNull
    public static MRGSError unknownUser() {
        final String message = "[MRGS] BuyItem: current user is unknown! Payment is not available! " +
                "See more https://sdk-docs.example/Doc/en/payments/integration/base/#bank-user";
        return MRGSBillingError(PurchasesAreUnavailableForUser, message);
    }

    @NonNull
    public static MRGSError validationFailed(@NonNull String description) {
        return MRGSBillingError(ValidationFailed_PurchaseIsInvalid, description);
    }

    /**
     * A null description is replaced by "Unknown", so unreachableServer(null) yields code 6 with
     * the text "Unknown".
     */
    @NonNull
    public static MRGSError unreachableServer(@Nullable String description) {
        return MRGSBillingError(ValidationIsPending_ServerUnreachable, description == null ? "Unknown" : description);
    }
}
