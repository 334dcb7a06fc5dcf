// Stand-in for Play Games v2's PageDirection: which way to page through scores.
package com.google.android.gms.games;

public final class PageDirection {
    public static final int NEXT = 0;
    public static final int PREV = 1;

    private PageDirection() {}
}
