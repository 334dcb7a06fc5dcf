// Stand-in for Huawei's ConnectionResult: the status codes of an HMS availability check.
package com.huawei.hms.api;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
