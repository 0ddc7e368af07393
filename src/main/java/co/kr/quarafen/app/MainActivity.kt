/*
 * Shows the store's web pages in one WebView above a bottom navigation bar, and swaps native
 * catalog, product detail and message screens into the same content frame. show is the only code
 * that changes that frame, and it also records what back does for the new screen. page puts the
 * WebView back and loads a path; shop does the same and also checks the home tab. Native screens
 * fetch data through request, which runs the HTTP call on a two-thread pool and answers on the
 * main thread; failure turns each answer into null or a message. Launch intents and new intents
 * both pass through route, so a notification path opens on a cold start and on a running activity
 * alike.
 */
package co.kr.quarafen.app

import android.Manifest
import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomnavigation.LabelVisibilityMode
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * The shop's pages in a WebView with a bottom bar; 카테고리 opens the native catalog, its detail,
 * purchase and feedback sheets, and checkout. Every native call goes through request.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The same instance is put back by page each time rather than rebuilt, so its settings and
     * client stay in place.
     */
    private lateinit var web: WebView
    /**
     * Holds one screen at a time; show clears it before adding the next.
     */
    private lateinit var content: FrameLayout
    private lateinit var nav: BottomNavigationView
    /**
     * Back action of the current screen, or null for the default. show overwrites it on every
     * call, so a screen shown without one clears it.
     */
    private var back: (() -> Unit)? = null
    /**
     * request posts its answers here so callbacks can touch views.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Read on each access. It holds push_enabled and the store_origin setting that request reads.
     */
    private val prefs get() = getSharedPreferences("quarafen", MODE_PRIVATE)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before the WebView and the first request; after launch the default CookieHandler's
        // store is an EncryptedCookieStore, as the tests check.
        QuarafenHttpSession.install(this)
        QuarafenMessagingService.channel(this)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                @Deprecated("Called on every API level while the request form is not overridden.")
                override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean = when {
                    NavigationPolicy.isAuthReturn(url) -> { shop("/shop/"); true }
                    NavigationPolicy.isShop(url) -> false
                    else -> { runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }; true }
                }
            }
        }
        content = FrameLayout(this)
        nav = BottomNavigationView(this).apply {
            labelVisibilityMode = LabelVisibilityMode.LABEL_VISIBILITY_LABELED
            // The list index sets each tab's position. The ids are also used by the listener below
            // and by the detail screen's cart action.
            listOf(Triple(R.id.nav_home, "홈", R.drawable.ic_nav_home), Triple(R.id.nav_catalog, "카테고리", R.drawable.ic_nav_catalog), Triple(R.id.nav_cart, "장바구니", R.drawable.ic_nav_bag), Triple(R.id.nav_account, "마이", R.drawable.ic_nav_person))
                .forEachIndexed { order, (id, title, icon) -> menu.add(0, id, order, title).setIcon(icon) }
            // Setting selectedItemId from code also runs this listener, which is how the detail
            // screen's cart button opens the cart page.
            setOnItemSelectedListener { item ->
                when (item.itemId) {
                    R.id.nav_catalog -> catalog()
                    R.id.nav_cart -> page("/shop/cart.php")
                    R.id.nav_account -> page("/shop/mypage.php")
                    else -> page("/shop/")
                }
                // Returning true lets the tapped item show as selected.
                true
            }
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero height with weight 1 gives the content frame all the height the bar does not
            // use.
            addView(content, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(nav, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        })
        // The user's answer to the notification permission is what push_enabled keeps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1)
        else prefs.edit().putBoolean("push_enabled", true).apply()
        // Must come after setContentView, because shop writes to nav and show writes to content,
        // and both are lateinit.
        route(intent)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result, as when the request is interrupted, is stored as false. The request
        // code is not checked because the activity makes only one request.
        prefs.edit().putBoolean("push_enabled", grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED).apply()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Lets getIntent return the latest intent rather than the one that first launched the
        // activity.
        setIntent(intent)
        route(intent)
    }

    @Deprecated("Back from a product returns to the catalog.")
    override fun onBackPressed() {
        // Only the product detail sets a back action, and it returns to the catalog; every other
        // screen uses the default back behavior.
        back?.invoke() ?: super.onBackPressed()
    }

    // A notification's path, or the shop itself for a launch or a weshopapp://auth return.
    private fun route(intent: Intent) = shop(NavigationPolicy.safePushPath(intent.getStringExtra("push_path")))

    private fun shop(path: String) {
        // Checking the item directly does not run the listener. Setting selectedItemId here would
        // load the home page in place of path.
        nav.menu.findItem(R.id.nav_home).isChecked = true
        page(path)
    }

    private fun page(path: String) {
        show(web)
        // path is appended to ORIGIN, so it must begin with a slash.
        web.loadUrl(NavigationPolicy.ORIGIN + path)
    }

    private fun show(view: View, back: (() -> Unit)? = null) {
        this.back = back
        content.removeAllViews()
        content.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    /**
     * Replaces the current screen. No back action is set, so back keeps its default behavior.
     */
    private fun notice(message: String) = show(TextView(this).apply { text = message; setPadding(40, 40, 40, 40) })

    private fun catalog() {
        // The grid is shown empty at once and filled when the answer arrives. Each visit builds a
        // new adapter and fetches the list again.
        val adapter = NativeProductAdapter(::detail)
        show(RecyclerView(this).apply { layoutManager = GridLayoutManager(context, 2); this.adapter = adapter })
        request("/shop/app/products.php") { code, text ->
            failure(code, text)?.let(::notice)
                ?: JSONObject(text).optJSONArray("items")?.let { items -> adapter.submitList((0 until items.length()).map { ProductCardModel.from(items.getJSONObject(it)) }) }
        }
    }

    /**
     * The id is URL-encoded, so an id such as "a b" is sent as "a+b".
     */
    private fun detail(id: String) = request("/shop/app/product.php?it_id=" + URLEncoder.encode(id, "UTF-8")) { code, text ->
        failure(code, text)?.let { return@request notice(it) }
        val item = JSONObject(text)
        // buy opens the purchase sheet. cart switches tabs through the listener. The last lambda
        // shows the tapped photo in a full-screen dialog, which a tap closes.
        val view = NativeProductDetailView(this, item, buy = { purchase(item) }, cart = { nav.selectedItemId = R.id.nav_cart }) { photo ->
            Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen).apply { setContentView(ImageView(context).apply { setImageDrawable(photo); setOnClickListener { dismiss() } }) }.show()
        }
        // Rebuilds the panel for a section: 1 gives the review button, 2 gives the two inquiry
        // buttons, 3 shows shipping_policy, and any other number shows description.
        view.selectSection = { section, panel ->
            panel.removeAllViews()
            fun button(label: String, open: () -> Unit) = panel.addView(Button(this).apply { setText(label); isAllCaps = false; setOnClickListener { open() } })
            when (section) {
                1 -> button("후기 작성") { feedback(item, review = true) }
                2 -> { button("상품 문의") { feedback(item, review = false) }; button("1:1 문의") { feedback(item, review = false, support = true) } }
                else -> panel.addView(TextView(this).apply { this.text = item.optString(if (section == 3) "shipping_policy" else "description"); textSize = 15f; setTextColor(Color.rgb(27, 39, 57)) })
            }
        }
        // selectSection is assigned before this call, so anything reloadSection does with it uses
        // the hook above.
        view.reloadSection()
        // Back from the detail calls catalog again, which fetches the list anew.
        show(view) { catalog() }
    }

    private fun purchase(item: JSONObject) {
        // lateinit lets the callback dismiss the sheet it belongs to; the callback can only run
        // after show, by which time sheet is set.
        lateinit var sheet: PurchaseSheet
        sheet = PurchaseSheet(this, item, NativeImageLoader::load) { payload, buyNow, done ->
            request("/shop/app/cart.php", payload.put("buy_now", buyNow).toString()) { code, text ->
                val message = failure(code, text)
                // The sheet gets the outcome first, with null for success, and only then is it
                // closed.
                done(message)
                if (message == null) {
                    sheet.dismiss()
                    // Only a buy-now goes on to checkout; adding to the cart just closes the
                    // sheet.
                    if (buyNow) NativeCheckout(this).start()
                }
            }
        }
        sheet.show()
    }

    private fun feedback(item: JSONObject, review: Boolean, support: Boolean = false) =
        NativeFeedbackSheet(this, review, support) { title, body, rating, privateInquiry, done ->
            val kind = if (support) "support" else if (review) "review" else "inquiry"
            // product_id is empty when the item has no "id".
            val payload = JSONObject().put("product_id", item.optString("id")).put("kind", kind).put("title", title).put("content", body).put("rating", rating).put("private", privateInquiry)
            request("/shop/app/feedback.php", payload.toString()) { code, text -> done(failure(code, text)) }
        }.show()

    /**
     * Calls the store at the store_origin setting on a background thread, with the session's
     * cookies, and answers on the main thread with the status (0 when unreachable) and the body.
     */
    internal fun request(path: String, body: String? = null, type: String = "application/json", done: (Int, String) -> Unit) {
        // Read on the calling thread for each call, so a changed setting applies to the next
        // request. The default is used when nothing is stored.
        val origin = prefs.getString("store_origin", "https://store.example")
        calls.execute {
            // Any exception, such as a bad URL, a timeout or an I/O error, becomes status 0 and an
            // empty body, and failure turns that into the general message.
            val (code, text) = runCatching {
                val connection = URL(origin + path).openConnection() as HttpURLConnection
                try {
                    // Connect timeout is 15 seconds and read timeout is 20 seconds.
                    connection.connectTimeout = 15_000; connection.readTimeout = 20_000
                    // A body makes this a POST; without one the connection keeps its default GET.
                    if (body != null) {
                        connection.requestMethod = "POST"; connection.doOutput = true
                        connection.setRequestProperty("Content-Type", "$type; charset=utf-8")
                        // toByteArray encodes as UTF-8, which matches the charset named in the
                        // header.
                        connection.outputStream.use { it.write(body.toByteArray()) }
                    }
                    val code = connection.responseCode
                    // For a status of 400 or above, the error stream is read, so a 404 with a JSON
                    // "message" still passes that message to failure. A null stream gives an empty
                    // body.
                    code to ((if (code < 400) connection.inputStream else connection.errorStream)?.use { String(it.readBytes()) }.orEmpty())
                } finally { connection.disconnect() }
            }.getOrElse { 0 to "" }
            // Once the activity is destroyed the answer is dropped, so no callback touches views
            // that are gone.
            main.post { if (!isDestroyed) done(code, text) }
        }
    }

    /**
     * Null for a success; else the store's message, or a general one when there is none.
     */
    internal fun failure(code: Int, text: String): String? = if (code in 200..299) null
        else runCatching { JSONObject(text).getString("message") }.getOrDefault("연결을 확인한 뒤 다시 시도해 주세요.")

    private companion object {
        // Lives in the companion, so all instances of the activity share it. At most two calls run
        // at once and the rest wait in a queue. Daemon threads do not keep the process alive.
        val calls = Executors.newFixedThreadPool(2) { runnable -> Thread(runnable, "store-call").apply { isDaemon = true } }
    }
}
