/*
 * Turns an HMS purchase status that needs user action into an activity result. start puts the
 * status into this activity's intent, onCreate opens its resolution page, and onActivityResult
 * parses the purchase outcome. Outcomes reach the billing base through deliver, and the activity
 * finishes after each one, so it never stays on screen.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.entity.PurchaseResultInfo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.BillingWrapper;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.internal.PurchaseResultCallback;

/**
 * Translucent activity without UI: opens the HMS payment page of a purchase status and hands its
 * result to the current Huawei billing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class HuaweiBillingProxyActivity extends Activity {

    private static final String STATUS_KEY = "status";
    /**
     * Only results carrying this code are parsed in onActivityResult; any others just finish the
     * activity.
     */
    private static final int REQUEST_CODE = 4002;

    public static void start(@NonNull Activity activity, @NonNull StatusFix status) {
        Intent intent = new Intent(activity, HuaweiBillingProxyActivity.class);
        intent.putExtra(STATUS_KEY, status);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The payment page is already open; its result arrives in onActivityResult.
            return;
        }
        StatusFix status = getIntent().getParcelableExtra(STATUS_KEY);
        if (status == null) {
            // A missing status is reported with result code 1 and no info before finishing.
            deliver(1, null);
            finish();
            return;
        }
        try {
            // If opening the resolution throws, the catch still delivers code 1, so the billing
            // side always gets a result for this attempt.
            status.getStatus().startResolutionForResult(this, REQUEST_CODE);
        } catch (Exception e) {
            MRGSLog.error("HuaweiBillingProxyActivity couldn't open the payment page", e);
            deliver(1, null);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE) {
            PurchaseResultInfo info = Iap.getIapClient(this).parsePurchaseResultInfoFromIntent(data);
            // A null parse result is reported as code 1; otherwise the HMS return code passes
            // through together with its info.
            deliver(info != null ? info.getReturnCode() : 1, info);
        }
        // Finishes for any request code, not only this one's.
        finish();
    }

    private static void deliver(int resultCode, @Nullable PurchaseResultInfo info) {
        // The cast assumes MRGSBilling.getInstance is a BillingWrapper; the base it wraps decides
        // who takes the result.
        Object base = ((BillingWrapper) MRGSBilling.getInstance()).getBase();
        // When the current billing does not implement PurchaseResultCallback, the result is only
        // logged and then dropped.
        if (base instanceof PurchaseResultCallback) {
            ((PurchaseResultCallback) base).onPurchaseResult(resultCode, info);
        } else {
            MRGSLog.d("HuaweiBillingProxyActivity: no Huawei billing to take the result " + resultCode);
        }
    }
}
