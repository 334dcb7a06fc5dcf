/*
 * Immutable pair of an integer response code and a message, created only through
 * BillingResultBuilder; BillingHelper reports every parse outcome with it.
 */
package games.my.mrgs.billing.internal.mygames;

import androidx.annotation.NonNull;

public final class BillingResult2 {

    private final int responseCode;
    private final String message;

    @NonNull
    public static BillingResultBuilder newBuilder() {
        return new BillingResultBuilder();
    }

    public int getResponseCode() {
        return responseCode;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    /**
     * The constructor is private, so instances come only from build(). It copies the builder's
     * current values, so later changes to the builder do not reach results already built.
     */
    private BillingResult2(@NonNull BillingResultBuilder builder) {
        this.responseCode = builder.responseCode;
        this.message = builder.message;
    }

    public static class BillingResultBuilder {
        /**
         * Defaults are code 0 and an empty message, so a builder that sets nothing builds (0, "").
         */
        private int responseCode;
        private String message = "";

        private BillingResultBuilder() {
        }

        @NonNull
        public BillingResultBuilder setResponseCode(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        @NonNull
        public BillingResultBuilder setMessage(@NonNull String message) {
            this.message = message;
            return this;
        }

        @NonNull
        public BillingResult2 build() {
            return new BillingResult2(this);
        }
    }

}
