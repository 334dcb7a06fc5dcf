package com.braviria.internal

    /**
     * Player event tagged with the given script source.
     */
    class SourceEvent(source: ScriptType) : PlayerEvent(source = source)
