/*
 * Base class for the COPPA HTML pages. getContent loads a page from the app's assets, falling back
 * to a bundled default, then replaces placeholder tokens with texts from a Localization.
 * Subclasses choose which tokens apply, may post-process the result, name a previous page class,
 * and route clicked URLs through process to a UrlProcessor.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.utils.MRGSStreamUtils;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public abstract class WebPage {
    /**
     * Each constant carries the literal token that appears in the HTML, for example
     * $COPPA_CHECK_TITLE$ for CHECK_TITLE.
     */
    protected enum PlaceHolder {
        BIRTHDAY_TITLE("$COPPA_BIRTHDAY_TITLE$"),
        BIRTHDAY_BODY("$COPPA_BIRTHDAY_BODY$"),
        BIRTHDAY_BTN_POSITIVE("$COPPA_BIRTHDAY_BTN_POSITIVE$"),
        BIRTHDAY_BTN_NEGATIVE("$COPPA_BIRTHDAY_BTN_NEGATIVE$"),

        CHECK_TITLE("$COPPA_CHECK_TITLE$"),
        CHECK_BODY("$COPPA_CHECK_BODY$"),
        CHECK_CHANGE_EMAIL("$COPPA_CHECK_CHANGE_EMAIL$"),
        CHECK_SEND_EMAIL_AGAIN("$COPPA_CHECK_SEND_EMAIL_AGAIN$"),
        CHECK_BTN("$COPPA_CHECK_BTN$"),

        EMAIL_TITLE("$COPPA_EMAIL_TITLE$"),
        EMAIL_BODY("$COPPA_EMAIL_BODY$"),
        EMAIL_INPUT_HINT("$COPPA_EMAIL_INPUT_HINT$"),
        EMAIL_BTN_SUBMIT("$COPPA_EMAIL_BTN_SUBMIT$"),
        EMAIL_BTN_BACK("$COPPA_EMAIL_BTN_BACK$"),

        RESTRICT_TITLE("$COPPA_RESTRICT_TITLE$"),
        RESTRICT_BODY("$COPPA_RESTRICT_BODY$"),
        RESTRICT_BTN_BACK("$COPPA_RESTRICT_BTN_BACK$");

        final String placeholder;

        PlaceHolder(String ph) {
            placeholder = ph;
        }
    }

    private final String pageFile;
    private final String defaultPageFile;
    private final Localization localization;


    public WebPage(@NonNull String pageFile,
                   @NonNull String defaultPageFile,
                   @NonNull Localization localization) {
        this.pageFile = pageFile;
        this.defaultPageFile = defaultPageFile;
        this.localization = localization;
    }

    public boolean hasPreviousPage() {
        // The base getPreviousPage returns null, so only subclasses that override it, EmailPage
        // and CheckResultPage, report true.
        return getPreviousPage() != null;
    }

    @NonNull
    public final String getContent(@NonNull Context context) throws AssertionError {

        // Content is re-read from assets on every call; nothing is cached between calls.
        String content = readContent(context, pageFile);

        if (MRGSStringUtils.isEmpty(content)) {
            // The default path is tried when the configured asset could not be opened or holds no
            // text.
            content = readContent(context, defaultPageFile);
        }

        return onLocalizeContent(context, content);
    }

    @Nullable
    private String readContent(@NonNull Context context, @NonNull String pageName) {
        try {
            // Any failure to open or read the asset is logged and turned into a null result, which
            // triggers getContent's fallback.
            return MRGSStreamUtils.streamToString(context.getAssets().open(pageName));
        } catch (Exception ex) {
            Log.e("MRGSCoppaDialog", "Could not open COPPA file: " + pageFile, ex);
        }
        return null;
    }

    @NonNull
    protected String onLocalizeContent(@NonNull Context context, @NonNull String content) {
        // Only this page's own tokens are replaced; a token belonging to another page stays in the
        // HTML as written.
        for (PlaceHolder placeHolder: getSupportedHolders()) {
            if (content.contains(placeHolder.placeholder)) {
                String text = findTranslation(placeHolder);
                // Line breaks in a translation become <br>, so multi-line texts keep their breaks
                // when rendered as HTML. The separator is used as a regex pattern.
                text = text.replaceAll(System.lineSeparator(), "<br>");
                // String.replace swaps every occurrence, so a token used twice gets the text in
                // both places.
                content = content.replace(placeHolder.placeholder, text);
            }
        }

        return content;
    }

    @NonNull
    private String findTranslation(@NonNull PlaceHolder placeHolder) {
        // Each of the seventeen constants has a case, so the exception below is reached only if a
        // constant is added without one.
        switch (placeHolder) {
            // ---- Birthday keys -----
            case BIRTHDAY_TITLE: return localization.getBirthdayTitle();
            case BIRTHDAY_BODY: return localization.getBirthdayBody();
            case BIRTHDAY_BTN_POSITIVE: return localization.getBirthdayBtnPositive();
            case BIRTHDAY_BTN_NEGATIVE: return localization.getBirthdayBtnNegative();

            // ---- Check keys -----
            case CHECK_TITLE: return localization.getCheckTitle();
            case CHECK_BODY: return localization.getCheckBody();
            case CHECK_CHANGE_EMAIL: return localization.getCheckChangeEmail();
            case CHECK_SEND_EMAIL_AGAIN: return localization.getCheckSendEmailAgain();
            case CHECK_BTN: return localization.getCheckBtn();

            // ---- Email keys -----
            case EMAIL_TITLE: return localization.getEmailTitle();
            case EMAIL_BODY: return localization.getEmailBody();
            case EMAIL_INPUT_HINT: return localization.getEmailInputHint();
            case EMAIL_BTN_SUBMIT: return localization.getEmailBtnSubmit();
            case EMAIL_BTN_BACK: return localization.getEmailBtnBack();

            // ---- Restrict keys -----
            case RESTRICT_TITLE: return localization.getRestrictTitle();
            case RESTRICT_BODY: return localization.getRestrictBody();
            case RESTRICT_BTN_BACK: return localization.getRestrictBtnBack();
        }

        throw new IllegalStateException("Unknown placeholder: " + placeHolder.placeholder);
    }

    @Nullable
    public Class<?> getPreviousPage() {
        return null;
    }

    @NonNull
    protected abstract List<PlaceHolder> getSupportedHolders();

    /**
     * Each subclass must call processor.onProcess(this, url) itself, so that the overload for its
     * concrete type is chosen.
     */
    public abstract void process(@NonNull UrlProcessor processor, @NonNull String url);
}
