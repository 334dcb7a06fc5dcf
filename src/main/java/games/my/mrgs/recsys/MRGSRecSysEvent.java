/*
 * Builds one recommendation event as a loose key/value map filled through putParam, with the
 * PARAM_ keys as names and the EVENT_ and ACTION_TYPE_ strings available as values. RecSysImpl
 * sends that map as the tracked event's parameters.
 */
package games.my.mrgs.recsys;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class MRGSRecSysEvent {

    public static final String EVENT_OFFER_ACTION = "recsys_offer";
    public static final String EVENT_LVL_GAIN = "level_gain";
    public static final String EVENT_PLAY_MATCH = "play_match";
    public static final String EVENT_CURRENCY_CHANGE = "currency_change";
    public static final String EVENT_INVENTORY_CHANGE = "inventory_change";
    public static final String EVENT_GEO_PRICING = "geo_pricing";

    public static final String ACTION_TYPE_VIEW = "view";
    public static final String ACTION_TYPE_CLICK = "click";
    public static final String ACTION_TYPE_PURCHASE = "purchase";

    public static final String PARAM_EVENT_NAME = "eventName";
    public static final String PARAM_EVENT_TYPE = "eventType";
    public static final String PARAM_OFFER_ID = "offerId";
    public static final String PARAM_OBJECT_ID = "objectId";
    public static final String PARAM_RESULT = "result";
    public static final String PARAM_STAGE = "stage";
    public static final String PARAM_COUNT = "cnt";
    public static final String PARAM_AMOUNT = "amt";
    public static final String PARAM_CURRENCY = "currency";
    public static final String PARAM_TRANSACTION_ID = "transactionId";

    /**
     * Stays null until the first putParam, so an event with no parameters reports null rather than
     * an empty map.
     */
    @Nullable
    private Map<String, Object> eventParams;

    /**
     * Creates the map on first use. A repeated key replaces the earlier value, and HashMap accepts
     * null keys and values.
     */
    public void putParam(String param, Object value) {
        if (eventParams == null) {
            eventParams = new HashMap<>();
        }
        eventParams.put(param, value);
    }

    @Nullable
    public Map<String, Object> getEventParams() {
        return eventParams;
    }
}
