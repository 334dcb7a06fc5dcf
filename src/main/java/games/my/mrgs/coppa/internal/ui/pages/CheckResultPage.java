/*
 * Describes the page shown after a parent email is handled. It fills the check texts and the
 * entered address into its HTML and passes clicked URLs to the CheckResultPage overload of
 * UrlProcessor. PageRouter calls setEmail before showing it, because localizing the content reads
 * that field.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;

import java.util.Arrays;
import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public class CheckResultPage extends WebPage {

    private String email = null;

    public CheckResultPage(@NonNull String pageFile,
                           @NonNull String defaultPageFile,
                           @NonNull Localization localization) {
        super(pageFile, defaultPageFile, localization);
    }

    public void setEmail(@NonNull String email) {
        this.email = email;
    }

    @Nullable
    @Override
    public Class<?> getPreviousPage() {
        return EmailPage.class;
    }

    @NonNull
    @Override
    protected List<PlaceHolder> getSupportedHolders() {
        return Arrays.asList(
                PlaceHolder.CHECK_TITLE,
                PlaceHolder.CHECK_BODY,
                PlaceHolder.CHECK_CHANGE_EMAIL,
                PlaceHolder.CHECK_SEND_EMAIL_AGAIN,
                PlaceHolder.CHECK_BTN
        );
    }

    @NonNull
    @Override
    protected final String onLocalizeContent(@NonNull Context context, @NonNull String content) {
        // The address is HTML-encoded before insertion, so characters such as < or & in it show as
        // text rather than markup. The relative action links are made absolute with about:blank,
        // so a clicked URL still carries changeEmail or sendEmailAgain, which PageRouter looks for
        // with contains.
        return super.onLocalizeContent(context, content)
                .replace("$COPPA_EMAIL_PLACEHOLDER$", TextUtils.htmlEncode(this.email))
                .replace("?action=changeEmail", "about:blank?action=changeEmail")
                .replace("?action=sendEmailAgain", "about:blank?action=sendEmailAgain");
    }

    @Override
    public void process(@NonNull UrlProcessor processor,
                        @NonNull String url) {
        processor.onProcess(this, url);
    }
}
