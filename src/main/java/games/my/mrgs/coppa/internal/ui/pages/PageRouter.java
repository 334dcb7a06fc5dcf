/*
 * Keeps one instance of each COPPA page, tracks which one is shown, and turns URLs from the shown
 * page into navigation or listener calls. processUrl hands a URL to the current page's process
 * method, which calls back the onProcess overload for that page type. Each overload then either
 * switches page through changePage, which reports the new page with onPageChanged, or raises a
 * listener event.
 */
package games.my.mrgs.coppa.internal.ui.pages;

import android.net.UrlQuerySanitizer;
import android.util.Log;
import android.util.Patterns;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import games.my.mrgs.coppa.internal.data.Localization;
import games.my.mrgs.coppa.internal.ui.CoppaOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class PageRouter implements UrlProcessor {

    /**
     * Keyed by page class, which is the same kind of value getPreviousPage returns, so a back step
     * is a single lookup.
     */
    private final Map<Class<?>, WebPage> pages = new HashMap<>();

    private final CoppaOptions coppaOptions;
    private final OnRoteListener listener;

    /**
     * Null until a show method runs; while it is null, goBack and processUrl return without doing
     * anything.
     */
    private WebPage currentPage;

    public PageRouter(@NonNull CoppaOptions options, @NonNull OnRoteListener listener) {
        this.coppaOptions = options;
        this.listener = listener;

        prepareRoutes();
    }

    private void prepareRoutes() {
        // All pages share one Localization. Each page gets a configured asset path plus a bundled
        // default path, which is read when the configured asset yields no content.
        Localization localization = coppaOptions.getHtmlLocalization();
        pages.put(BirthdayPage.class, new BirthdayPage(
                coppaOptions.getBirthdayFile(), "coppa/mrgscoppa_birthday.html", localization
        ));
        pages.put(EmailPage.class, new EmailPage(
                coppaOptions.getEmailFile(), "coppa/mrgscoppa_email.html", localization
        ));
        pages.put(CheckResultPage.class, new CheckResultPage(
                coppaOptions.getCheckFile(), "coppa/mrgscoppa_check.html", localization
        ));
        pages.put(RestrictPage.class, new RestrictPage(
                coppaOptions.getRestrictFile(), "coppa/mrgscoppa_restrict.html", localization
        ));
    }

    public void showBirthday() {
        WebPage page = pages.get(BirthdayPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: birthday");
        changePage(page);
    }

    public void showEmail() {
        WebPage page = pages.get(EmailPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: email");
        changePage(page);
    }

    public void showCheckResult(@NonNull String email) {
        // The cast holds because prepareRoutes stores a CheckResultPage under this key. The email
        // must be set before the page is shown, because the page content embeds it.
        CheckResultPage page = (CheckResultPage) pages.get(CheckResultPage.class);
        page.setEmail(email);
        Log.d("MRGSCOPPA.Navigation", "show page: check result");
        changePage(page);
    }

    public void showRestrict() {
        WebPage page = pages.get(RestrictPage.class);
        Log.d("MRGSCOPPA.Navigation", "show page: restrict result");
        changePage(page);
    }

    public boolean canGoBack() {
        return currentPage != null && currentPage.hasPreviousPage();
    }

    public void goBack() {
        if (currentPage == null) {
            return;
        }

        // On BirthdayPage or RestrictPage, getPreviousPage returns null, the map returns null, and
        // changePage leaves the page unchanged.
        changePage(pages.get(currentPage.getPreviousPage()));
    }

    public void processUrl(@Nullable String url) {
        if (currentPage == null) {
            return;
        }

        currentPage.process(this, url);
    }

    private void changePage(@Nullable WebPage page) {
        // A null page from a missing key is ignored, so once currentPage is set it never becomes
        // null again.
        if (page != null) {
            currentPage = page;
            listener.onPageChanged(currentPage);
        }
    }

    @Override
    public void onProcess(@NonNull BirthdayPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // Any non-empty action URL counts as an answer: true only if it contains overAged,
            // otherwise false.
            listener.onBirthdayChanged(url.contains("overAged"));
        }
    }

    @Override
    public void onProcess(@NonNull EmailPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // Unregistered parameters must be allowed, or the sanitizer would drop parentEmail
            // from the parsed query.
            UrlQuerySanitizer sanitizer = new UrlQuerySanitizer();
            sanitizer.setAllowUnregisteredParamaters(true);
            sanitizer.parseUrl(url);

            if (sanitizer.hasParameter("parentEmail")) {
                String email = sanitizer.getValue("parentEmail");
                listener.onHandleEmail(email);
            } else {
                // Any other action, such as the rewritten back link, returns to BirthdayPage.
                WebPage backPage = pages.get(page.getPreviousPage());
                Log.d("MRGSCOPPA.Navigation", "show page: birthday");
                changePage(backPage);
            }
        }
    }

    @Override
    public void onProcess(@NonNull CheckResultPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }

        if (MRGSStringUtils.isNotEmpty(url)) {
            // The checks run in this order and match substrings, so a URL containing none of the
            // three words is ignored.
            if (url.contains("changeEmail")) {
                changePage(pages.get(EmailPage.class));
            } else if (url.contains("sendEmailAgain")) {
                listener.sendEmailAgain();
            } else if (url.contains("checkConfirm")) {
                listener.onCheckResult();
            }
        }
    }

    @Override
    public void onProcess(@NonNull RestrictPage page, @Nullable String url) {
        if (handleRealUrl(url)) {
            return;
        }
        // Any URL that is not a web address returns to the birthday page, including null and empty
        // URLs.
        changePage(pages.get(BirthdayPage.class));
    }

    // Genuine web URLs are not treated as page actions.
    private boolean handleRealUrl(String url) {
        // For example, a null URL gives false and falls through to the page handlers.
        return url != null && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * Implemented by the router's owner to receive page changes and the user's answers from each
     * page.
     */
    public interface OnRoteListener {
        void onPageChanged(@NonNull WebPage page);

        void onBirthdayChanged(boolean overAged);

        void sendEmailAgain();

        void onCheckResult();

        void onHandleEmail(@Nullable String email);
    }
}
