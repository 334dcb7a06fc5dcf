/*
 * Holds the privacy values and device ids that the game passes to initialize, with plain getters
 * and setters that make no checks. Every field starts unset: the Strings and tcfGdprApplies are
 * null, while ageRestrictedUser is a primitive and starts false. MaxExample passes a fresh
 * instance, so all of these stay unset there.
 */
package com.braviria;

/**
 * Privacy strings and device ids that the game hands to the SDK; they are sent with every request
 * and shown to the ad template.
 */
public class BraviriaParams {
    /**
     * consentString and tcfConsentString are separate fields, and setting one doesn't fill the
     * other.
     */
    private String consentString;
    private String deviceAndroidId;
    private String deviceImei;
    private String deviceMac;
    private String gppConsentString;
    /**
     * Kept as given, as a String, and never parsed here.
     */
    private String gppSectionsApplies;
    private String mrgsDeviceId;
    private String tcfConsentString;
    /**
     * A Boolean, so null can mean the game never said whether GDPR applies, apart from true and
     * false.
     */
    private Boolean tcfGdprApplies;
    private String usPrivacyConsentString;
    /**
     * A primitive, so it has no unset state. Never calling setAgeRestrictedUser means false.
     */
    private boolean ageRestrictedUser;

    public String getConsentString() { return consentString; }
    public void setConsentString(String value) { consentString = value; }
    public String getDeviceAndroidId() { return deviceAndroidId; }
    public void setDeviceAndroidId(String value) { deviceAndroidId = value; }
    public String getDeviceImei() { return deviceImei; }
    public void setDeviceImei(String value) { deviceImei = value; }
    public String getDeviceMac() { return deviceMac; }
    public void setDeviceMac(String value) { deviceMac = value; }
    public String getGppConsentString() { return gppConsentString; }
    public void setGppConsentString(String value) { gppConsentString = value; }
    public String getGppSectionsApplies() { return gppSectionsApplies; }
    public void setGppSectionsApplies(String value) { gppSectionsApplies = value; }
    public String getMrgsDeviceId() { return mrgsDeviceId; }
    public void setMrgsDeviceId(String value) { mrgsDeviceId = value; }
    public String getTcfConsentString() { return tcfConsentString; }
    public void setTcfConsentString(String value) { tcfConsentString = value; }
    public Boolean getTcfGdprApplies() { return tcfGdprApplies; }
    public void setTcfGdprApplies(Boolean value) { tcfGdprApplies = value; }
    public String getUsPrivacyConsentString() { return usPrivacyConsentString; }
    public void setUsPrivacyConsentString(String value) { usPrivacyConsentString = value; }
    public boolean isAgeRestrictedUser() { return ageRestrictedUser; }
    public void setAgeRestrictedUser(boolean value) { ageRestrictedUser = value; }
}
