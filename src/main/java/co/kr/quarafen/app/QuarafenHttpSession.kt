/*
 * Installs a process-wide cookie manager over an encrypted cookie store, accepting cookies only
 * from the server that set them.
 */
package co.kr.quarafen.app

import android.content.Context
import java.net.CookieHandler
import java.net.CookieManager
import java.net.CookiePolicy

object QuarafenHttpSession {
    @Synchronized
    fun install(context: Context) {
        val manager = CookieHandler.getDefault() as? CookieManager
        // Returning early stops a repeated call from replacing the store that is already
        // installed.
        if (manager?.cookieStore is EncryptedCookieStore) return
        CookieHandler.setDefault(
            CookieManager(EncryptedCookieStore(context.applicationContext), CookiePolicy.ACCEPT_ORIGINAL_SERVER),
        )
    }
}
