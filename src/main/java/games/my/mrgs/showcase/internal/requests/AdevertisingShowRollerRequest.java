/*
 * Builds the request map for the roller-show action, with the roller id as its only post field.
 * The private constructor means the map only comes from createRequest.
 */
package games.my.mrgs.showcase.internal.requests;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSRequest;

public class AdevertisingShowRollerRequest extends MRGSRequest {

    private AdevertisingShowRollerRequest() {
        mGet.put("action", "iuas_show_roller");
    }

    public static MRGSMap createRequest(String pRollerId) {
        AdevertisingShowRollerRequest mrgsRequest = new AdevertisingShowRollerRequest();
        mrgsRequest.mPost.put("roller_id", pRollerId);
        return mrgsRequest.build();
    }
}
