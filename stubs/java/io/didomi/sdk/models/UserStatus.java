// Stand-in for the Didomi consent SDK's UserStatus: the purposes and vendors the user enabled or disabled.
package io.didomi.sdk.models;

import java.util.Collections;
import java.util.Set;

public class UserStatus {
    public static class Ids {
        private final Set<String> enabled;
        private final Set<String> disabled;

        public Ids(Set<String> enabled, Set<String> disabled) {
            this.enabled = Collections.unmodifiableSet(enabled);
            this.disabled = Collections.unmodifiableSet(disabled);
        }

        public Set<String> getEnabled() {
            return enabled;
        }

        public Set<String> getDisabled() {
            return disabled;
        }
    }

    public static class Purposes {
        private final Ids consent;
        private final Ids legitimateInterest;

        public Purposes(Ids consent, Ids legitimateInterest) {
            this.consent = consent;
            this.legitimateInterest = legitimateInterest;
        }

        public Ids getConsent() {
            return consent;
        }

        public Ids getLegitimateInterest() {
            return legitimateInterest;
        }
    }

    public static class Vendors {
        private final Ids global;
        private final Ids consent;
        private final Ids legitimateInterest;

        public Vendors(Ids global, Ids consent, Ids legitimateInterest) {
            this.global = global;
            this.consent = consent;
            this.legitimateInterest = legitimateInterest;
        }

        public Ids getGlobal() {
            return global;
        }

        public Ids getConsent() {
            return consent;
        }

        public Ids getLegitimateInterest() {
            return legitimateInterest;
        }
    }

    private final Purposes purposes;
    private final Vendors vendors;

    public UserStatus(Purposes purposes, Vendors vendors) {
        this.purposes = purposes;
        this.vendors = vendors;
    }

    public Purposes getPurposes() {
        return purposes;
    }

    public Vendors getVendors() {
        return vendors;
    }
}
