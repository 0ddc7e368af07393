/*
 * Plain JUnit tests of three pure helpers: NavigationPolicy's shop, push path and auth checks,
 * CookieRules' scope and matching, and ImageSizing's sample size.
 */
package co.kr.quarafen.app

import java.net.HttpCookie
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NavigationPolicyTest {
    @Test
    fun shopNeedsHttpsThisHostTheDefaultPortAndNoUserInfo() {
        assertTrue(NavigationPolicy.isShop("https://storefront.example/shop/list.php"))
        // An explicit port 443 counts the same as the default.
        assertTrue(NavigationPolicy.isShop("https://storefront.example:443/"))
        // Rejected, in order: http, a lookalike suffix, a subdomain, another port, user info, and
        // an address with a space.
        listOf("http://storefront.example/", "https://storefront.example.evil/", "https://shop.storefront.example/", "https://storefront.example:8443/",
            "https://user@storefront.example/", "https://storefront.example/a b").forEach { assertFalse(it, NavigationPolicy.isShop(it)) }
    }

    @Test
    fun rejectedPushPathsFallBackToTheShop() {
        assertEquals("/shop/item.php?it_id=1", NavigationPolicy.safePushPath("/shop/item.php?it_id=1"))
        // Null, paths outside /shop/, absolute addresses, plain or encoded traversal, a double
        // slash, a backslash, and CR or LF all give "/shop/".
        listOf(null, "/adm/", "https://evil.example/shop/", "/shop/..%2F", "/shop/../adm", "/shop//evil.example", "/shop/\\x", "/shop/a\rb", "/shop/a\nb")
            .forEach { assertEquals("$it", "/shop/", NavigationPolicy.safePushPath(it)) }
    }

    @Test
    fun authReturnIsOnlyTheBareWeshopappAuthAddress() {
        assertTrue(NavigationPolicy.isAuthReturn("weshopapp://auth"))
        assertTrue(NavigationPolicy.isAuthReturn("weshopapp://auth/?code=1"))
        // Rejected, in order: a path, another host, another scheme, and the form without slashes.
        listOf("weshopapp://auth/login", "weshopapp://evil", "https://auth/", "weshopapp:auth").forEach { assertFalse(it, NavigationPolicy.isAuthReturn(it)) }
    }
}

class CookieRulesTest {
    private val store = URI("https://store.example/shop/")
    private fun cookie(path: String?, domain: String? = null) = HttpCookie("SID", "1").apply { this.path = path; this.domain = domain }

    @Test
    fun scopeIsNameNormalizedDomainAndPath() {
        // A null path matches "/", and the domain ignores a leading dot and case.
        assertTrue(CookieRules.sameScope(store, cookie("/"), URI("https://store.example/x"), cookie(null, ".Store.Example")))
        assertFalse(CookieRules.sameScope(store, cookie("/"), store, cookie("/cart")))
        assertFalse(CookieRules.sameScope(store, cookie("/"), store, HttpCookie("other", "1").apply { path = "/" }))
    }

    @Test
    fun pathMatchesItselfAndItsChildrenOnly() {
        val cart = cookie("/cart")
        assertTrue(CookieRules.matches(store, cart, URI("https://store.example/cart")))
        assertTrue(CookieRules.matches(store, cart, URI("https://store.example/cart/items")))
        // A prefix must end at a segment boundary, so "/cartoon" is not under "/cart".
        assertFalse(CookieRules.matches(store, cart, URI("https://store.example/cartoon")))
        assertTrue(CookieRules.matches(store, cookie("/cart/"), URI("https://store.example/cart/items")))
        assertTrue(CookieRules.matches(store, cookie("cart"), URI("https://store.example")))
    }

    @Test
    fun onlyHttpsToTheStoreHostWithADotOrCaseOnlyDomainDifference() {
        assertTrue(CookieRules.matches(store, cookie("/", ".STORE.example"), URI("https://store.example/")))
        // A parent domain is refused, as are plain http and a store URI on another host.
        assertFalse(CookieRules.matches(store, cookie("/", "example"), URI("https://store.example/")))
        assertFalse(CookieRules.matches(store, cookie("/"), URI("http://store.example/")))
        assertFalse(CookieRules.matches(URI("https://other.example/"), cookie("/"), URI("https://store.example/")))
    }
}

class ImageSizingTest {
    @Test
    fun sampleIsTheSmallestPowerOfTwoBringingTheLongerSideToTwiceTheLimit() {
        // The longer side is 5000 and twice the limit is 2000: a sample of 2 leaves 2500, which is
        // too big, while 4 leaves 1250.
        assertEquals(4, ImageSizing.sampleSize(5000, 3000, 1000))
        assertEquals(4, ImageSizing.sampleSize(3000, 5000, 1000))
        // A side of exactly 2000 already fits, so the sample is 1.
        assertEquals(1, ImageSizing.sampleSize(2000, 100, 1000))
        assertEquals(1, ImageSizing.sampleSize(0, 100, 1000))
        assertEquals(1, ImageSizing.sampleSize(100, 100, 0))
        // A huge side stops at 1 shl 29.
        assertEquals(1 shl 29, ImageSizing.sampleSize(Int.MAX_VALUE, 1, 1))
    }
}
