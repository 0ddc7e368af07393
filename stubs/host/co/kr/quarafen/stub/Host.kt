/*
 * Stand-in for a device: runs the app under Robolectric against the stub store, with the
 * keystore stand-in, and reads what the screen shows. The start and the tests share it.
 */
package co.kr.quarafen.stub

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import co.kr.quarafen.app.MainActivity
import java.net.CookieHandler
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

object Host {
    /** Starts MainActivity as a launch (or with the given intent) against the stub store. */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> {
        DeviceKeyStore.install()
        CookieHandler.setDefault(null)
        RuntimeEnvironment.getApplication().getSharedPreferences("quarafen", Context.MODE_PRIVATE).edit()
            .putString("store_origin", "https://store.example:${StubStore.port}").commit()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /** Runs the main looper until the condition holds, as the store answers on other threads. */
    fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts the views show, in drawing order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The views of this type in the tree, in drawing order. */
    fun <T> views(view: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(view) }?.cast(view)) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it), type) } } ?: emptyList())

    /** The first visible view showing this text. */
    fun find(view: View, text: String): View? = when {
        view.visibility != View.VISIBLE -> null
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), text) }
        else -> null
    }
}
