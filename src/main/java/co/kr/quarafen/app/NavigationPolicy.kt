/*
 * Validates storefront URLs, push paths and the app auth callback, returning false or a default
 * path instead of throwing on malformed input.
 */
package co.kr.quarafen.app

import java.net.URI

internal object NavigationPolicy {
    const val ORIGIN = "https://storefront.example"
    fun isShop(url: String) = runCatching {
        val u = URI(url)
        u.scheme == "https" && u.host == "storefront.example" && (u.port == -1 || u.port == 443) && u.rawUserInfo == null
    }.getOrDefault(false)
    /**
     * Any null or rejected path falls back, so "/shop/../x" becomes "/shop/".
     */
    fun safePushPath(path: String?) = path
        ?.takeIf { it.startsWith("/shop/") && !it.contains("\\") && !it.contains("\r") && !it.contains("\n") && !it.contains("..") && !it.contains("//") }
        ?: "/shop/"
    fun isAuthReturn(url: String) = runCatching {
        val u = URI(url)
        u.scheme == "weshopapp" && u.host == "auth" && (u.path.isNullOrEmpty() || u.path == "/")
    }.getOrDefault(false)
}
