package com.my.ifly.appservicesinterfaces;

public final class R {
    private R() {
    }
}
