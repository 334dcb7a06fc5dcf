/*
 * Shared setup for the billing tests. start() installs the store app if asked, attaches the SDK's
 * init provider and restores the bank answer. Only on its first call does it also start
 * BackendServer, seed the stored remote config and start MRGService. Every call then marks how
 * many requests the server has seen. The static fields live for the whole JVM, so the server and
 * SDK start once, while sent() and receipt() show each test only its own requests by moving the
 * read mark past each match; bank() swaps the BankCheckReceipt action, and await() polls the main
 * looper.
 */
package games.my.mrgs.billing;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSInitProvider;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import stub.backend.BackendServer;
import stub.backend.CoreApi;

/**
 * Starts the SDK once per test JVM as a game does (the init provider, then service(...) with the
 * platform and module params), pointed at the stand-in backend, with the store's app on the device;
 * the receipts then go to the stand-in's bank, whose answer a test sets.
 */
final class StoreTests {
    /**
     * Null until the first start(); once set, it keeps later calls from starting the server and
     * the SDK again.
     */
    private static BackendServer server;
    /** The stand-in's own answer to a receipt (it validates none), set again before each test. */
    private static CoreApi.Action refusal;
    /** The first request of the server that no test has read yet. */
    private static int read;

    private StoreTests() {
    }

    /** Installs the store's app (if any), starts the SDK for the platform once and returns the game's activity. */
    static Activity start(String appId, MRGSPlatform platform, String storePackage, MRGSModuleParams... modules) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // With a null package nothing is installed.
        if (storePackage != null) {
            PackageInfo store = new PackageInfo();
            store.packageName = storePackage;
            store.applicationInfo = new ApplicationInfo();
            store.applicationInfo.packageName = storePackage;
            shadowOf(app.getPackageManager()).installPackage(store);
        }
        // Android creates the SDK's init provider before the app's own code runs; Robolectric leaves it to the test.
        ProviderInfo info = new ProviderInfo();
        info.authority = app.getPackageName() + ".mrgsinitprovider";
        new MRGSInitProvider().attachInfo(app, info);
        // Sets back the answer that was in place before any test called bank(), so one test's
        // bankAccepts() or bankFails() doesn't carry into the next.
        if (refusal != null) bank(refusal);
        if (server == null) {
            server = BackendServer.start();
            // optJSONObject gives null for an app id missing from apps.json, and then no config is
            // seeded; a record without a "config" entry throws JSONException instead.
            JSONObject record = new JSONObject(BackendServer.data("apps.json")).optJSONObject(appId);
            if (record != null) {
                // A later run of the game: the config that the stand-in serves the app reached the SDK in the run
                // before and was stored, so it chooses the billing (the modules start before this run's config arrives).
                ((RemoteConfigImpl) MRGSRemoteConfig.getInstance()).uploadFinished(new JSONObject()
                        .put("action", "config").put("response", record.getJSONObject("config")).toString(), new MRGSMap());
            }
            // The host is set before service(...) so the SDK's first requests already go to this
            // server.
            MRGService.getInstance().setHost(server.host());
            MRGServiceParams params = MRGServiceParams.init(appId, "secret", platform);
            params.setDebuggable(true);
            MRGService.service(app, params, Arrays.asList(modules));
        }
        // Requests made while starting, or by earlier tests, are skipped from here on.
        read = server.requests.size();
        // Runs on every start, not only the first, so each test has the same user id.
        MRGSUsers.getInstance().setUserId("user-1");
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static Activity start(MRGSPlatform platform, String storePackage, MRGSModuleParams... modules) throws Exception {
        // Defaults the app id to "100".
        return start("100", platform, storePackage, modules);
    }

    static BackendServer server() {
        return server;
    }

    /** Sets the stand-in bank's answer to the receipts that reach it. */
    static void bank(CoreApi.Action answer) {
        CoreApi.Action replaced = CoreApi.action("BankCheckReceipt", answer);
        // Only the first replaced action is kept, so refusal stays the answer from before any
        // bank() call, whatever later calls set.
        if (refusal == null) refusal = replaced;
    }

    /** The bank accepts a receipt, as a real bank answers: its sku, transaction and price (in USD). */
    static void bankAccepts() {
        // Echoes sq from the query and transactionId from the post, and reports the product's
        // price, or 0 when it has none, as paymentAmount.
        bank(r -> new JSONObject()
                .put("sq", r.get.get("sq"))
                .put("transactionId", r.post.getString("transactionId"))
                .put("paymentAmount", r.post.getJSONObject("product").optDouble("price", 0)));
    }

    /** The bank's server fails (HTTP 400), so the receipt is not validated. */
    static void bankFails() {
        // The action never builds an answer: it always throws JSONException.
        bank(r -> {
            throw new JSONException("the bank is down");
        });
    }

    static MRGSBillingEntities.MRGSBankProductsRequest request(String... skuTypePairs) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Arguments come in sku, type pairs: ("a", "x", "b", "y") adds a with x and b with y; an
        // odd count throws ArrayIndexOutOfBoundsException at the last sku.
        for (int i = 0; i < skuTypePairs.length; i += 2) {
            request.add(skuTypePairs[i], skuTypePairs[i + 1]);
        }
        return request;
    }

    static <T> T first(List<T> list) {
        // Reads under the list's own monitor; an empty list gives null, which await() takes as not
        // yet.
        synchronized (list) {
            return list.isEmpty() ? null : list.get(0);
        }
    }

    /** Waits up to two minutes, for a busy machine: the legacy transport sends a SEND_NOW request at once, others within 5 s. */
    static <T> T await(Supplier<T> value) throws Exception {
        // 120_000_000_000 ns is 120 s; each round idles the main looper so posted callbacks run,
        // then checks the value and sleeps 20 ms.
        for (long end = System.nanoTime() + 120_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            T result = value.get();
            if (result != null) return result;
        }
        // fail throws AssertionError, so the return below is never reached.
        fail("timed out");
        return null;
    }

    /** The data of the next receipt that reached the bank in this test, or null. */
    static JSONObject receipt() {
        // Each call consumes one receipt: a second call returns the next BankCheckReceipt request
        // or null.
        return sent("BankCheckReceipt");
    }

    /** The data of the next legacy request with this action that reached the server in this test, or null. */
    static synchronized JSONObject sent(String action) {
        // Scans only requests after the read mark; a miss leaves the mark where it was, so a later
        // call looks at the same requests again.
        for (int i = read; i < server.requests.size(); i++) {
            BackendServer.Request r = server.requests.get(i);
            // Only legacy API calls match: path pub/api.php with the action in the query string.
            if (r.path.equals("pub/api.php") && action.equals(CoreApi.query(r.query).get("action"))) {
                // Moves past the match and everything before it, including requests with other
                // actions.
                read = i + 1;
                try {
                    return new JSONObject(CoreApi.field(r, "data"));
                } catch (JSONException e) {
                    // A data field that isn't JSON fails the test rather than reading as no
                    // request.
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }
}
