/*
 * Robolectric tests of EncryptedCookieStore's persistence. Each test writes through one instance
 * and then reads through a new one, so what is checked is what was saved in the "payload"
 * preference. DeviceKeyStore.install() runs when the test instance is created, before any store is
 * built.
 */
package co.kr.quarafen.app

import android.content.Context
import co.kr.quarafen.stub.DeviceKeyStore
import java.net.HttpCookie
import java.net.URI
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EncryptedCookieStoreTest {
    private val app = RuntimeEnvironment.getApplication().also { DeviceKeyStore.install() }
    private val prefs = app.getSharedPreferences("quarafen_encrypted_cookies", Context.MODE_PRIVATE)
    private val uri = URI("https://store.example/shop/")
    /**
     * A max age of 0 expires the cookie, -1 makes a session cookie, and a positive value is a
     * lifetime in seconds.
     */
    private fun cookie(name: String, maxAge: Long) = HttpCookie(name, "v").apply { path = "/"; this.maxAge = maxAge }

    @Test
    fun anExpiredCookieDeletesItsScopeAndTheDeletionIsKept() {
        val store = EncryptedCookieStore(app)
        store.add(uri, cookie("SID", 3600))
        // A cookie with the same name and scope and a max age of 0 removes the stored one.
        store.add(uri, cookie("SID", 0))
        // A cookie set for a plain http address is not kept either.
        store.add(URI("http://store.example/"), cookie("plain", -1))
        assertTrue(store.get(uri).isEmpty())
        // A new instance sees no cookies, so the deletion was saved and not held only in memory.
        assertTrue(EncryptedCookieStore(app).cookies.isEmpty())
    }

    @Test
    fun restoreDropsPassedDeadlinesAndWipesAPayloadItCannotDecrypt() {
        EncryptedCookieStore(app).apply { add(uri, cookie("keep", 3600)); add(uri, cookie("session", -1)); add(uri, cookie("short", 1)) }
        // 1.1 seconds passes the one-second deadline of "short".
        Thread.sleep(1100)
        // The session cookie survives a reload, and the expired one is dropped.
        assertEquals(listOf("keep", "session"), EncryptedCookieStore(app).get(uri).map { it.name })
        // Changing one byte of the stored payload makes it unreadable; loading then yields no
        // cookies and removes the preference.
        val packed = android.util.Base64.decode(prefs.getString("payload", null), 0).also { it[20] = (it[20] + 1).toByte() }
        prefs.edit().putString("payload", android.util.Base64.encodeToString(packed, 2)).commit()
        assertTrue(EncryptedCookieStore(app).cookies.isEmpty())
        assertNull(prefs.getString("payload", null))
        // A plain, unencrypted JSON array is refused and wiped in the same way.
        prefs.edit().putString("payload", android.util.Base64.encodeToString(JSONArray().toString().toByteArray(), 2)).commit()
        assertTrue(EncryptedCookieStore(app).cookies.isEmpty())
        assertNull(prefs.getString("payload", null))
    }
}
