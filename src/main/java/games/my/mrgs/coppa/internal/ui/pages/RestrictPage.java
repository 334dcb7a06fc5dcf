/*
 * Describes the restrict page. It fills the restrict texts into its HTML and passes clicked URLs
 * to the RestrictPage overload, where any URL that is not a web address sends the user back to the
 * birthday page.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class RestrictPage extends WebPage {
    public RestrictPage(@NonNull String pageFile,
                        @NonNull String defaultPageFile,
                        @NonNull Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    @NonNull
    @Override
    protected List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.RESTRICT_TITLE,
                PlaceHolder.RESTRICT_BODY,
                PlaceHolder.RESTRICT_BTN_BACK
        );
    }

    @Override
    public void process(@NonNull UrlProcessor processor,
                        @NonNull String url) {
        // Each subclass repeats this call so that the overload matches its own type.
        processor.onProcess(this, url);
    }
}
