// Stand-in for the ironSource Ad Quality SDK's config manager: a device without the SDK's server config (disabled, no flags, score 0).
package com.ironsource.adqualitysdk.sdk.functions;

import java.util.HashMap;
import java.util.Map;

public final class ConfigManager {
    private static final ConfigManager instance = new ConfigManager();
    private final DataHolder store = new DataHolder();
    private final Map<String, Object> settings = new HashMap<>();

    public static ConfigManager getInstance() {
        return instance;
    }

    public boolean isFlagSet() {
        return false;
    }

    public boolean isEnabled() {
        return false;
    }

    public DataHolder getStore() {
        return store;
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    public double getScore() {
        return 0;
    }
}
