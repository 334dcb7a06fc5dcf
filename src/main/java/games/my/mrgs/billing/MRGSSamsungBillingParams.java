/*
 * Immutable holder of the Samsung payment operation mode, supplied as module parameters. Public
 * callers build it through init, which rejects a null mode. The copy method returns an equal
 * instance through the copy constructor.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Параметры, необходимые для функционирования модуля оплаты SamsungBilling.
 */
public final class MRGSSamsungBillingParams implements MRGSModuleParams {

    /**
     * Режим работы платежей Samsung
     */
    public enum OperationMode {

        /**
         * Тестовый режим с ошибкой.
         */
        TEST_FAILURE("testFailure"),

        /**
         * Продакшен режим.
         */
        PRODUCTION("production"),

        /**
         * Тестовый режим.
         */
        TEST("test");

        /**
         * String form of the mode. SamsungBillingParamsFactory matches the JSON 'mode' value
         * against it exactly, so matching is case-sensitive.
         */
        public final String modeName;

        OperationMode(String modeName) {
            this.modeName = modeName;
        }
    }

    @NonNull
    private final OperationMode operationMode;

    /** @hide */
    @VisibleForTesting
    MRGSSamsungBillingParams(@NonNull OperationMode operationMode) {
        this.operationMode = operationMode;
    }

    /**
     * Validates before constructing, so every instance built here holds a non-null mode; the
     * package-private constructor skips this check.
     */
    @NonNull
    public static MRGSSamsungBillingParams init(@NonNull OperationMode operationMode) {
        Preconditions.checkNotNull(operationMode, "Samsung operationMode cannot be null");
        return new MRGSSamsungBillingParams(operationMode);
    }

    @NonNull
    public OperationMode getOperationMode() {
        return operationMode;
    }

    @NonNull
    @Override
    public String toString() {
        return "MRGSSamsungBillingParams{" +
                "operationMode=" + operationMode +
                '}';
    }

    @NonNull
    @Override
    public MRGSSamsungBillingParams copy() {
        return new MRGSSamsungBillingParams(this);
    }

    /** @hide */
    @VisibleForTesting
    MRGSSamsungBillingParams(@NonNull MRGSSamsungBillingParams other) {
        // Sharing the reference gives a full copy, because the only field is an enum constant.
        operationMode = other.operationMode;
    }
}
