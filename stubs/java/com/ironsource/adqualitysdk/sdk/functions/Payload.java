// Stand-in for the ironSource Ad Quality SDK's Payload: an empty one that a script fills.
package com.ironsource.adqualitysdk.sdk.functions;

import org.json.JSONObject;

public class Payload extends JSONObject {
}
