/*
 * Gives callers one stable MRGSMyGames object whose real behaviour lives in a swappable base. The
 * base starts as MyGamesFake, so calls made before setBase only log an initialization problem.
 * Every override forwards straight to whatever base is current at call time. host, accessToken,
 * setLocalisationEnabled and onAppStart reach only a MyGamesImpl base. With any other base they
 * give an empty string or null, or do nothing.
 */
package games.my.mrgs.authentication.mygames.internal

import android.app.Activity
import androidx.annotation.RestrictTo
import games.my.mrgs.MRGSError
import games.my.mrgs.authentication.MRGSAccessToken
import games.my.mrgs.authentication.MRGSAuthentication
import games.my.mrgs.authentication.MRGSAvatarCallback
import games.my.mrgs.authentication.MRGSLoginCallback
import games.my.mrgs.authentication.MRGSUser
import games.my.mrgs.authentication.mygames.MRGSMyGames
import games.my.mrgs.authentication.mygames.MRGSMyGamesHubPage
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
internal class MyGamesWrapper : MRGSMyGames() {
    /**
     * This is the single mutable reference that every forwarded call reads.
     */
    private var base: MRGSMyGames = MyGamesFake()

    /**
     * Assignment replaces the base outright, with no check and no transfer. Listeners or flags set
     * on the previous base (for example on the fake) are not copied to the new one, and calls made
     * earlier are not replayed.
     */
    fun setBase(base: MRGSMyGames) {
        this.base = base
    }

    val host: String
        get() {
            // The base is copied into a local val so the smart cast to MyGamesImpl works; a var
            // property can't be smart-cast directly.
            return when (val base = this.base) {
                is MyGamesImpl -> base.host
                else -> ""
            }
        }

    val accessToken: MRGSAccessToken?
        get() {
            return when (val base = this.base) {
                is MyGamesImpl -> base.accessToken
                else -> null
            }
        }

    fun setLocalisationEnabled(enabled: Boolean) {
        // The local copy enables the smart cast. With a non-MyGamesImpl base, the setting is
        // ignored, not stored for later.
        val base = this.base
        if (base is MyGamesImpl) {
            base.setLocalisationEnabled(enabled)
        }
    }

    /**
     * The listener goes only to the current base. One registered while the fake is installed is
     * lost when setBase swaps it out.
     */
    override fun setOnSubscriptionListener(listener: OnSubscriptionListener?) {
        base.setOnSubscriptionListener(listener)
    }

    override fun getSocialId(): String {
        // base.socialId is Kotlin property access to getSocialId() on the base.
        return base.socialId
    }

    override fun login(callback: MRGSLoginCallback) {
        base.login(callback)
    }

    override fun login(scopes: List<String>?, callback: MRGSLoginCallback) {
        base.login(scopes, callback)
    }

    override fun login(activity: Activity, callback: MRGSLoginCallback) {
        base.login(activity, callback)
    }

    override fun login(activity: Activity, scopes: List<String>?, callback: MRGSLoginCallback) {
        base.login(activity, scopes, callback)
    }

    override fun logout() {
        base.logout()
    }

    override fun isLoggedIn(): Boolean {
        // base.isLoggedIn reads the base's isLoggedIn() through property syntax.
        return base.isLoggedIn
    }

    override fun isLoggedIn(callback: BiConsumer<Boolean, MRGSError?>) {
        base.isLoggedIn(callback)
    }

    override fun getAccessToken(callback: BiConsumer<MRGSAccessToken, MRGSError>) {
        base.getAccessToken(callback)
    }

    override fun getCurrentUser(callback: MRGSAuthentication.UserCallback) {
        base.getCurrentUser(callback)
    }

    override fun getUserAvatar(info: MRGSUser, callback: MRGSAvatarCallback) {
        base.getUserAvatar(info, callback)
    }

    override fun getUserAvatar(info: MRGSUser, width: Int, height: Int, callback: MRGSAvatarCallback) {
        base.getUserAvatar(info, width, height, callback)
    }

    override fun setOnExternalLogoutListener(listener: MRGSAuthentication.OnExternalLogoutListener?) {
        base.setOnExternalLogoutListener(listener)
    }

    override fun setHideBrandOccurrences(shouldHideBrandOccurrences: Boolean) {
        base.setHideBrandOccurrences(shouldHideBrandOccurrences)
    }

    override fun shouldHideBrandOccurrences(): Boolean {
        return base.shouldHideBrandOccurrences()
    }

    override fun setPrimaryNetwork(network: String?) {
        base.setPrimaryNetwork(network)
    }

    override fun setExcludedNetworks(networks: List<String>?) {
        base.setExcludedNetworks(networks)
    }

    override fun setIgnoreCachedSession(ignoreCachedSession: Boolean) {
        base.setIgnoreCachedSession(ignoreCachedSession)
    }

    override fun shouldIgnoreCachedSession(): Boolean {
        return base.shouldIgnoreCachedSession()
    }

    override fun subscribe(activity: Activity) {
        base.subscribe(activity)
    }

    override fun subscribe(activity: Activity, consumer: Consumer<MRGSError>?) {
        base.subscribe(activity, consumer)
    }

    override fun subscribe(activity: Activity, network: String?) {
        base.subscribe(activity, network)
    }

    override fun subscribe(activity: Activity, network: String?, consumer: Consumer<MRGSError>?) {
        base.subscribe(activity, network, consumer)
    }

    override fun isSubscribed(callback: BiConsumer<Boolean, MRGSError?>) {
        base.isSubscribed(callback)
    }

    override fun openHub() {
        base.openHub()
    }

    override fun openHub(page: MRGSMyGamesHubPage?) {
        base.openHub(page)
    }

    fun onAppStart() {
        // Before setBase installs a MyGamesImpl, this call does nothing and is not remembered for
        // later.
        val base = this.base
        if (base is MyGamesImpl) {
            base.onAppStart()
        }
    }
}
