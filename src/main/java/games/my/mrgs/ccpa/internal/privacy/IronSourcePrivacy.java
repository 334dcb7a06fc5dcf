/*
 * Passes the data-sharing choice to IronSource as a metadata entry under one key: allowing stores
 * the text "false" and preventing stores "true".
 */
package games.my.mrgs.ccpa.internal.privacy;

import android.content.Context;

import androidx.annotation.NonNull;

import com.ironsource.mediationsdk.IronSource;

class IronSourcePrivacy extends BasePrivacy {
    private static final String LIBRARY_CLASS = "com.ironsource.mediationsdk.IronSource";
    /**
     * The value for this key is passed as text, and its sense is inverted, so allowShareData
     * writes "false" to it.
     */
    private static final String DO_NOT_SELL = "do_not_sell";

    IronSourcePrivacy(@NonNull Context context) {
        super(context);
    }

    @NonNull
    @Override
    String getLibraryName() {
        return LIBRARY_CLASS;
    }

    @Override
    public void allowShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "false");
            logSuccessCall(true);
        } catch (Throwable e) {
            logFailedCall(true, e);
        }
    }

    @Override
    public void preventShareData() {
        try {
            IronSource.setMetaData(DO_NOT_SELL, "true");
            logSuccessCall(false);
        } catch (Throwable e) {
            logFailedCall(false, e);
        }
    }
}
