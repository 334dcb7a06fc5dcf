// Stand-in for the Flurry SDK's FlurryAgent: keeps the data-sale opt-out it is handed.
package com.flurry.android;

public class FlurryAgent {
    private static volatile boolean dataSaleOptOut;

    public static void setDataSaleOptOut(boolean isOptOut) {
        dataSaleOptOut = isOptOut;
    }

    /** What a run shows: the opt-out last handed. */
    public static boolean isDataSaleOptOut() {
        return dataSaleOptOut;
    }
}
