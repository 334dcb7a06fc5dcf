/*
 * Creates the request reporting that a game centre was shown, carrying the given id in the body.
 */
package games.my.mrgs.gc.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

@Deprecated
public class GCShowRequest extends MRGSRequest {

    private GCShowRequest() {
        mGet.put("action", "iuas_show_gamecenter");

    }

    public static MRGSMap createRequest(String gamecenterId) {
        GCShowRequest request = new GCShowRequest();
        request.mPost.put("gamecenter_id", gamecenterId);
        return request.build();
    }
}
