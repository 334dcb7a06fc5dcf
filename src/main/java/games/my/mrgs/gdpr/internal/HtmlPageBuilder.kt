/*
 * Fills an HTML consent-page template with localized strings, then rewrites its terms and privacy
 * links. buildHtml checks the template for each PlaceHolder token in enum order and replaces every
 * token it finds with the matching Localization string from findTextByPlaceholder. Its result
 * always goes through modifyTermsLinks, which adds an appId query parameter to the two known links
 * and can point default URLs at the configured host. A null localization skips token replacement,
 * but link rewriting still runs.
 */
package games.my.mrgs.gdpr.internal

import androidx.annotation.RestrictTo
import games.my.mrgs.utils.MRGSStringUtils

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class HtmlPageBuilder(
    private val projectId: String,
    private val publisher: String,
    private val html: String,
    private val host: String?,
    private val localization: Localization?
) {

    /**
     * The two links that get the appId parameter. They are matched as exact text, so a template
     * that spells them differently is left alone.
     */
    private val privacyLinks = listOf(
        "https://portal.example/pub/terms.php",
        "https://portal.example/pub/privacy.php"
    )

    fun buildHtml(): String {
        // Works on a local copy, so the constructor template is never changed and repeated calls
        // give the same output.
        var html = html
        if (localization != null) {
            // Each token starts with the same dollar-prefixed stem, so none is a substring of
            // another. Text inserted earlier is still searched for tokens that come later in enum
            // order.
            PlaceHolder.values().forEach { placeHolder ->
                if (html.contains(placeHolder.placeholder)) {
                    // replace swaps every occurrence of the token, not just the first.
                    var text = findTextByPlaceholder(placeHolder, localization)
                    // Для корейского необходимо добавить абзац
                    if (localization.language == "ko") {
                        // keep-all stops lines from breaking inside Korean words, and the zero
                        // margin and padding keep the wrapper from adding spacing. The language
                        // was lowercased in Localization, so "KO" also matches.
                        text = "<p style=\"word-break: keep-all; margin: 0; padding: 0;\">$text</p>"
                    }
                    html = html.replace(placeHolder.placeholder, text)
                }
            }
        }
        return modifyTermsLinks(html)
    }

    /**
     * The when covers every enum constant, so a new PlaceHolder will not compile until it gets a
     * branch here.
     */
    private fun findTextByPlaceholder(placeHolder: PlaceHolder, localization: Localization) = when (placeHolder) {
        PlaceHolder.HEADER -> localization.header
        PlaceHolder.UPDATE_HEADER -> localization.updatedHeader
        PlaceHolder.TEXT -> localization.text
        PlaceHolder.UPDATE_TEXT -> localization.updateText
        PlaceHolder.UPDATE_CHECKBOX -> localization.updateCheckBox
        PlaceHolder.ADVERTISING_TEXT -> localization.advertisingText
        PlaceHolder.ADVERTISING_CHECK_BOX -> localization.advertisingCheckBox
        PlaceHolder.SUBMIT_BUTTON -> localization.submitButton
        PlaceHolder.CONTINUE_BUTTON -> localization.continueButton
        // The publisher is trimmed before it goes into the text, so "  Studio " becomes "Studio".
        PlaceHolder.PUBLISHER_UPDATE_TEXT -> localization.publisherUpdateText.replace("\$GDPR_PUBLISHER\$", publisher.trim())
    }

    /**
     * Nothing changes, including the host rewrite, if projectId or html is empty. With projectId
     * 42, "link?lang=en" becomes "link?appId=42&lang=en", and a quoted bare "\"link\"" becomes
     * "\"link?appId=42\"". If the query form is present, bare quoted copies of that link are not
     * touched.
     */
    private fun modifyTermsLinks(html: String): String {
        var html = html
        if (projectId.isNotEmpty() && html.isNotEmpty()) {
            privacyLinks.forEach { link ->
                val params = "appId=$projectId"
                if (html.contains("$link?")) {
                    html = html.replace("$link?", "$link?$params&")
                } else if (html.contains("\"$link\"")) {
                    html = html.replace("\"$link\"", "\"" + link + "?" + params + "\"")
                }
            }
            // replace default URLs with the configured host
            val realm = host
            // A null or empty host leaves the default URLs unchanged.
            if (!realm.isNullOrEmpty()) {
                html = MRGSStringUtils.replaceDefaultUrls(html, realm)
            }
        }
        return html
    }

    /**
     * Each token is wrapped in dollar signs.
     */
    private enum class PlaceHolder(val placeholder: String) {
        HEADER("\$GDPR_HEADER\$"),
        UPDATE_HEADER("\$GDPR_UPDATE_HEADER\$"),
        TEXT("\$GDPR_TEXT\$"),
        UPDATE_TEXT("\$GDPR_UPDATE_TEXT\$"),
        UPDATE_CHECKBOX("\$GDPR_UPDATE_CHECK_BOX\$"),
        ADVERTISING_TEXT("\$GDPR_ADVERTISING_TEXT\$"),
        ADVERTISING_CHECK_BOX("\$GDPR_ADVERTISING_CHECK_BOX\$"),
        SUBMIT_BUTTON("\$GDPR_SUBMIT_BUTTON\$"),
        CONTINUE_BUTTON("\$GDPR_CONTINUE_BUTTON\$"),
        PUBLISHER_UPDATE_TEXT("\$GDPR_PUBLISHER_UPDATE_TEXT\$")
    }

}
