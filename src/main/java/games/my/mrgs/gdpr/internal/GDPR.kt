/*
 * Decides whether a consent agreement must be shown and shows it, reporting the outcome to a
 * listener and an optional per-call consumer. setup stores the project id and starts a compliance
 * refresh. The show and should-show paths call checkCompliance, which tries the network and falls
 * back to cached ComplianceInfo, then shouldShowInternal picks a show reason. The
 * showAgreementInternal overloads then resolve the XML file, localization and host into
 * ShowOptions and open MRGSGDPRDialog, which on accept records the agreed version and sends
 * events. The calls share projectId, isEUOnly, defaultShowParams and onShowListener.
 * shouldShowAgreement, showAgreement and onAgreementAccepted require setup first, while the
 * appId-taking entry points set projectId themselves.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.annotation.RestrictTo

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.CCPA
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.CoppaIml
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

@RestrictTo
internal class GDPR : MRGSGDPR() {

    /**
     * When true, a user who never accepted gets INITIAL only if compliance info is missing or
     * reports GDPR or PIPA; when false, such a user always gets INITIAL.
     */
    private var isEUOnly = true
    /**
     * Written by setup, showAgreementAtActivityInternal and setUserHasAcceptedAgreement, and read
     * with !! by later calls, so a show or accept call made before any of these throws a
     * NullPointerException.
     */
    private var projectId: String? = null
    /**
     * Set to true only as the last step of setup, so a setup that throws partway leaves
     * checkInitialization rejecting calls.
     */
    private val isInitialized: AtomicBoolean = AtomicBoolean(false)
    /**
     * Mutated by the public setters; showAgreement uses it directly when no params are passed,
     * while showAgreementAtActivityInternal works on a copy so per-call file paths never leak into
     * it.
     */
    private val defaultShowParams = MRGSGDPRShowParams()
    internal val eventManager = GDPREventManager()
    /**
     * Shares the same eventManager instance that this class uses for open and accept events.
     */
    internal val complianceCenter = ComplianceCenter(VersionHandler(), eventManager)

    private var onShowListener: OnShowListener? = null
    /**
     * Records that setPublisherUpdateFile was called, even with null, so
     * showAgreementAtActivityInternal keeps that explicit value instead of replacing it with its
     * filePath argument.
     */
    private var wasPublisherUpdateFileCalled = false
    /**
     * Read only by showAgreementAtActivityInternal to pick a localization; an unknown language
     * falls back to the "en" entry.
     */
    private var localizationLanguage = "en"

    override fun setup(context: Context, projectId: String, projectSecret: String) {
        // Both checks throw IllegalArgumentException on an empty id or secret, before any state
        // changes.
        require(projectId.isNotEmpty()) { "ProjectId cannot be null or empty" }
        require(projectSecret.isNotEmpty()) { "ProjectSecret cannot be null or empty" }
        // A repeated setup after success is ignored, even with a different projectId or secret.
        if (isInitialized.get()) {
            return
        }
        this.projectId = projectId
        MRGServiceImpl.setAppContext(context)
        MRGSCCPA.getInstance(context)
        MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
        // Starts a compliance refresh without a callback, so later calls can fall back to its
        // cached result.
        complianceCenter.update(context, projectId)
        isInitialized.set(true)
    }

    private fun checkInitialization() {
        // Throws IllegalStateException, which the public calls that read projectId with !! rely on
        // to fail with a clear message first.
        check(isInitialized.get()) { "Setup must be called before call this method" }
    }

    internal fun getLatestComplianceInfo(context: Context): ComplianceInfo? =
        complianceCenter.getLatestComplianceInfo(context)

    fun hasNewAgreementVersion(context: Context): Boolean =
        complianceCenter.hasNewAgreementVersion(context)

    fun hasNewPublisher(context: Context): Boolean =
        complianceCenter.hasNewPublisher(context)

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean =
        complianceCenter.hasAgreementAcceptedAtLeastOnce(context)

    override fun setPublisherUpdateFile(file: String?) {
        wasPublisherUpdateFileCalled = true
        defaultShowParams.setPublisherUpdateFile(file)
    }

    override fun onlyEU(enable: Boolean) {
        isEUOnly = enable
    }

    @SuppressWarnings("deprecation")
    override fun setDelegate(delegate: MRGSGDPRDelegate?) {
        // A null delegate clears the listener. Otherwise the delegate is wrapped in
        // OnShowListenerAdapter and replaces any listener set earlier.
        setOnShowListener(delegate?.let(::OnShowListenerAdapter))
    }

    override fun setOnShowListener(listener: OnShowListener?) {
        onShowListener = listener
    }

    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // Alpha is fixed at 1f, so this overload always gives an opaque background.
        defaultShowParams.setBackgroundColor(red, green, blue, 1f)
    }

    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    override fun setUseWebViewForExternalLinks(use: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(use)
    }

    override fun withAdvertising(isShowPreferences: Boolean) {
        defaultShowParams.withAdvertising(isShowPreferences)
    }

    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        // Sets the flag only on defaultShowParams, so showAgreement called with its own params
        // ignores it unless those params enable it too.
        defaultShowParams.isAutomaticCOPPAFlowEnabled = true
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    /**
     * The stored value is narrowed with toInt to fit the Int return type.
     */
    override fun getAgreementTime(context: Context): Int =
        complianceCenter.getAgreementTime(context).toInt()

    override fun getAgreedVersion(context: Context): Int =
        complianceCenter.getAgreedVersion(context)

    fun getAgreement(context: Context): MRGSGDPRAgreement =
        complianceCenter.getAgreement(context)

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? =
        complianceCenter.getAcceptedAgreement(context)

    override fun setLocalizationLanguage(language: String?) {
        // Null or empty resets the language to "en" instead of storing an empty string.
        localizationLanguage = if (language.isNullOrEmpty()) "en" else language
    }

    override fun getSupportedLocalizations(context: Context): List<String> {
        // Keeps the asset file's order and drops entries whose language is empty.
        return getLocalizations(context).mapNotNull { localization ->
            localization.language.takeIf { it.isNotEmpty() }
        }
    }

    /**
     * Re-reads and parses the asset on every call without caching. Any failure to open or parse
     * the whole file gives an empty list, and failures are only logged.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val localizations = mutableListOf<MRGSGDPRLocalization>()
        try {
            // get all localizations for our agreement
            val stream = context.assets.open("mrgsgdpr_langs.json")
            val json = MRGSStreamUtils.streamToString(stream)
            if (json.isNullOrEmpty()) {
                // error throws IllegalStateException, which the outer catch turns into an empty
                // result.
                error("Localization json is empty.")
            }
            val array = JSONArray(json)

            val count = array.length()
            for (index in 0 until count) {
                // Parsing is guarded per entry, so one bad entry is skipped: with three entries
                // and the second malformed, two localizations are returned.
                try {
                    val localization = MRGSGDPRLocalization(array.getJSONObject(index))
                    localizations.add(localization)
                } catch (e: Exception) {
                    Log.e(TAG, "Couldn't parse localization, cause: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Couldn't open localizations: $LOCALIZATIONS_FILE", e)
        }
        return localizations
    }

    override fun openLinkInWebView(context: Context, lang: String?, url: String) {
        MRGSWebViewActivity.start(context, lang, url)
    }

    override fun checkIfUserGetsUnderGDPR(
        activity: Activity?,
        projectId: String?,
        status: MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)
        // A null activity or empty projectId only logs and returns, so status is never called and
        // the caller gets no answer.
        if (activity == null || projectId.isNullOrEmpty()) {
            Log.d(TAG, "#checkIfUserGetsUnderGDPR failed, cause: activity - $activity, project - $projectId")
            return
        }
        // makes sure the CCPA module is set up with this context
        MRGSCCPA.getInstance(activity)
        // A null status still leaves CCPA set up with the activity, but skips the compliance
        // request.
        if (status == null) {
            return
        }
        checkCompliance(activity, projectId) { info ->
            Log.d(TAG, "#checkIfUserGetsUnderGDPR result: $info")
            // When neither the network nor the cache produced info, the user is treated as under
            // GDPR and status receives true.
            val isUnderGDPR =  info == null || info.isUnderGDPR

            status.onAsyncStatus(isUnderGDPR)
        }
    }

    /**
     * Uses the appId and euOnly arguments rather than the stored projectId and isEUOnly, and needs
     * no prior setup.
     */
    override fun shouldShowGDPR(
        activity: Activity,
        appId: String,
        euOnly: Boolean,
        status: MRGSGDPRAsyncStatus?
    ) {
        MRGServiceImpl.setAppContext(activity)
        // makes sure the CCPA module is set up with this context
        MRGSCCPA.getInstance(activity)
        if (status == null) {
            return
        }
        shouldShowInternal(activity, appId, euOnly) { reason, agreement ->
            Log.d(TAG, "#shouldShowGDPR: reason - $reason, agreement - $agreement")
            // Any reason other than NONE, including PUBLISHER_UPDATE and VERSION_UPDATE, reports
            // true.
            status.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
        }
    }

    /**
     * Checks if we should show agreement dialog to user
     */
    override fun shouldShowAgreement(
        activity: Activity,
        callback: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>
    ) {
        checkInitialization()
        // checkInitialization runs first, so the !! on projectId is reached only after setup has
        // stored it.
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    /**
     * Reaches its decision after fresh or cached compliance info arrives, so consumer runs
     * asynchronously and exactly once per call on the paths shown.
     */
    private fun shouldShowInternal(
        context: Context,
        projectId: String,
        euOnly: Boolean,
        consumer: BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement?>
    ) {
        checkCompliance(context, projectId) { info ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                Log.d(TAG, "#shouldShowInternal user has accepted agreement.")
                // A user who accepted before is never asked again when compliance info is missing
                // entirely.
                if (info == null) {
                    consumer.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d(TAG, "#shouldShowInternal return: NONE")
                    return@checkCompliance
                }
                val agreement = Agreement(info)
                // Publisher change is checked before version change, so when both are new the
                // reason is PUBLISHER_UPDATE.
                if (complianceCenter.hasNewPublisher(context)) {
                    Log.d(TAG, "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                    consumer.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                    return@checkCompliance
                }
                if (complianceCenter.hasNewAgreementVersion(context)) {
                    consumer.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                    Log.d(TAG, "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                } else {
                    consumer.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d(TAG, "#shouldShowInternal return: NONE")
                }
                return@checkCompliance
            }
            Log.d(TAG, "#shouldShowInternal user has never accepted agreements.")
            // The agreement comes from complianceCenter rather than from info, because info may be
            // null on this path.
            val agreement = complianceCenter.getAgreement(context)
            if (!euOnly) {
                Log.d(TAG, "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
                consumer.accept(MRGSGDPRShowReason.INITIAL, agreement)
                return@checkCompliance
            }
            // With euOnly set, missing info counts as regulated. For example, info with
            // isUnderGDPR false and isUnderPIPA false gives NONE, but the agreement is still
            // passed to consumer.
            if (info == null || info.isUnderGDPR || info.isUnderPIPA) {
                Log.d(TAG, "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
                consumer.accept(MRGSGDPRShowReason.INITIAL, agreement)
            } else {
                Log.d(TAG, "#shouldShowInternal return: NONE, agreement: $agreement")
                consumer.accept(MRGSGDPRShowReason.NONE, agreement)
            }
        }
    }

    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        if (activity == null) {
            Log.e(TAG, "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            // A null activity is reported through the listener with code -1; no exception is
            // thrown.
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }
        MRGServiceImpl.setAppContext(activity)
        // An empty filePath is passed through as the initial, update and, unless set explicitly,
        // publisher update file.
        showAgreementAtActivity(activity, appId, "")
    }

    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)
        // All work runs on the UI thread. When COPPA flow is enabled in defaultShowParams, the
        // agreement is shown only after COPPA finishes without error.
        MRGSThreadUtil.runOnUiThread {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance()
                    .showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, error: MRGSError? ->
                        if (error == null) {
                            Log.d(TAG, "Received COPPA result - $result")
                            showAgreementAtActivityInternal(activity, appId, filePath)
                        } else {
                            Log.d(TAG, "Received COPPA error - $error")
                            // A COPPA error ends the flow here, so no agreement dialog is shown.
                            onShowListener?.onAgreementError(error)
                        }
                    }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        }
    }

    private fun showAgreementAtActivityInternal(activity: Activity?, appId: String?, filePath: String?) {
        // projectId is overwritten before the null check, so it changes even when this call then
        // fails.
        projectId = appId
        if (activity == null) {
            Log.e(TAG, "showDefaultAgreementAtActivity failed, cause: Activity cannot be null")
            onShowListener?.onAgreementError(MRGSError(-1, "Activity cannot be null"))
            return
        }
        // makes sure the CCPA module is set up with this context
        MRGSCCPA.getInstance(activity)
        // associateBy keeps the last entry when two localizations share a language.
        val localizationMap = getLocalizations(activity).associateBy { it.language }
        // Falls back to "en"; if neither exists the localization stays null and
        // showAgreementInternal later picks one with finSuitableLocalization.
        val localization = (localizationMap[localizationLanguage] ?: localizationMap["en"])
        // A copy, so per-call file paths and localization never change defaultShowParams.
        val showParams = defaultShowParams.copy().apply {
            setInitialAgreementFile(filePath)
            setUpdateAgreementFile(filePath)
            setPublisherUpdateFile(when {
                wasPublisherUpdateFileCalled -> defaultShowParams.publisherUpdateFile
                else -> filePath
            })
            this.localization = localization
        }
        showAgreementInternal(activity, showParams)
    }

    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    override fun showAgreement(
        activity: Activity, consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // The cast selects the overload taking params, avoiding an ambiguous call with a bare
        // null.
        showAgreement(activity, null as MRGSGDPRShowParams?, consumer)
    }

    override fun showAgreement(
        activity: Activity, params: MRGSGDPRShowParams?,
        consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // Runs before the thread switch, so a missing setup throws on the caller's thread, not the
        // UI thread.
        checkInitialization()
        MRGSThreadUtil.runOnUiThread {
            // Passed params replace the defaults entirely, including their COPPA flag and colors.
            val showParams = params ?: defaultShowParams
            if (showParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance()
                    .showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, error: MRGSError? ->
                        if (error == null) {
                            Log.d(TAG, "Received COPPA result - $result")
                            showAgreementInternal(activity, showParams, consumer)
                        } else {
                            Log.d(TAG, "Received COPPA error - $error")
                            onShowListener?.onAgreementError(error)
                            // Both the listener and the per-call consumer receive the same COPPA
                            // error.
                            consumer?.accept(null, error)
                        }
                    }
            } else {
                showAgreementInternal(activity, showParams, consumer)
            }
        }
    }

    private fun showAgreementInternal(
        activity: Activity, params: MRGSGDPRShowParams,
        consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        // Uses the stored isEUOnly, not any value from params, to decide whether to show.
        shouldShowInternal(activity, projectId!!, isEUOnly) { reason, agreement ->
            if (reason == MRGSGDPRShowReason.NONE) {
                // NONE after an earlier acceptance becomes NO_AGREEMENT_UPDATES, otherwise
                // NOT_COMPLIANT. Either result goes to onAgreementAccepted even though no dialog
                // opened.
                val result = if (hasAgreementAcceptedAtLeastOnce(activity)) {
                    Log.d(TAG, "#showAgreement: No need to show agreement, cause: All up-to-date.")
                    ShowResult(MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES)
                } else {
                    Log.d(TAG, "#showAgreement: No need to show agreement, cause: User is not under GDPR.")
                    ShowResult(MRGSGDRPShowResult.Reason.NOT_COMPLIANT)
                }
                onShowListener?.onAgreementAccepted(result)
                consumer?.accept(result, null)
                return@shouldShowInternal
            }
            // Re-reads the latest compliance info from complianceCenter and passes it on for its
            // publisher and country.
            val latestComplianceInfo = complianceCenter.getLatestComplianceInfo(activity)
            Log.d(TAG, "#showAgreement with reason: $reason and compliance: $latestComplianceInfo")
            showAgreementInternal(activity, params, reason, agreement, latestComplianceInfo, consumer)
        }
    }

    private fun showAgreementInternal(
        activity: Activity, params: MRGSGDPRShowParams,
        reason: MRGSGDPRShowReason, agreement: MRGSGDPRAgreement?,
        info: ComplianceInfo?, consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        val advertisingAccepted = complianceCenter.isAdvertisingAccepted(activity)
        // The file is chosen from params, the show reason, the agreement and whether advertising
        // was already accepted; a null or empty name ends the flow with an error.
        val fileName = findSuitableXmlFile(params, reason, agreement, advertisingAccepted)
        if (fileName.isNullOrEmpty()) {
            val message = "File name can't be null or empty: $fileName"
            Log.e(TAG, "#showAgreement failed, cause: $message")
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            consumer?.accept(null, error)
            return
        }

        var localization = params.localization
        // Params with no localization fall back to finSuitableLocalization over the asset list.
        if (localization == null) {
            localization = finSuitableLocalization(getLocalizations(activity))
        }
        val service = MRGService.getInstance() as MRGServiceImpl
        val host = service.host
        // hostName stays null for the default host, so only a custom host is passed into
        // ShowOptions.
        val hostName = when {
            host.isUsingDefaultHost -> null
            else -> host.host
        }
        showAgreementInternal(
            activity = activity,
            options = ShowOptions(
                projectId!!,
                fileName,
                info?.publisher.orEmpty(),
                params.backgroundColor,
                params.isExternalLinksInWebViewAllowed,
                hostName,
                localization?.let {
                    Localization(it.toJson())
                }
            ),
            info = info,
            consumer = consumer
        )
    }

    private fun showAgreementInternal(
        activity: Activity, options: ShowOptions,
        info: ComplianceInfo?, consumer: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?
    ) {
        // A finishing or destroyed activity cannot host the dialog, so the call reports an error
        // instead.
        if (activity.isFinishing || activity.isDestroyed) {
            val message = "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d(TAG, message)
            val error = MRGSError(-1, message)
            onShowListener?.onAgreementError(error)
            consumer?.accept(null, error)
            return
        }
        try {
            // A missing asset file throws here and is reported through the catch below as an error
            // with the exception message.
            activity.checkAssets(options.fileName)
            val projectId = options.projectId
            // The version is captured before the dialog opens, so acceptance records the version
            // that was shown.
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisher = info?.publisher
            // The open event is sent before the dialog is shown, so it is recorded even if showing
            // then throws.
            eventManager.sendOpenAgreementEvent(projectId, agreementVersion)

            Log.d(TAG, "#show dialog with options: $options")
            MRGSGDPRDialog.show(activity, options, object : GDPRDialogResultReceiver() {
                override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                    Log.d(TAG, "MRGSGDPDialog#onAgreementAccepte: isAccepted: $isAccepted, withAdvertising: $withAdvertising")
                    if (isAccepted) {
                        // Advertising consent is sticky: if it was accepted earlier, a later
                        // acceptance without advertising still stores true.
                        val acceptedWithAdvertising = withAdvertising
                            || complianceCenter.isAdvertisingAccepted(activity)
                        complianceCenter.setAgreedVersion(
                            activity, agreementVersion, publisher, acceptedWithAdvertising
                        )
                        eventManager.sendAcceptAgreementEvent(
                            projectId,
                            agreementVersion,
                            info?.country ?: Locale.getDefault().country,
                            acceptedWithAdvertising
                        )
                        val result = ShowResult(
                            MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED,
                            getAcceptedAgreement(activity)
                        )
                        onShowListener?.onAgreementAccepted(result)
                        consumer?.accept(result, null)
                    } else {
                        // Declining is reported as an error with message "Canceled", not as a show
                        // result.
                        val error = MRGSError(-1, "Canceled")
                        onShowListener?.onAgreementError(error)
                        consumer?.accept(null, error)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e(TAG, "#showAgreement failed, cause: ${e.message}", e)
            val error = MRGSError(-1, "Couldn't showAgreement cause: ${e.message}")
            onShowListener?.onAgreementError(error)
            consumer?.accept(null, error)
        }
    }

    /**
     * Errors from the update are only logged. Info falls back to the cached value, and callback
     * receives null when both sources are empty.
     */
    fun checkCompliance(context: Context, projectId: String, callback: Consumer<ComplianceInfo?>) {
        complianceCenter.update(context, projectId) { info, error ->
            if (error != null) {
                Log.d(TAG, "Couldn't get compliance info cause: ${error.message}", error)
            }
            var complianceInfo = info
            if (complianceInfo == null) {
                Log.w(TAG, "Couldn't get compliance info from the internet. Looking for cache.")
                complianceInfo = complianceCenter.getLatestComplianceInfo(context)
                if (complianceInfo == null) {
                    Log.w(TAG, "Couldn't get compliance info from the cache.")
                }
            }
            Log.d(TAG, "#checkCompliance result: $complianceInfo")
            callback.accept(complianceInfo)
        }
    }

    override fun setUserHasAcceptedAgreement(
        context: Context, accepted: Boolean,
        setAgreedIfNeed: Boolean, appId: String
    ) {
        // Stores appId as projectId even when setAgreedIfNeed is false, and needs no prior setup.
        projectId = appId
        if (setAgreedIfNeed) {
            complianceCenter.acceptCurrentAgreement(context, appId, accepted)
        }
    }

    override fun onAgreementAccepted(context: Context, accepted: Boolean) {
        checkInitialization()
        // Accepts the current agreement for the projectId stored by setup.
        complianceCenter.acceptCurrentAgreement(context, projectId!!, accepted)
    }

    fun onAppStart() {
        // Resends events that were recorded but not yet delivered.
        eventManager.resendUnsentEvents()
    }

    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpa = MRGSCCPA.getInstance(activity)
        // Returns true when the stored preference equals 1 or the user is under CCPA.
        return ccpa.getCCPAUserPreference() == 1 || ccpa.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        return MRGSCCPA.getInstance(activity).getCCPAUserPreference()
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        MRGSCCPA.getInstance(activity).setCCPAUserPreference(preference)
    }

    /**
     * The safe casts skip a reset when the instances are not these implementations. isInitialized,
     * projectId and defaultShowParams are left unchanged, so setup stays in effect.
     */
    override fun resetModule(context: Context) {
        (MRGSCCPA.getInstance() as? CCPA)?.reset(context)
        (MRGSCOPPA.getInstance() as? CoppaIml)?.reset()
        complianceCenter.reset(context)
    }

    private companion object {
        const val TAG = "MRGSGDPR"
        /**
         * Used only in the log message; getLocalizations opens the same name through its own
         * literal.
         */
        const val LOCALIZATIONS_FILE = "mrgsgdpr_langs.json"
    }
}
