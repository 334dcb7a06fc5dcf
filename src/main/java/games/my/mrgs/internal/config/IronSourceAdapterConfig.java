/*
 * Reads adapter settings from a JSON object; load-while-show is on only when loadWhileShow is
 * exactly 1, and a missing or any other value leaves it off.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONObject;

public class IronSourceAdapterConfig {

    private final boolean isLoadWhileShow;

    private IronSourceAdapterConfig(@NonNull JSONObject jsonObject) {
        isLoadWhileShow = jsonObject.optInt("loadWhileShow") == 1;
    }

    @NonNull
    public static IronSourceAdapterConfig from(@NonNull JSONObject jsonObject) {
        return new IronSourceAdapterConfig(jsonObject);
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("IronSourceAdapterConfig{");
        sb.append("isLoadWhileShow=").append(isLoadWhileShow);
        sb.append('}');
        return sb.toString();
    }
}
