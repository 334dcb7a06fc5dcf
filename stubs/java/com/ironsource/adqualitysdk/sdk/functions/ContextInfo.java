// Stand-in for the ironSource Ad Quality SDK's context info: the values a script call was made with.
package com.ironsource.adqualitysdk.sdk.functions;

public class ContextInfo {
    private final String stringValue;
    private final String text;
    private final String stringArg;
    private final String rawValue;

    public ContextInfo(String stringValue, String text, String stringArg, String rawValue) {
        this.stringValue = stringValue;
        this.text = text;
        this.stringArg = stringArg;
        this.rawValue = rawValue;
    }

    public String getStringValue() {
        return stringValue;
    }

    public String getText() {
        return text;
    }

    public String getStringArg() {
        return stringArg;
    }

    public String getRawValue() {
        return rawValue;
    }
}
