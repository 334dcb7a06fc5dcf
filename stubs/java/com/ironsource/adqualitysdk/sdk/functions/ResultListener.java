// Stand-in for the ironSource Ad Quality SDK's result listener: receives what a scheduled script returns.
package com.ironsource.adqualitysdk.sdk.functions;

public interface ResultListener {
    void onResult(Object result);
}
