/*
 * Describes the parent-email entry page. It fills the email texts into its HTML, rewrites its back
 * link, and passes clicked URLs to the EmailPage overload of UrlProcessor. Its previous page is
 * BirthdayPage, which is where both the router's goBack and the back link lead.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class EmailPage extends WebPage {
    public EmailPage(@NonNull String pageFile,
                     @NonNull String defaultPageFile,
                     @NonNull Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    @Nullable
    @Override
    public Class<?> getPreviousPage() {
        return BirthdayPage.class;
    }

    @NonNull
    @Override
    protected List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.EMAIL_TITLE,
                PlaceHolder.EMAIL_BODY,
                PlaceHolder.EMAIL_INPUT_HINT,
                PlaceHolder.EMAIL_BTN_SUBMIT,
                PlaceHolder.EMAIL_BTN_BACK
        );
    }

    @NonNull
    @Override
    protected String onLocalizeContent(@NonNull Context context, @NonNull String content) {
        // The relative back link becomes about:blank?action=back, so a click yields a URL without
        // a parentEmail parameter, which PageRouter treats as a request to go back.
        return super.onLocalizeContent(context, content).replace("?action=back", "about:blank?action=back");
    }

    @Override
    public void process(@NonNull UrlProcessor processor,
                        @NonNull String url) {
        processor.onProcess(this, url);
    }
}
