// Stand-in for Huawei's OpenDevice: a device without HMS gives no ODID.
package com.huawei.hms.opendevice;

import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public final class OpenDevice {

    private static OdidResult testResult;

    private OpenDevice() {}

    /** Tests only: the result that the next tasks complete with. */
    public static void setOdidResult(OdidResult result) {
        testResult = result;
    }

    public static OpenDeviceClient getOpenDeviceClient(Context context) {
        return new OpenDeviceClient() {
            @Override
            public Task<OdidResult> getOdid() {
                OdidResult result = testResult;
                // Without a test result this always fails; HMS asks the device for its ODID.
                return result != null ? Task.forResult(result)
                        : Task.<OdidResult>forException(new IllegalStateException("Huawei Mobile Services are not available on this device"));
            }
        };
    }
}
