/*
 * Robolectric tests that drive MainActivity through Host: launch, notification paths, the WebView
 * client's decisions, the notification permission with QuarafenMessagingService, and the catalog
 * loaded from StubStore with its cookie stored. Web checks read the URL last passed to loadUrl
 * through the WebView's shadow.
 */
package co.kr.quarafen.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebView
import co.kr.quarafen.stub.Host
import co.kr.quarafen.stub.StubStore
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.messaging.RemoteMessage
import java.net.CookieHandler
import java.net.CookieManager
import java.net.URI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("quarafen", Context.MODE_PRIVATE)

    /**
     * single also asserts that the screen holds exactly one WebView.
     */
    private fun web(activity: MainActivity) = Host.views(activity.window.decorView, WebView::class.java).single()
    private fun url(activity: MainActivity) = shadowOf(web(activity)).lastLoadedUrl

    @Test
    fun startShowsTheShopWithTheSessionChannelAndBottomBar() {
        val activity = Host.launch().get()
        assertTrue((CookieHandler.getDefault() as CookieManager).cookieStore is EncryptedCookieStore)
        assertEquals("QUARAFEN 주문·서비스 알림", app.getSystemService(NotificationManager::class.java).getNotificationChannel("quarafen_updates").name)
        assertEquals("https://storefront.example/shop/", url(activity))
        val nav = Host.views(activity.window.decorView, BottomNavigationView::class.java).single()
        assertEquals(listOf(R.id.nav_home, R.id.nav_catalog, R.id.nav_cart, R.id.nav_account), (0 until nav.menu.size()).map { nav.menu.getItem(it).itemId })
        // The click runs the tab listener, which loads the cart page.
        activity.findViewById<android.view.View>(R.id.nav_cart).performClick()
        assertEquals("https://storefront.example/shop/cart.php", url(activity))
    }

    @Test
    fun pushPathOpensOnStartAndOnNewIntentAndFallsBackWhenRejected() {
        val controller = Host.launch(Intent(app, MainActivity::class.java).putExtra("push_path", "/shop/item.php?it_id=1001"))
        assertEquals("https://storefront.example/shop/item.php?it_id=1001", url(controller.get()))
        // A traversal path is refused, and the shop root loads instead.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("push_path", "/shop/../adm/"))
        assertEquals("https://storefront.example/shop/", url(controller.get()))
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("push_path", "/shop/mypage.php"))
        // This intent has no push_path, so route falls back to the shop root.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("weshopapp://auth")))
        assertEquals("https://storefront.example/shop/", url(controller.get()))
    }

    @Suppress("DEPRECATION")
    @Test
    fun shopUrlsStayOthersGoOutAndAuthReturnBringsTheShopBack() {
        val activity = Host.launch().get()
        val web = web(activity)
        val client = shadowOf(web).webViewClient
        // false means the WebView itself loads a shop URL.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://storefront.example/shop/list.php"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://pay.example/checkout"))
        val out = shadowOf(activity).nextStartedActivity
        // A URL that is not the shop's leaves the app as a VIEW intent.
        assertEquals(Intent.ACTION_VIEW to "https://pay.example/checkout", out.action to out.dataString)
        // A different page is loaded first, so the reset to the shop root shows up as a change.
        web.loadUrl("https://storefront.example/shop/login.php")
        assertTrue(client.shouldOverrideUrlLoading(web, "weshopapp://auth"))
        assertEquals("https://storefront.example/shop/", url(activity))
    }

    @Test
    fun pushIsPostedOnlyWhenTheUserAllowedItAndItsTapOpensThePath() {
        val activity = Host.launch().get()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        val service = Robolectric.buildService(QuarafenMessagingService::class.java).create().get()
        service.onNewToken("token-1")
        assertEquals("token-1", prefs.getString("push_token", null))
        val message = RemoteMessage.Builder("x").addData("path", "/shop/orderinquiry.php").addData("title", "배송 시작").setMessageId("m1").build()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The system permission is granted, yet the denial recorded by the activity still stops
        // the post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_DENIED))
        service.onMessageReceived(message)
        assertEquals(0, notifications.allNotifications.size)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.POST_NOTIFICATIONS), intArrayOf(PackageManager.PERMISSION_GRANTED))
        service.onMessageReceived(message)
        // The tap opens MainActivity with the message path in push_path.
        val tap = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name to "/shop/orderinquiry.php", tap.component?.className to tap.getStringExtra("push_path"))
        // A new activity built from that intent opens the path.
        val controller = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://storefront.example/shop/orderinquiry.php", url(controller.get()))
    }

    @Test
    fun catalogShowsTheStoresProductsAndKeepsItsSessionEncrypted() {
        val activity = Host.launch().get()
        activity.findViewById<android.view.View>(R.id.nav_catalog).performClick()
        // Waits for the request's answer to be posted back to the main thread.
        Host.until { "핸드크림 듀오" in Host.texts(activity.window.decorView) }
        val texts = Host.texts(activity.window.decorView)
        assertTrue(texts.containsAll(listOf("20% 할인", "데일리 리페어 세럼", "24,000원", "품절", "기프트 세트")))
        val grid = Host.views(activity.window.decorView, androidx.recyclerview.widget.RecyclerView::class.java).single()
        assertEquals(2, (grid.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        // Cookies are scoped to StubStore's port, so the lookup must use it.
        val uri = URI("https://store.example:${StubStore.port}/shop/app/products.php")
        val sid = (CookieHandler.getDefault() as CookieManager).cookieStore.get(uri).single { it.name == "SID" }
        var answered = false
        activity.request("/shop/app/products.php") { _, _ -> answered = true }
        Host.until { answered }
        // A second request leaves exactly one SID with the same value, so the cookie was sent and
        // not duplicated.
        assertEquals(sid, (CookieHandler.getDefault() as CookieManager).cookieStore.get(uri).single())
        val restored = EncryptedCookieStore(app).get(uri).single()
        assertEquals(sid.value, restored.value)
        val payload = app.getSharedPreferences("quarafen_encrypted_cookies", Context.MODE_PRIVATE).getString("payload", null)!!
        // A new store reads SID back from disk, yet the saved payload does not contain its value
        // as plain text.
        assertFalse(payload.contains(sid.value))
        // Cookies for another host are never returned.
        assertNull(EncryptedCookieStore(app).get(URI("https://other.example/")).firstOrNull())
    }
}
