/*
 * Represents one store transaction, built from either an Amazon receipt or a Google Play purchase
 * through the two fromPurchase factories. Each factory copies the store's identifiers, raw JSON
 * and purchase time. The first-purchase flags, sandbox flag, USD amount and expiry time are not
 * filled by either factory. They keep their defaults until the setters assign them. Quantity
 * starts at 1 and stays there for Amazon receipts, because only the Google path reads a quantity.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Date;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class BankTransaction implements MRGSBillingEntities.MRGSBankTransaction {
    /**
     * Zero until setExpiryTime is called, because neither factory reads an expiry from the store.
     */
    private long expiryTime = 0L;
    private boolean isFirstForApplication;
    private boolean isFirstForDevice;
    private boolean isFirstForUser;
    private boolean isSandbox;
    private long originalPurchaseTime;
    private int quantity = 1;
    private String rawStoreResult;
    private String signature;
    private String transactionId;
    private double usd;

    @NonNull
    public static BankTransaction fromPurchase(@NonNull PurchaseResponse purchaseResponse) {
        BankTransaction bankTransaction = new BankTransaction();

        // The receipt is read three times. Amazon transactions get no signature, which stays null.
        bankTransaction.transactionId = purchaseResponse.getReceipt().getReceiptId();
        bankTransaction.rawStoreResult = purchaseResponse.getReceipt().toJSON().toString();

        Date date = purchaseResponse.getReceipt().getPurchaseDate();
        long purchaseTime = 0L;

        // A receipt without a purchase date records 0 instead of failing.
        if (date != null) {
            purchaseTime = date.getTime();
        }
        bankTransaction.setOriginalPurchaseTime(purchaseTime);

        return bankTransaction;
    }

    @NonNull
    public static BankTransaction fromPurchase(@NonNull Purchase purchase) {
        BankTransaction bankTransaction = new BankTransaction();

        // The id comes from the shared helper below, so ids for Google purchases always follow its
        // fallback rules.
        bankTransaction.transactionId = getTransactionId(purchase);
        bankTransaction.rawStoreResult = purchase.getOriginalJson();
        bankTransaction.signature = purchase.getSignature();
        bankTransaction.quantity = purchase.getQuantity();
        bankTransaction.originalPurchaseTime = purchase.getPurchaseTime();

        return bankTransaction;
    }

    @NonNull
    public static String getTransactionId(Purchase purchase) {
        // Only the first SKU is used. A purchase with an empty SKU list throws an
        // IndexOutOfBoundsException here.
        String sku = purchase.getSkus().get(0);
        // These two test SKUs get a freshly generated id plus the current Unix time, so each call
        // yields a different id for the same purchase.
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            return MRGS.generateUniqueId() + MRGS.timeUnix();
        }
        // Some purchases carry no order id. The id is then an MD5 of SKU, purchase time and token
        // concatenated, which gives the same id each time the same purchase is seen.
        if (MRGSStringUtils.isEmpty(purchase.getOrderId())) {
            return MRGS.md5(sku + purchase.getPurchaseTime() + purchase.getPurchaseToken());
        }
        return purchase.getOrderId();
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public long getOriginalPurchaseTime() {
        return originalPurchaseTime;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getRawPurchaseResult() {
        return rawStoreResult;
    }

    public String getSignature() {
        return signature;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public double getUsd() {
        return usd;
    }

    public boolean isFirstForApplication() {
        return isFirstForApplication;
    }

    public boolean isFirstForDevice() {
        return isFirstForDevice;
    }

    public boolean isFirstForUser() {
        return isFirstForUser;
    }

    public boolean isSandbox() {
        return isSandbox;
    }

    public void setExpiryTime(long expiryTime) {
        this.expiryTime = expiryTime;
    }

    public void setFirstForApplication(boolean isFirstForApplication) {
        this.isFirstForApplication = isFirstForApplication;
    }

    public void setFirstForDevice(boolean isFirstForDevice) {
        this.isFirstForDevice = isFirstForDevice;
    }

    public void setFirstForUser(boolean isFirstForUser) {
        this.isFirstForUser = isFirstForUser;
    }

    public void setOriginalPurchaseTime(long originalPurchaseTime) {
        this.originalPurchaseTime = originalPurchaseTime;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setRawPurchaseResult(String rawStoreResult) {
        this.rawStoreResult = rawStoreResult;
    }

    public void setSandbox(boolean isSandbox) {
        this.isSandbox = isSandbox;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setUsd(double usd) {
        this.usd = usd;
    }
}
