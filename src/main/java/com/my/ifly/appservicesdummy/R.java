package com.my.ifly.appservicesdummy;

public final class R {
    private R() {
    }
}
