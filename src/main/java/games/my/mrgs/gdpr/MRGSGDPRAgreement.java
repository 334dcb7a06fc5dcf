/*
 * Read-only view of the current agreement's version, date, publisher and regulation, the last two
 * declared non-null.
 */
package games.my.mrgs.gdpr;

import androidx.annotation.NonNull;

/**
 * The current agreement as the compliance info describes it.
 */
public interface MRGSGDPRAgreement {
    int getVersion();

    long getDate();

    @NonNull
    String getPublisher();

    @NonNull
    MRGSGDPRRegulation getRegulation();
}
