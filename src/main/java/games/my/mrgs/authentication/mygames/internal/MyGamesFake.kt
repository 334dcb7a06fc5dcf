/*
 * Stands in for MRGSMyGames when the module wasn't initialized. Each call logs its own name and a
 * debug line saying initialization is missing, then does no real work. Queries return fixed
 * defaults: the id "mygames", false for login and for the cached-session flag. Among the
 * callback-taking methods, only isLoggedIn(callback), isSubscribed and the two subscribe overloads
 * with a consumer ever call back; login, token, user and avatar callbacks never fire. The
 * hide-brand flag is the only value kept between calls, so it reads back as last set.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.internal.AuthErrors
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

/**
 * Lint limits use of this class to code in the same library group.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class MyGamesFake : MRGSMyGames() {
    /**
     * This is the only state the fake keeps; no other setter here stores its argument.
     */
    private var shouldHideBrandOccurrences = false

    override fun getSocialId(): String {
        MRGSLog.function()
        printInitializationProblem()
        return "mygames"
    }

    /**
     * The callback is dropped, so a caller waiting on it for a result gets none; the same holds
     * for the other login overloads.
     */
    override fun login(callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(scopes: List<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun login(activity: Activity, scopes: List<String>?, callback: MRGSLoginCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun logout() {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun isLoggedIn(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return false
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) {
        // There is no separate log here because isLoggedIn() logs. The callback always gets false
        // with a null error.
        callback.accept(isLoggedIn(), null)
    }

    /**
     * The callback is never invoked, so no token and no error reach the caller.
     */
    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken, MRGSError>) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setOnSubscriptionListener(listener: OnSubscriptionListener?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setHideBrandOccurrences(shouldHideBrandOccurrences: Boolean) {
        MRGSLog.function()
        // The value is stored even though the module is uninitialized, so
        // shouldHideBrandOccurrences returns it afterwards.
        this.shouldHideBrandOccurrences = shouldHideBrandOccurrences
        printInitializationProblem()
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return shouldHideBrandOccurrences
    }

    override fun setPrimaryNetwork(network: String?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setExcludedNetworks(networks: List<String>?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun setIgnoreCachedSession(ignoreCachedSession: Boolean) {
        MRGSLog.function()
        printInitializationProblem()
    }

    /**
     * This returns false whatever was passed to setIgnoreCachedSession, since that setter stores
     * nothing.
     */
    override fun shouldIgnoreCachedSession(): Boolean {
        MRGSLog.function()
        printInitializationProblem()
        return false
    }

    override fun subscribe(activity: Activity) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, consumer: Consumer<MRGSError>?) {
        MRGSLog.function()
        // A non-null consumer receives the error before the debug line is logged. A null consumer
        // is skipped.
        consumer?.accept(AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, network: String?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun subscribe(activity: Activity, network: String?, consumer: Consumer<MRGSError>?) {
        MRGSLog.function()
        consumer?.accept(AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        MRGSLog.function()
        // Unlike isLoggedIn(callback), this reports false together with a non-null error.
        callback.accept(false, AuthErrors.apiError("MRGSMyGames wasn't initialized."))
        printInitializationProblem()
    }

    override fun openHub() {
        MRGSLog.function()
        printInitializationProblem()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        MRGSLog.function()
        printInitializationProblem()
    }

    /**
     * This is the shared debug message each override writes after its own function log.
     */
    private fun printInitializationProblem() {
        MRGSLog.d("MRGSMyGames wasn't initialized.")
    }
}
