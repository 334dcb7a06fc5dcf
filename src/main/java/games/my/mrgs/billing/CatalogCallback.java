/*
 * Hands the answer to a catalog query on to the ProductCollector that sent it. The collector's
 * handleResponse then parses the products or reports the error.
 */
package games.my.mrgs.billing;

import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.DaemonRequest;

public final class CatalogCallback implements DaemonRequest.Callback {
    public final FacebookCloudBilling.ProductCollector collector;

    public CatalogCallback(FacebookCloudBilling.ProductCollector collector) {
        this.collector = collector;
    }

    @Override
    public void onCompleted(GraphResponse response) {
        collector.handleResponse(response);
    }
}
