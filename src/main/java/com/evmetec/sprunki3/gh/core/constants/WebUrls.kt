/*
 * Collects page URLs, SDK and analytics endpoints, an ad endpoint, and external link prefixes used
 * across the wrapper.
 */
package com.evmetec.sprunki3.gh.core.constants

object WebUrls {

    const val H5_PASSPORT_YANDEX_RU_AUTH = "https://passport.yandex.ru/auth"

    const val H5_VALLEY_REDSPELL_RU_PROTO = "https://valley.redspell.ru/proto.html"

    const val H5_YANDEX_RU_GAMES = "https://yandex.ru/games"

    const val H5_YANDEX_RU_LEGAL_SUBLICENSE_USERS = "https://yandex.ru/legal/sublicense_users/"
    const val H5_YANDEX_RU_CLICK = "https://yandex.ru/clck/click"

    const val API_GAMES_SDK_YANDEX_RU = "https://games-sdk.yandex.ru"
    const val API_MC_YANDEX_RU_WATCH = "https://mc.yandex.ru/watch"
    const val GOOGLE_ADS = "https://googleads.g.doubleclick.net/pagead"

    /**
     * Is a scheme-only prefix, so any steam link matches the prefix check in
     * WebUrlLoadingOverriderManager.default(), as does any YouTube URL.
     */
    const val STEAM_APP = "steam://"
    const val YOUTUBE = "https://www.youtube.com"

}
