// Stand-in for the Facebook SDK's GameRequestContent: what a game request dialog shows.
package com.facebook.share.model;

import java.util.List;

/**
 * The SDK's content also carries data, an object id and suggestions; only these fields exist here.
 */
public final class GameRequestContent {
    public enum ActionType { SEND, ASKFOR, TURN, INVITE }

    public enum Filters { APP_USERS, APP_NON_USERS, EVERYBODY }

    private final String title;
    private final String message;
    private final ActionType actionType;
    private final List<String> recipients;
    private final Filters filters;

    private GameRequestContent(Builder builder) {
        this.title = builder.title;
        this.message = builder.message;
        this.actionType = builder.actionType;
        this.recipients = builder.recipients;
        this.filters = builder.filters;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public ActionType getActionType() {
        return actionType;
    }

    public List<String> getRecipients() {
        return recipients;
    }

    public Filters getFilters() {
        return filters;
    }

    public static class Builder {
        private String title;
        private String message;
        private ActionType actionType;
        private List<String> recipients;
        private Filters filters;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setActionType(ActionType actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setRecipients(List<String> recipients) {
            this.recipients = recipients;
            return this;
        }

        public Builder setFilters(Filters filters) {
            this.filters = filters;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(this);
        }
    }
}
