package com.braviria.internal

    /**
     * Player event whose source is always NATIVE.
     */
    class NativeSourceEvent : PlayerEvent(source = ScriptType.NATIVE)
