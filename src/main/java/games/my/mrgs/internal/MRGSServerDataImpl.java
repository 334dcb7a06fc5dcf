/*
 * Queues server requests for a signed-in user through MRGSTransferManager. loadData sends a
 * ServerData action only after enable, and bonusInformer reports a bonus id. Each request is an
 * MRGSMap with a GET map holding the action and a POST map holding the body.
 */
package games.my.mrgs.internal;

import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSUsers;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class MRGSServerDataImpl extends MRGSServerData{

    /**
     * Starts false, so loadData does nothing until enable is called; nothing here sets it back.
     */
    private boolean enabled = false;

    @Override
    public void enable() {
        this.enabled = true;
    }

    @Override
    public void loadData() {
        if (enabled)
        {
            loadDataWithActionId("ServerData");
        }
    }

    private void loadDataWithActionId(String actionId)
    {
        MRGSUsers mrgsUsers = MRGSUsers.getInstance();
        // Without a current user id, nothing is queued and no error is reported.
        if(!mrgsUsers.getCurrentUserIdOptional().isPresent()){
            return;
        }

        MRGSMap getData = new MRGSMap();
        getData.addObject("GET", new MRGSMap("action", actionId));
        // An empty POST map still goes in, so the request keeps both sections.
        getData.addObject("POST", new MRGSMap());

        MRGSTransferManager.addToSendingBuffer(getData);
    }

    @Override
    public void bonusInformer(String idBonus)
    {
        // Unlike loadData, this doesn't check enabled; it only needs a current user.
        MRGSUsers mrgsUsers = MRGSUsers.getInstance();
        if(!mrgsUsers.getCurrentUserIdOptional().isPresent()){
            return;
        }

        MRGSMap getData = new MRGSMap();
        getData.put("GET", new MRGSMap("action","BonusInformer"));
        getData.put("POST", new MRGSMap("BonusId", idBonus));

        MRGSTransferManager.addToSendingBuffer(getData);
    }
}
