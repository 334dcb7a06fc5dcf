// Stand-in for the AppsFlyer SDK's CreateOneLinkHttpTask: only the answer listener for short links.
package com.appsflyer;

public class CreateOneLinkHttpTask {
    public interface ResponseListener {
        void onResponse(String response);

        void onResponseError(String error);
    }
}
