/*
 * Picks the browser package to open custom tabs in for authentication. It returns null on devices
 * that report the checked system feature. Otherwise it prefers the Custom Tabs client's choice
 * among browsers that handle http links, then a browser from a fixed list that offers the custom
 * tabs service. If none is chosen but any browser or custom-tabs service exists, it returns the
 * ANY_BROWSER marker instead of a package name; otherwise it returns null.
 */
package games.my.mrgs.authentication.internal.utils

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.annotation.RestrictTo
import androidx.browser.customtabs.CustomTabsClient
import androidx.browser.customtabs.CustomTabsService

import games.my.mrgs.MRGSLog

@RestrictTo
internal object CustomTabsUtils {
    @JvmStatic
    fun getPackage(context: Context): String? {
        val pm = context.packageManager

        if (pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE")) {
            return null
        }

        val installedBrowsers = getDefaultBrowsers(context)
        MRGSLog.d("$TAG found installed browsers: ${installedBrowsers.size}")

        // ask android for default browser
        val packageName = CustomTabsClient.getPackageName(context, installedBrowsers)
        if (!packageName.isNullOrEmpty()) {
            MRGSLog.d("$TAG found default browser with custom tab: $packageName")
            return packageName
        }

        // ask android for browsers with support for custom tabs
        val service = Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION)
        // Collects the packages of the services that answer the custom tabs action, dropping
        // entries without service info.
        val customTabsPackages = pm.queryIntentServices(service, 0)
            .map { it?.serviceInfo?.packageName }
            .filterNotNull()

        MRGSLog.d("$TAG found browsers with custom tab: $customTabsPackages")

        if (customTabsPackages.isNotEmpty()) {
            // pick a known browser among those with custom tabs
            BROWSERS_PACKAGES.toHashSet().forEach {
                if (customTabsPackages.contains(it)) {
                    MRGSLog.d("$TAG browser(${it} will be used")
                    return it
                }
            }
        }

        // Example: a single http browser without custom tabs support and no list match still
        // yields ANY_BROWSER; null comes back only when both lists are empty.
        if (installedBrowsers.isNotEmpty() || customTabsPackages.isNotEmpty()) {
            MRGSLog.d("$TAG no browsers were chosen, allow system anything.")
            return ANY_BROWSER
        }

        MRGSLog.d("$TAG There are not browsers with custom tabs")

        return null
    }

    private fun getDefaultBrowsers(context: Context): List<String> {
        val pm = context.packageManager
        val activityIntent = Intent()
        activityIntent.action = Intent.ACTION_VIEW
        activityIntent.addCategory(Intent.CATEGORY_BROWSABLE)
        // An http URI with an empty host is enough to match activities that open http links.
        activityIntent.data = Uri.fromParts("http", "", null)
        return pm.queryIntentActivities(activityIntent, 0)
            .map { it.activityInfo?.packageName }
            .filterNotNull()
    }

    private const val TAG = "MRGSAuthentication,"

    private val BROWSERS_PACKAGES = arrayOf(
        "com.android.chrome",
        "com.chrome.beta",
        "com.chrome.dev",
        "com.sec.android.app.sbrowser",
        "com.huawei.browser",
        "org.mozilla.firefox",
        "org.mozilla.firefox_beta",
        "org.mozilla.focus",
        "org.mozilla.fenix",
        "com.opera.gx",
        "com.opera.browser",
        "com.opera.browser.beta",
        "com.opera.mini.native",
        "com.opera.mini.native.beta",
        "com.brave.browser",
        "com.brave.browser_beta",
        "com.brave.browser_nightly",
        "com.vivaldi.browser",
        "com.vivaldi.browser.snapshot",
        "com.vivaldi.browser.automotive",
        "org.torproject.torbrowser",
        "org.torproject.torbrowser_alpha",
        "com.ecosia.android",
        "com.mi.globalbrowser.mini",
        "com.duckduckgo.mobile.android",
    )

    /**
     * This is not a package name; it is returned as a marker when no specific browser is chosen.
     */
    private const val ANY_BROWSER = "games.my.mrgs.BROWSER_SYSTEM_CHOICE"
}
