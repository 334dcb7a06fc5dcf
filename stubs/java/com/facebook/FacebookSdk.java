// Stand-in for the Facebook SDK's FacebookSdk: keeps the data processing options it is handed.
package com.facebook;

public final class FacebookSdk {
    private static volatile String[] dataProcessingOptions = new String[0];

    public static void setDataProcessingOptions(String[] options) {
        setDataProcessingOptions(options, 0, 0);
    }

    /**
     * Country and state are dropped; the SDK keeps them with the options.
     */
    public static void setDataProcessingOptions(String[] options, int country, int state) {
        dataProcessingOptions = options == null ? new String[0] : options.clone();
    }

    /** What a run shows: the options last handed. */
    public static String[] getDataProcessingOptions() {
        return dataProcessingOptions.clone();
    }
}
