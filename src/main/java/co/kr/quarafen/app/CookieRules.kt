/*
 * Decides when two cookies share one storage slot (same name, normalized domain and path) and
 * whether a saved cookie goes with a request, which must be HTTPS to the single allowed host.
 */
package co.kr.quarafen.app

import java.net.HttpCookie
import java.net.URI
import java.util.Locale

internal object CookieRules {
    fun sameScope(aUri: URI, a: HttpCookie, bUri: URI, b: HttpCookie): Boolean =
        a.name == b.name &&
            domain(aUri, a) == domain(bUri, b) &&
            path(a) == path(b)

    fun matches(savedUri: URI, cookie: HttpCookie, uri: URI): Boolean {
        if (uri.scheme != "https" || uri.host != "store.example") return false
        // Both the save-time host and the cookie's domain, with any leading dot removed and
        // lowercased, must equal the request host exactly, so a domain cookie never reaches other
        // hosts.
        if (savedUri.host != uri.host || uri.host != domain(savedUri, cookie)) return false
        val requestPath = uri.path.ifEmpty { "/" }
        val cookiePath = path(cookie)
        // Cookie path /cart matches /cart and /cart/items but not /cartoon, while /cart/ matches
        // any request path that starts with it.
        return requestPath == cookiePath ||
            (
                requestPath.startsWith(cookiePath) &&
                    (
                        cookiePath.endsWith("/") ||
                            requestPath.drop(cookiePath.length).startsWith("/")
                        )
                )
    }

    private fun domain(uri: URI, cookie: HttpCookie): String =
        (cookie.domain ?: uri.host).removePrefix(".").lowercase(Locale.ROOT)

    /**
     * A missing path, or one not starting with /, falls back to /, which matches every request
     * path.
     */
    private fun path(cookie: HttpCookie): String =
        cookie.path?.takeIf { it.startsWith("/") } ?: "/"
}
