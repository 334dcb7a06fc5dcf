/*
 * Describes the birthday web page. It fills the four birthday texts into its HTML and passes
 * clicked URLs to the BirthdayPage overload of UrlProcessor. It keeps the inherited null previous
 * page, so it offers no back step.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class BirthdayPage extends WebPage {
    public BirthdayPage(@NonNull String pageFile,
                        @NonNull String defaultPageFile,
                        @NonNull Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    @NonNull
    @Override
    protected List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.BIRTHDAY_TITLE,
                PlaceHolder.BIRTHDAY_BODY,
                PlaceHolder.BIRTHDAY_BTN_POSITIVE,
                PlaceHolder.BIRTHDAY_BTN_NEGATIVE
        );
    }

    @Override
    public void process(@NonNull UrlProcessor processor,
                        @NonNull String url) {
        // Passing this, typed as BirthdayPage, picks the matching overload at compile time.
        processor.onProcess(this, url);
    }
}
