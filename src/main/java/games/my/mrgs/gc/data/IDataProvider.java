/*
 * Contract for a source that loads campaign data, notifies subscribers with a status, and exposes
 * the items and campaign data that GCDataModel copies on update.
 */
package games.my.mrgs.gc.data;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;

@Deprecated
public interface IDataProvider {
    interface IDataReceiver{
        void onDataReceived(boolean status);
    }

    void loadData(boolean force);
    void proceedData(MRGSMap params);
    void invalidate();
    void dataLoadingError();

    void subscribe(IDataReceiver subscriber);
    void unsubscribe(IDataReceiver subscriber);

    List<GCDataItem> getDataItems();
    Optional<GCData> getData();

}
