// Stand-in for the Mintegral SDK's MBridgeSDKFactory: one shared MBridgeSDK.
package com.mbridge.msdk.out;

public class MBridgeSDKFactory {
    private static final MBridgeSDK sdk = new MBridgeSDK();

    public static MBridgeSDK getMBridgeSDK() {
        return sdk;
    }
}
