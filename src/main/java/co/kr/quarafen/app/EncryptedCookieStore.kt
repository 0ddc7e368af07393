/*
 * Keeps HTTPS cookies for one host in an in-memory list and mirrors them, as an AES-GCM encrypted
 * JSON array, into a private SharedPreferences entry named payload. Construction restores that
 * entry first. Every add or remove then rewrites the whole payload through persist, and removeAll
 * deletes it. Public methods share the instance lock, so the list never changes while persist or
 * restore is running. The AES key sits in the Android keystore under a fixed alias and is
 * generated on first use.
 */
package co.kr.quarafen.app

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.net.CookieStore
import java.net.HttpCookie
import java.net.URI
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

class EncryptedCookieStore(
    context: Context,
    storageName: String = "quarafen_encrypted_cookies",
) : CookieStore {
    private val preferences =
        context.applicationContext.getSharedPreferences(storageName, Context.MODE_PRIVATE)
    /**
     * Holds at most one entry per name, domain and path scope, because add and restore remove any
     * entry in the same scope before appending.
     */
    private val cookieEntries = mutableListOf<Entry>()
    /**
     * A different alias yields a new key, so existing payloads fail to decrypt and restore wipes
     * them.
     */
    private val alias = "co.kr.quarafen.http.cookies.v1"

    init {
        restore()
    }

    @Synchronized
    override fun add(uri: URI?, cookie: HttpCookie?) {
        uri ?: return
        cookie ?: return
        if (uri.scheme != "https" || uri.host != "store.example") return
        // The old entry in this scope is dropped even when the new cookie has expired. An expired
        // cookie therefore acts as a deletion, and that deletion is persisted.
        cookieEntries.removeAll { CookieRules.sameScope(it.uri, it.cookie, uri, cookie) }
        if (!cookie.hasExpired()) {
            // A negative maxAge marks a session cookie with no absolute deadline. Otherwise the
            // deadline is now plus maxAge seconds, with maxAge capped at 315,360,000. For example,
            // maxAge 3600 at time T gives T + 3,600,000 ms.
            val expiresAt = if (cookie.maxAge < 0L) {
                null
            } else {
                System.currentTimeMillis() + (cookie.maxAge.coerceAtMost(315_360_000L) * 1_000L)
            }
            cookieEntries += Entry(uri, cookie, expiresAt)
        }
        persist()
    }

    @Synchronized
    override fun get(uri: URI?): List<HttpCookie> {
        uri ?: return emptyList()
        if (uri.scheme != "https" || uri.host != "store.example") return emptyList()
        // Expired entries are only filtered out here, not removed, so they stay in the list.
        return cookieEntries
            .filter { it.valid() && CookieRules.matches(it.uri, it.cookie, uri) }
            .map(Entry::cookie)
    }

    @Synchronized override fun getCookies(): List<HttpCookie> =
        cookieEntries.filter { it.valid() }.map(Entry::cookie)

    @Synchronized override fun getURIs(): List<URI> =
        cookieEntries.filter { it.valid() }.map(Entry::uri).distinct()

    @Synchronized
    override fun remove(uri: URI?, cookie: HttpCookie?): Boolean {
        // A null uri or cookie matches nothing, so the call returns false but still rewrites the
        // payload.
        val removed = cookieEntries.removeAll {
            uri != null && cookie != null && CookieRules.sameScope(it.uri, it.cookie, uri, cookie)
        }
        persist()
        return removed
    }

    @Synchronized
    override fun removeAll(): Boolean {
        val changed = cookieEntries.isNotEmpty()
        cookieEntries.clear()
        // commit writes synchronously, so the stored payload is gone before this returns.
        preferences.edit().remove("payload").commit()
        return changed
    }

    @Synchronized
    private fun restore() {
        val encoded = preferences.getString("payload", null) ?: return
        try {
            // Payload layout: 12-byte GCM IV followed by the ciphertext.
            val packed = Base64.decode(encoded, Base64.NO_WRAP)
            // A payload of 12 bytes or fewer cannot hold the IV plus any ciphertext, so it is
            // treated as corrupt.
            require(packed.size > 12)
            val iv = packed.copyOfRange(0, 12)
            val encrypted = packed.copyOfRange(12, packed.size)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // Uses a 128-bit tag. With a wrong key or altered bytes, doFinal throws and the catch
            // block wipes everything.
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
            val array = JSONArray(String(cipher.doFinal(encrypted), Charsets.UTF_8))
            repeat(array.length()) { index ->
                val item = array.optJSONObject(index) ?: return@repeat
                val uri = runCatching { URI(item.getString("uri")) }.getOrNull() ?: return@repeat
                if (uri.scheme != "https" || uri.host != "store.example") return@repeat
                val cookie = HttpCookie(item.getString("name"), item.getString("value")).apply {
                    domain = item.optString("domain", uri.host)
                    path = item.optString("path", "/")
                }
                val expiresAt = item.takeIf { it.has("expires_at") }?.getLong("expires_at")
                // persist leaves out expires_at for session cookies, because JSONObject.put with
                // null removes the key. A record with a non-negative max_age but no deadline
                // cannot be rebuilt, so it is dropped, as is any record whose deadline has passed.
                if (expiresAt == null && item.optLong("max_age", -1L) >= 0L) return@repeat
                if (expiresAt != null && expiresAt <= System.currentTimeMillis()) return@repeat
                // Rebuilds maxAge as the remaining whole seconds, e.g. 90,500 ms left gives 90.
                // Less than one second left gives 0, which hasExpired treats as expired, so the
                // check below drops it.
                cookie.maxAge = if (expiresAt != null) {
                    ((expiresAt - System.currentTimeMillis()) / 1_000L).coerceAtLeast(0L)
                } else {
                    -1L
                }
                cookie.secure = item.optBoolean("secure")
                cookie.isHttpOnly = item.optBoolean("http_only")
                cookie.version = item.optInt("version", 0)
                // A later record in the same scope replaces an earlier one.
                cookieEntries.removeAll { CookieRules.sameScope(it.uri, it.cookie, uri, cookie) }
                if (!cookie.hasExpired()) {
                    cookieEntries += Entry(uri, cookie, expiresAt)
                }
            }
            // Rewriting at once drops skipped records from storage and re-encrypts under a fresh
            // IV.
            persist()
        } catch (_: Exception) {
            // Any failure, including a replaced key, discards every cookie restored so far along
            // with the stored payload.
            cookieEntries.clear()
            preferences.edit().remove("payload").commit()
        }
    }

    @Synchronized
    private fun persist() {
        try {
            val array = JSONArray()
            // Entries are grouped by saved URI in first-seen order. Invalid ones are left out of
            // the payload, though they stay in memory.
            cookieEntries
                .map(Entry::uri)
                .distinct()
                .filter { it.scheme == "https" && it.host == "store.example" }
                .forEach { uri ->
                    cookieEntries.filter { it.uri == uri }.forEach { entry ->
                        val (entryUri, cookie) = entry
                        if (!entry.valid()) return@forEach
                        array.put(
                            JSONObject()
                                .put("uri", entryUri.toString())
                                .put("name", cookie.name)
                                .put("value", cookie.value)
                                .put("domain", cookie.domain ?: uri.host)
                                .put("path", cookie.path ?: "/")
                                .put("max_age", cookie.maxAge)
                                .put("expires_at", entry.expiresAt)
                                .put("secure", cookie.secure)
                                .put("http_only", cookie.isHttpOnly)
                                .put("version", cookie.version),
                        )
                    }
                }
            // No IV is passed in. With randomized encryption required, the keystore generates one,
            // and it is prepended so restore can split off the first 12 bytes.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, key())
            val encoded = Base64.encodeToString(
                cipher.iv + cipher.doFinal(array.toString().toByteArray(Charsets.UTF_8)),
                Base64.NO_WRAP,
            )
            preferences.edit().putString("payload", encoded).commit()
        } catch (_: Exception) {
            Unit
        }
    }

    private fun key(): SecretKey {
        // The keystore must be loaded before its aliases can be queried.
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (keyStore.containsAlias(alias)) {
            return keyStore.getKey(alias, null) as SecretKey
        }
        val generator =
            KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // GCM with no padding matches the AES/GCM/NoPadding transformation that persist and
        // restore both use.
        generator.init(
            KeyGenParameterSpec.Builder(
                alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build(),
        )
        return generator.generateKey()
    }

    /**
     * Both HttpCookie's own maxAge clock and the absolute deadline must still allow the entry.
     * Session entries depend on the first check alone.
     */
    private fun Entry.valid(): Boolean =
        !cookie.hasExpired() && (expiresAt == null || expiresAt > System.currentTimeMillis())

    /**
     * expiresAt is an absolute deadline in epoch milliseconds, or null for a session cookie.
     */
    private data class Entry(
        val uri: URI,
        val cookie: HttpCookie,
        val expiresAt: Long?,
    )
}
