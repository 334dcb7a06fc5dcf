// Stand-in for the Amazon Appstore SDK's UserDataResponse.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    private final RequestId requestId;
    private final UserData userData;

    public UserDataResponse(RequestId requestId, UserData userData) {
        this.requestId = requestId;
        this.userData = userData;
    }

    public RequestId getRequestId() {
        return requestId;
    }

    public UserData getUserData() {
        return userData;
    }
}
