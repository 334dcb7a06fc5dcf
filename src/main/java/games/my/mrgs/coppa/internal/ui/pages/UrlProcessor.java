/*
 * Declares one handler per page type. Each page's process method calls the overload for its own
 * class, so a new page type needs a new overload here.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
interface UrlProcessor {
    void onProcess(@NonNull BirthdayPage page, @Nullable String url);
    void onProcess(@NonNull EmailPage page, @Nullable String url);
    void onProcess(@NonNull CheckResultPage page, @Nullable String url);
    void onProcess(@NonNull RestrictPage page, @Nullable String url);
}
