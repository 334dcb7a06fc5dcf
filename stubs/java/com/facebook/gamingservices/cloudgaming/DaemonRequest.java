// Stand-in for the Facebook cloud-gaming DaemonRequest: only its completion callback is used.
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public class DaemonRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
