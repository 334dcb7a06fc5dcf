/*
 * Exposes SDK state to script code as static getters: the Android context, the current activity,
 * session timing, configuration values, stored data and JSON payloads. Getters either read the
 * ExecutionContext passed in or go through singletons such as ConfigManager, SessionManager and
 * ActivityTracker. A few factory methods return fresh helper objects. Two instance methods hand
 * work back to the SDK: dispatchEvent sends a named event with arguments, and scheduleTask queues
 * a script function with a listener. Every method advances the shared static counters.
 */
package com.ironsource.adqualitysdk.sdk.functions;

import android.app.Activity;
import android.content.Context;
import android.view.ViewConfiguration;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdType;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;

import java.util.List;

import org.json.JSONObject;

public final class SdkBridgeFunctions extends BaseFunction {
    // Key used by decryptString
    private static long cipherKey = 6109973089952735663L;
    // Control-flow counters updated on every call
    private static int flowSeed = 1;
    private static int flowState;

    public static Object getContext(ExecutionContext executionContext) {
        int i = flowSeed + 113;
        flowState = i % 128;
        if (i % 2 != 0) {
            executionContext.getContext();
            throw null;
        }
        // Returns the Android Context carried by the script's execution context.
        Context context = executionContext.getContext();
        flowSeed = (flowState + 53) % 128;
        return context;
    }

    public static long getStartTime() {
        int i = flowState + 39;
        flowSeed = i % 128;
        if (i % 2 == 0) {
            getSessionInfo().getStartTime();
            throw null;
        }
        // Start time of the session SessionManager currently reports, read through getSessionInfo.
        long startTime = getSessionInfo().getStartTime();
        int i2 = flowSeed + 65;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        return startTime;
    }

    public static Activity getCurrentActivity() {
        int i = flowSeed + 119;
        flowState = i % 128;
        if (i % 2 != 0) {
            ActivityTracker.getInstance().getCurrentActivity();
            throw null;
        }
        // Whatever activity the ActivityTracker singleton currently holds.
        Activity activity = ActivityTracker.getInstance().getCurrentActivity();
        int i2 = flowState + 85;
        flowSeed = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
        return activity;
    }

    public static String getStringValue(ExecutionContext executionContext) {
        int i = flowSeed + 101;
        flowState = i % 128;
        int i2 = i % 2;
        ContextInfo info = executionContext.getInfo();
        if (i2 != 0) {
            info.getStringValue();
            throw null;
        }
        String value = info.getStringValue();
        flowSeed = (flowState + 59) % 128;
        return value;
    }

    public static Object logDebug(List<Object> list) {
        int i = flowSeed + 89;
        flowState = i % 128;
        String tag;
        if (i % 2 != 0) {
            ViewConfiguration.getScrollBarFadeDuration();
            tag = decryptString("", 0);
        } else {
            tag = decryptString("", (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 1);
        }
        // Logs the string at argument 0 at debug level under a tag built by decryptString. Callers
        // receive null.
        Logger.debug(tag.intern(), getArgument(list, 0, String.class));
        int i2 = flowState + 61;
        flowSeed = i2 % 128;
        if (i2 % 2 == 0) {
            throw null;
        }
        return null;
    }

    public static Object getValue(ExecutionContext executionContext) {
        int i = flowState + 43;
        flowSeed = i % 128;
        if (i % 2 == 0) {
            executionContext.getInfo();
            throw null;
        }
        return executionContext.getInfo();
    }

    public static Object forwardCallback(ExecutionContext executionContext, List<Object> list) {
        flowSeed = (flowState + 103) % 128;
        // Argument 0 names the callback and argument 1 is its JSONObject payload; both go to the
        // execution context. Callers receive null.
        executionContext.invokeCallback(getArgument(list, 0, String.class), getArgument(list, 1, JSONObject.class));
        flowState = (flowSeed + 101) % 128;
        return null;
    }

    public static String getTextArg(ExecutionContext executionContext) {
        int i = flowState + 57;
        flowSeed = i % 128;
        int i2 = i % 2;
        String textArg = executionContext.getInfo().getText();
        if (i2 == 0) {
            int i3 = 73 / 0;
        }
        flowSeed = (flowState + 51) % 128;
        return textArg;
    }

    public static boolean isFlagSet() {
        int i = flowState + 59;
        flowSeed = i % 128;
        if (i % 2 == 0) {
            ConfigManager.getInstance().isFlagSet();
            throw null;
        }
        // Read fresh from the ConfigManager singleton on each call, so the value reflects the
        // current configuration.
        boolean flagSet = ConfigManager.getInstance().isFlagSet();
        int i2 = flowSeed + 53;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            int i3 = 18 / 0;
        }
        return flagSet;
    }

    public static boolean isEnabled() {
        flowSeed = (flowState + 63) % 128;
        boolean enabled = ConfigManager.getInstance().isEnabled();
        flowSeed = (flowState + 23) % 128;
        return enabled;
    }

    public static String getAdTypeName(List<Object> list) {
        flowSeed = (flowState + 63) % 128;
        // The integer at argument 0 selects an ISAdQualityAdType constant, and its name is
        // lower-cased in the default locale. A constant named FOO_BAR would yield "foo_bar".
        String lowerCase = ISAdQualityAdType.fromInt(getArgument(list, 0, Integer.class).intValue()).name().toLowerCase();
        int i = flowState + 27;
        flowSeed = i % 128;
        if (i % 2 == 0) {
            throw null;
        }
        return lowerCase;
    }

    public static JSONObject getDeviceInfo() {
        flowSeed = (flowState + 77) % 128;
        SessionInfo sessionInfo = getSessionInfo();
        // Despite the method's name, the JSON holds the current session's id, index, start time
        // and duration.
        JSONObject json = JsonUtils.buildSessionJson(sessionInfo.getId(), sessionInfo.getIndex(), sessionInfo.getStartTime(), sessionInfo.getDuration());
        flowState = (flowSeed + 35) % 128;
        return json;
    }

    public static String getStringArg(ExecutionContext executionContext) {
        int i = flowSeed + 79;
        flowState = i % 128;
        int i2 = i % 2;
        ContextInfo info = executionContext.getInfo();
        if (i2 != 0) {
            info.getStringArg();
            throw null;
        }
        String stringArg = info.getStringArg();
        flowState = (flowSeed + 1) % 128;
        return stringArg;
    }

    public static Object getStoredValue(List<Object> list) {
        flowState = (flowSeed + 103) % 128;
        String key = getArgument(list, 0, String.class);
        // Argument 0 is the key looked up in ConfigManager's store; the stored value is returned
        // as is.
        Object value = ConfigManager.getInstance().getStore().getValue(key);
        flowState = (flowSeed + 105) % 128;
        return value;
    }

    public static JSONObject getJsonArg(ExecutionContext executionContext) {
        int i = flowSeed + 15;
        flowState = i % 128;
        if (i % 2 != 0) {
            executionContext.getJsonData();
            throw null;
        }
        // Returns the JSON data attached to the execution context.
        return executionContext.getJsonData();
    }

    public static JSONObject getExtras() {
        int i = flowSeed + 9;
        flowState = i % 128;
        if (i % 2 != 0) {
            ConfigManager.getInstance().getStore().getExtras();
            throw null;
        }
        return ConfigManager.getInstance().getStore().getExtras();
    }

    public static String getSdkVersion() {
        int i = flowSeed + 115;
        flowState = i % 128;
        String sdkVersion;
        if (i % 2 != 0) {
            sdkVersion = IronSourceAdQuality.getSDKVersion();
            int i2 = 44 / 0;
        } else {
            sdkVersion = IronSourceAdQuality.getSDKVersion();
        }
        int i3 = flowSeed + 33;
        flowState = i3 % 128;
        if (i3 % 2 != 0) {
            throw null;
        }
        return sdkVersion;
    }

    public static JSONObject getSettingsJson() {
        int i = flowSeed + 19;
        flowState = i % 128;
        JSONObject json;
        if (i % 2 != 0) {
            // Converts ConfigManager's current settings to JSON through JsonUtils.
            json = JsonUtils.toJson(ConfigManager.getInstance().getSettings());
            int i2 = 24 / 0;
        } else {
            json = JsonUtils.toJson(ConfigManager.getInstance().getSettings());
        }
        flowSeed = (flowState + 27) % 128;
        return json;
    }

    public static String getExtraString() {
        int i = flowSeed + 51;
        flowState = i % 128;
        if (i % 2 != 0) {
            ConfigManager.getInstance().getStore().getExtraString();
            throw null;
        }
        String extraString = ConfigManager.getInstance().getStore().getExtraString();
        int i2 = flowSeed + 113;
        flowState = i2 % 128;
        if (i2 % 2 != 0) {
            throw null;
        }
        return extraString;
    }

    public static String getNamedArg(ExecutionContext executionContext) {
        flowSeed = (flowState + 121) % 128;
        // Name of the execution context's source.
        String name = executionContext.getSource().getName();
        flowSeed = (flowState + 99) % 128;
        return name;
    }

    public static double getScore() {
        int i = flowSeed + 123;
        flowState = i % 128;
        double score;
        if (i % 2 != 0) {
            score = ConfigManager.getInstance().getScore();
            int i2 = 2 / 0;
        } else {
            score = ConfigManager.getInstance().getScore();
        }
        flowSeed = (flowState + 7) % 128;
        return score;
    }

    public static JSONObject getSessionData() {
        flowState = (flowSeed + 87) % 128;
        JSONObject sessionData = ConfigManager.getInstance().getStore().getSessionData();
        int i = flowSeed + 119;
        flowState = i % 128;
        if (i % 2 != 0) {
            throw null;
        }
        return sessionData;
    }

    /**
     * Shared by getStartTime and getDeviceInfo, so both see the session that SessionManager holds
     * at call time.
     */
    private static SessionInfo getSessionInfo() {
        flowState = (flowSeed + 59) % 128;
        SessionInfo sessionInfo = SessionManager.getInstance().getCurrentSession();
        flowSeed = (flowState + 61) % 128;
        return sessionInfo;
    }

    public static long getTimestamp() {
        flowSeed = (flowState + 71) % 128;
        // Time comes from TimeSource.now().
        long timestamp = TimeSource.now();
        flowState = (flowSeed + 111) % 128;
        return timestamp;
    }

    public static DataHolder createDataHolder() {
        // The create methods build a new instance on each call and share nothing between calls.
        DataHolder dataHolder = new DataHolder();
        flowState = (flowSeed + 97) % 128;
        return dataHolder;
    }

    public static RequestBuilder createRequestBuilder() {
        RequestBuilder requestBuilder = new RequestBuilder();
        flowSeed = (flowState + 33) % 128;
        return requestBuilder;
    }

    public static Payload createPayload() {
        Payload payload = new Payload();
        flowSeed = (flowState + 27) % 128;
        return payload;
    }

    public static Response createResponse() {
        Response response = new Response();
        flowState = (flowSeed + 101) % 128;
        return response;
    }

    public static String getRawArg(ExecutionContext executionContext) {
        int i = flowSeed + 103;
        flowState = i % 128;
        int i2 = i % 2;
        String rawValue = executionContext.getInfo().getRawValue();
        if (i2 != 0) {
            int i3 = 60 / 0;
        }
        flowState = (flowSeed + 77) % 128;
        return rawValue;
    }

    public final Object dispatchEvent(List<Object> list) {
        // Argument 0 is the event name and argument 1 the argument list passed along with it.
        String eventName = getArgument(list, 0, String.class);
        List<Object> eventArgs = getListArgument(list, 1);
        EventDispatcher dispatcher = SdkCore.getInstance().getEventDispatcher();
        // With no dispatcher available, the event is dropped and null is still returned.
        if (dispatcher != null) {
            int i = flowSeed + 79;
            flowState = i % 128;
            if (i % 2 != 0) {
                dispatcher.dispatch(eventName, eventArgs);
                int i2 = 20 / 0;
            } else {
                dispatcher.dispatch(eventName, eventArgs);
            }
        }
        int i3 = flowState + 27;
        flowSeed = i3 % 128;
        if (i3 % 2 == 0) {
            throw null;
        }
        return null;
    }

    // Decodes an obfuscated string with cipherKey
    private static String decryptString(String text, int seed) {
        String result;
        // A null text stays null and is handed to StringCipher.prepare unchanged.
        char[] chars = (char[]) (text != null ? text.toCharArray() : text);
        synchronized (StringCipher.lock) {
            char[] decoded = StringCipher.prepare(cipherKey, chars, seed);
            // The first four prepared characters act as a key block. Decoding starts after them,
            // and the result leaves them out.
            StringCipher.index = 4;
            while (true) {
                if (StringCipher.index >= decoded.length) {
                    break;
                }
                StringCipher.offset = StringCipher.index - 4;
                // Each character is XORed with key character index % 4 and with (index − 4) ×
                // cipherKey truncated to int. At index 4 the product is 0, so only decoded[0]
                // applies. At index 5 the low bits of cipherKey itself apply.
                decoded[StringCipher.index] = (char) ((decoded[StringCipher.index] ^ decoded[StringCipher.index % 4]) ^ ((int) (StringCipher.offset * cipherKey)));
                StringCipher.index++;
            }
            result = new String(decoded, 4, decoded.length - 4);
        }
        return result;
    }

    public final Object scheduleTask(ExecutionContext executionContext, List<Object> list, ResultListener listener) {
        int i = flowSeed + 99;
        flowState = i % 128;
        ScriptFunction function;
        if (i % 2 != 0) {
            function = getArgument(list, 1, ScriptFunction.class);
            // A missing function schedules nothing and returns null.
            if (function == null) {
                return null;
            }
        } else {
            function = getArgument(list, 0, ScriptFunction.class);
            if (function == null) {
                return null;
            }
        }
        // The task bundles the function, the listener and the context. This call returns null
        // without waiting for the task.
        executionContext.schedule(new ScheduledTask(function, listener, executionContext));
        flowState = (flowSeed + 41) % 128;
        return null;
    }
}
