/*
 * Routes the owned-purchases answer used during restore back to its OwnedPurchasesCollector. The
 * collector's handleResponse turns the answer into a parsed list or an error.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

public final class QueryPurchasesCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling.OwnedPurchasesCollector collector;

    public QueryPurchasesCallback(FacebookCloudBilling.OwnedPurchasesCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        collector.handleResponse(response);
    }
}
