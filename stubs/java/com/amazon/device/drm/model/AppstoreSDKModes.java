// Stand-in for the Amazon DRM AppstoreSDKModes.
package com.amazon.device.drm.model;

public enum AppstoreSDKModes {
    PRODUCTION,
    SANDBOX
}
