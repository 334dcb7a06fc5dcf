// Stand-in for the Bigo Ads SDK's ConsentOptions: the regulations a consent is given for.
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR,
    CCPA,
}
