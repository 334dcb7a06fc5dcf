// Stand-in for the ironSource Ad Quality SDK's text scrambler state: its lock and position counter.
package com.ironsource.adqualitysdk.sdk.functions;

public final class TextScrambler {
    public static final Object lock = new Object();
    public static int position;

    private TextScrambler() {
    }
}
