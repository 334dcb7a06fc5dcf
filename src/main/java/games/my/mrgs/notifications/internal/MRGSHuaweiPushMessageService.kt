package games.my.mrgs.notifications.internal

import com.huawei.hms.push.HmsMessageService

/**
 * Declares the Huawei push service; it adds no handling of its own.
 */
class MRGSHuaweiPushMessageService: HmsMessageService() {
}
