package games.my.mrgs.billing;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Starts the billing module for a store platform the way the SDK starts it, with the store's app
 * on the device, and reads what the billing queues for the bank.
 */
final class StoreTests {

    private StoreTests() {
    }

    /** Installs the store's app, starts the module for the platform and returns the current activity. */
    static Activity start(MRGSPlatform platform, String storePackage,
                          Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> initParams) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo store = new PackageInfo();
        store.packageName = storePackage;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = storePackage;
        shadowOf(app.getPackageManager()).installPackage(store);

        MRGServiceImpl.setAppContext(app);
        MRGSBillingTest.setAppId("100");
        ((ActivityLifecycleWatcher) LifecycleWatcher.getInstance()).registerActivityLifecycle(app);
        sendingBuffer().clear();
        MRGSUsers.getInstance().setUserId("user-1");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A fresh process: no billing has been chosen yet.
        ((BillingWrapper) MRGSBilling.getInstance()).setBase(NotInitializedBilling.create());
        assertTrue(new MRGSBillingModule().init(MRGService.getInstance(), MRGServiceParams.init("100", "secret", platform),
                initParams, new HashMap<>()));
        return activity;
    }

    static Activity start(MRGSPlatform platform, String storePackage) throws Exception {
        return start(platform, storePackage, new HashMap<>());
    }

    /** Leaves no chosen billing behind for the next test. */
    static void stop() {
        ((BillingWrapper) MRGSBilling.getInstance()).setBase(NotInitializedBilling.create());
    }

    static MRGSBillingEntities.MRGSBankProductsRequest request(String... skuTypePairs) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        for (int i = 0; i < skuTypePairs.length; i += 2) {
            request.add(skuTypePairs[i], skuTypePairs[i + 1]);
        }
        return request;
    }

    /** The bank accepts a receipt, with its price in USD, as the transfer manager hands the answer back. */
    static void accept(MRGSMap receipt) throws Exception {
        MRGSMap post = (MRGSMap) receipt.get("POST");
        String answer = new JSONObject()
                .put("action", "BankCheckReceipt")
                .put("sq", post.get("transactionIdentifier"))
                .put("transactionId", post.get("transactionId"))
                .put("paymentAmount", 0.99)
                .toString();
        sendingBuffer().clear();
        new MRGSBillingModule().uploadFinished(answer, receipt);
    }

    /** The network fails for a receipt, as the transfer manager reports it. */
    static void failUpload(MRGSMap receipt) throws Exception {
        new MRGSBillingModule().uploadFailed(new MRGSMap("params", receipt), "offline", receipt);
        sendingBuffer().clear();
    }

    static <T> T first(List<T> list) {
        synchronized (list) {
            return list.isEmpty() ? null : list.get(0);
        }
    }

    static <T> T await(Supplier<T> value) throws Exception {
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
            Thread.sleep(20);
        }
        fail("timed out");
        return null;
    }

    /** The last receipt queued for the bank, or null. */
    static MRGSMap receipt() {
        try {
            List<MRGSMap> buffer = sendingBuffer();
            synchronized (buffer) {
                for (int i = buffer.size() - 1; i >= 0; i--) {
                    MRGSMap request = buffer.get(i);
                    if ("BankCheckReceipt".equals(((MRGSMap) request.get("GET")).get("action"))) return request;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static MRGSMap post(MRGSMap receipt) {
        return (MRGSMap) receipt.get("POST");
    }

    @SuppressWarnings("unchecked")
    private static List<MRGSMap> sendingBuffer() throws Exception {
        Field field = MRGSTransferManager.class.getDeclaredField("_sendingBuffer");
        field.setAccessible(true);
        return (List<MRGSMap>) field.get(null);
    }
}
