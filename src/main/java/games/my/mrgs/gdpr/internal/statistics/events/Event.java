/*
 * Holds an outgoing request as three maps: query params, body params and headers, with the action
 * stored among the query params. A Builder fills the maps and returns the same instance it was
 * given. toJson and fromJson round-trip the three maps so that events survive in storage. Restored
 * events are plain Event instances, so callers tell event kinds apart by getAction, not by class.
 */
package games.my.mrgs.gdpr.internal.statistics.events;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class Event {

    private final MRGSMap getParams;
    private final MRGSMap postParams;
    private final MRGSMap headerParams;

    /**
     * This constructor is private, so only fromJson can create an event without an action; the
     * action then comes from the stored get params.
     */
    private Event() {
        getParams = new MRGSMap();
        postParams = new MRGSMap();
        headerParams = new MRGSMap();
    }

    protected Event(@NonNull String action) {
        this();
        // Keeping the action in the get params means it travels in the query string and survives
        // the JSON round trip.
        getParams.addObject("action", action);
    }

    @NonNull
    public static Event fromJson(@NonNull String json) {
        Event event = new Event();

        MRGSMap map = MRGSJson.mapWithString(json);

        // Unparseable JSON yields an event with empty maps, whose getAction returns the empty
        // string.
        if (map == null) {
            return event;
        }

        if (map.containsKey("get_params")) {
            event.getParams.putAll((Map) map.get("get_params", new MRGSMap()));
        }

        if (map.containsKey("post_params")) {
            event.postParams.putAll((Map) map.get("post_params", new MRGSMap()));
        }

        if (map.containsKey("header_params")) {
            event.headerParams.putAll((Map) map.get("header_params", new MRGSMap()));
        }

        return event;
    }

    @NonNull
    public String getAction() {
        // Falls back to "" when no action is stored.
        return (String) getParams.get("action", "");
    }

    @NonNull
    public MRGSMap getGetParams() {
        return getParams;
    }

    @NonNull
    public MRGSMap getPostParams() {
        return postParams;
    }

    @NonNull
    public MRGSMap getHeaderParams() {
        return headerParams;
    }

    @NonNull
    public String toJson() {
        MRGSMap map = new MRGSMap();

        // These keys must match the ones fromJson reads back.
        map.addObject("get_params", getParams);
        map.addObject("post_params", postParams);
        map.addObject("header_params", headerParams);

        return map.asJsonString();
    }

    @NonNull
    @Override
    public String toString() {
        return "Event{" +
                "getParams=" + getParams +
                ", postParams=" + postParams +
                ", headerParams=" + headerParams +
                '}';
    }

    /**
     * Setters write straight into the wrapped event: get params for most fields, post params for
     * idfa and openUDID, and a header for User-Agent. build hands back that same object without
     * copying it.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public final static class Builder {

        @NonNull
        private final Event event;

        Builder(@NonNull Event event) {
            this.event = event;
        }

        @NonNull
        public Builder withAppId(@NonNull String appId) {
            this.event.getParams.addObject("appId", appId);
            return this;
        }

        @NonNull
        public Builder withAppName(@NonNull String appName) {
            this.event.getParams.addObject("appName", appName);
            return this;
        }

        @NonNull
        public Builder withAppVersion(@NonNull String appVersion) {
            this.event.getParams.addObject("appVersion", appVersion);
            return this;
        }

        @NonNull
        public Builder withAgreementVersion(int agreementVersion) {
            this.event.getParams.addObject("agreementVersion", agreementVersion);
            return this;
        }

        @NonNull
        public Builder withCounty(@NonNull String country) {
            this.event.getParams.addObject("country", country);
            return this;
        }

        @NonNull
        public Builder withDialog(int dialog) {
            this.event.getParams.addObject("dialog", dialog);
            return this;
        }

        @NonNull
        public Builder withHash(@NonNull String hash) {
            this.event.getParams.addObject("hash", hash);
            return this;
        }

        @NonNull
        public Builder withLanguage(@NonNull String language) {
            this.event.getParams.addObject("language", language);
            return this;
        }

        @NonNull
        public Builder withSendEmail(int sendEmail) {
            this.event.getParams.addObject("sendEmail", sendEmail);
            return this;
        }

        @NonNull
        public Builder withTime(int time) {
            this.event.getParams.addObject("time", time);
            return this;
        }

        @NonNull
        public Builder withIdfa(@NonNull String idfa) {
            // Body params are cast to String by EventSender, which is why these setters take
            // strings only.
            this.event.postParams.addObject("idfa", idfa);
            return this;
        }

        @NonNull
        public Builder withOpenUdid(@NonNull String openUdid) {
            this.event.postParams.addObject("openUDID", openUdid);
            return this;
        }

        @NonNull
        public Builder withUserAgent(@NonNull String userAgent) {
            // Stored under the HTTP header name User-Agent, which EventSender passes to AddHeader.
            this.event.headerParams.addObject("User-Agent", userAgent);
            return this;
        }

        @NonNull
        public Event build() {
            return event;
        }

    }

}
