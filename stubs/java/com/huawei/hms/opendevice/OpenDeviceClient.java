// Stand-in for Huawei's OpenDeviceClient: the client that OpenDevice.getOpenDeviceClient hands out.
package com.huawei.hms.opendevice;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.support.api.opendevice.OdidResult;

public interface OpenDeviceClient {
    Task<OdidResult> getOdid();
}
