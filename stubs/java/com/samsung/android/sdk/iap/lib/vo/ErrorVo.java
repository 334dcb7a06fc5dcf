// Stand-in for Samsung IAP's ErrorVo: an error code (0 = none, 1 = cancelled) and its texts.
package com.samsung.android.sdk.iap.lib.vo;

public class ErrorVo {
    private final int errorCode;
    private final String errorString;
    private final String extraString;

    public ErrorVo(int errorCode, String errorString, String extraString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
        this.extraString = extraString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorString() {
        return errorString;
    }

    public String getExtraString() {
        return extraString;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + ", ErrorString: " + errorString + ", ExtraString: " + extraString;
    }

    @Override
    public String toString() {
        return dump();
    }
}
