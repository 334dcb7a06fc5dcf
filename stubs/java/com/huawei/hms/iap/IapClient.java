// Stand-in for HMS IapClient on a device without HMS Core: every call fails, so nothing is ever paid.
package com.huawei.hms.iap;

import android.content.Context;
import android.content.Intent;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;

import java.util.ArrayList;
import java.util.List;

public class IapClient {
    /** The code HMS gives when HMS Core is missing. */
    public static final int HMS_CORE_NOT_INSTALLED = 60050;

    public interface PriceType {
        int IN_APP_CONSUMABLE = 0;
        int IN_APP_NONCONSUMABLE = 1;
        int IN_APP_SUBSCRIPTION = 2;
    }

    private static final List<String> requests = new ArrayList<>();

    IapClient(Context context) {
    }

    /** What the client was asked, in order. */
    public static synchronized List<String> getRequests() {
        return new ArrayList<>(requests);
    }

    public void enablePendingPurchase() {
        synchronized (IapClient.class) {
            requests.add("enablePendingPurchase");
        }
    }

    public Task<IsEnvReadyResult> isEnvReady(boolean showLoginUi) {
        return fail("isEnvReady");
    }

    public Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        return fail("obtainProductInfo:" + req.getProductIds());
    }

    public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        return fail("obtainOwnedPurchases:" + req.getPriceType());
    }

    public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        return fail("createPurchaseIntent:" + req.getProductId());
    }

    public Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        return fail("consumeOwnedPurchase:" + req.getPurchaseToken());
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return fail("startIapActivity:" + req.getType());
    }

    /** The payment page never opens here, so any result reads as cancelled. */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        info.setReturnCode(60000);
        info.setErrMsg("cancelled");
        return info;
    }

    private static <T> Task<T> fail(String request) {
        synchronized (IapClient.class) {
            requests.add(request);
        }
        return Task.forException(new IllegalStateException(HMS_CORE_NOT_INSTALLED + ": HMS Core is not installed"));
    }
}
