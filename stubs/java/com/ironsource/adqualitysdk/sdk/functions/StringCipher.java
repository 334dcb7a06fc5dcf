// Stand-in for the ironSource Ad Quality SDK's string cipher state: its lock and counters; the cipher itself is not part of this build, so prepare refuses.
package com.ironsource.adqualitysdk.sdk.functions;

public final class StringCipher {
    public static final Object lock = new Object();
    public static int index;
    public static int offset;

    private StringCipher() {
    }

    public static char[] prepare(long key, char[] chars, int seed) {
        throw new UnsupportedOperationException("the ironSource string cipher is not part of this build");
    }
}
