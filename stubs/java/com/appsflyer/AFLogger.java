// Stand-in for the AppsFlyer SDK's AFLogger: only its log levels.
package com.appsflyer;

public class AFLogger {
    public enum LogLevel {
        /**
         * The SDK also has ERROR, WARNING, INFO and VERBOSE.
         */
        NONE, DEBUG
    }
}
