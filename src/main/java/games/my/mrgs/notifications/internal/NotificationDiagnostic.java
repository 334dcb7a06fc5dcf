/*
 * Collects the integration status of the notifications module and renders it as a report string
 * and as advice text. initialized and sendPushTokenToServer only ever set their flags to true.
 * onIntegrationResult fills in the certificate state from a server dictionary. That state has
 * three values: null means no result yet, and both outputs show it as unknown or as a retry hint.
 */
package games.my.mrgs.notifications.internal;

import static androidx.annotation.RestrictTo.Scope.GROUP_ID;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.MRGSMap;

@RestrictTo({GROUP_ID})
public final class NotificationDiagnostic extends NotificationDiagnosticInfo {

    private boolean isInitialized;
    private boolean isPushTokenSentToServer;
    // Boxed so that null can mean not checked yet, apart from true and false.
    private Boolean hasNotificationCertificate;

    private NotificationDiagnostic() {}

    @Override
    public void initialized() {
        isInitialized = true;
    }

    @Override
    public void sendPushTokenToServer() {
        isPushTokenSentToServer =true;
    }

    @Override
    public @NonNull String getIntegrationResult() {
        // Turns the three states into text: null becomes "unknown", otherwise "true" or "false".
        String isCertificateUpToDate = hasNotificationCertificate != null ?
                Boolean.toString(hasNotificationCertificate) : "unknown";

        return new StringBuilder("MRGSNotifications{")
                .append("\n\tisEnabled: true")
                .append("\n\tisInitialized: ").append(isInitialized)
                .append("\n\tisPushTokenSentToServer: ").append(isPushTokenSentToServer)
                .append("\n\tisCertificateUpToDate: ").append(isCertificateUpToDate)
                .append("\n}")
                .toString();
    }

    @Override
    public @NonNull String getRecommendations() {
        StringBuilder recommendations = new StringBuilder();
        // Left empty when the certificate was confirmed present; otherwise it holds one line for
        // the single problem found.
        if (hasNotificationCertificate == null) {
            recommendations.append("MRGSNotifications: Couldn't validate certificate. ")
                    .append("Make sure you have a stable internet connection and try aging.")
                    .append("\n");
        } else if (!hasNotificationCertificate) {
            recommendations.append("MRGSNotifications: ")
                    .append("Push notification server key was not added to https://console.example. ")
                    .append("We can't send push notifications without it. ")
                    .append("Please add a valid push notification server key in app settings ")
                    .append("at https://console.example. ")
                    .append("Learn more: https://console.example/Doc/ru/notification/add-keys/#android")
                    .append("\n");
        }

        return recommendations.toString();
    }

    void onIntegrationResult(@NonNull MRGSMap dictionary) {
        // A missing key defaults to 0, which counts as having a certificate; any nonzero value,
        // such as 1, sets the state to false. The cast expects an Integer under that key.
        int hasErrors = (Integer) dictionary.get("empty_notifications_certificate", 0);
        hasNotificationCertificate = hasErrors == 0;
    }
}
