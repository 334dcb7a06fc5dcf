package com.braviria.internal

@InternalApi
private object NotifyAdViewErrorMessage : () -> String {
    override fun invoke(): String {
        return "NotifyAdView error"
    }
}
