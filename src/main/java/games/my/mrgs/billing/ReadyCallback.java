/*
 * Delivers the library's readiness answer to FacebookCloudBilling.handleBillingReadyResponse,
 * which resolves every caller queued while the check ran.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

public final class ReadyCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling billing;

    public ReadyCallback(FacebookCloudBilling billing) {
        this.billing = billing;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        billing.handleBillingReadyResponse(response);
    }
}
