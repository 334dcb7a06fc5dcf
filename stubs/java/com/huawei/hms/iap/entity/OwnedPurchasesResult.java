// Stand-in for HMS IAP OwnedPurchasesResult: three parallel lists of purchase data, signatures and ids.
package com.huawei.hms.iap.entity;

import java.util.List;

public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;
    private final List<String> inAppSignature;
    private final List<String> itemList;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> inAppSignature, List<String> itemList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.inAppSignature = inAppSignature;
        this.itemList = itemList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }

    public List<String> getItemList() {
        return itemList;
    }
}
