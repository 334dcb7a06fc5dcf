/*
 * Describes which hub page to open as a read-only map of request parameters. The fixed pages are
 * shared constants holding only a "content" value. The factory functions add one extra key to that
 * value: a product id, a news slug (stored under "product_id"), or a promo code. customPage takes
 * an arbitrary map.
 */
package games.my.mrgs.authentication.mygames

/**
 * The constructor is private, so pages come only from the companion. params is internal, so only
 * this module reads the map.
 */
class MRGSMyGamesHubPage private constructor(internal val params: Map<String, Any>) {

    companion object {
        @JvmStatic
        val PAGE_HOME = MRGSMyGamesHubPage(mapOf("content" to "home"))

        @JvmStatic
        val PAGE_ABOUT = MRGSMyGamesHubPage(mapOf("content" to "about"))

        @JvmStatic
        val PAGE_ADVENT = MRGSMyGamesHubPage(mapOf("content" to "advent"))

        @JvmStatic
        val PAGE_EVENTS = MRGSMyGamesHubPage(mapOf("content" to "events"))

        @JvmStatic
        val PAGE_GIFTS = MRGSMyGamesHubPage(mapOf("content" to "gifts"))

        @JvmStatic
        val PAGE_NEWS = MRGSMyGamesHubPage(mapOf("content" to "news"))

        @JvmStatic
        val PAGE_PROMO_CODE = MRGSMyGamesHubPage(mapOf("content" to "promocode"))

        /**
         * The shop page sends the content value "items", the same value shopPage uses.
         */
        @JvmStatic
        val PAGE_SHOP = MRGSMyGamesHubPage(mapOf("content" to "items"))

        @JvmStatic
        val PAGE_TOP_UP = MRGSMyGamesHubPage(mapOf("content" to "top_up"))

        @JvmStatic
        fun giftsPage(productId: String) = MRGSMyGamesHubPage(mapOf("content" to "gifts", "product_id" to productId))

        @JvmStatic
        fun shopPage(productId: String) = MRGSMyGamesHubPage(mapOf("content" to "items", "product_id" to productId))

        @JvmStatic
        fun topUpPage(productId: String) = MRGSMyGamesHubPage(mapOf("content" to "top_up", "product_id" to productId))

        @JvmStatic
        fun newsPage(newsSlug: String) = MRGSMyGamesHubPage(mapOf("content" to "news", "product_id" to newsSlug))

        @JvmStatic
        fun promoCodePage(code: String) = MRGSMyGamesHubPage(mapOf("content" to "promocode", "code" to code))

        @JvmStatic
        fun customPage(params: Map<String, Any>): MRGSMyGamesHubPage {
            // toMap builds a new map, so later changes to the caller's map don't reach this page.
            return MRGSMyGamesHubPage(params.toMap())
        }
    }
}
