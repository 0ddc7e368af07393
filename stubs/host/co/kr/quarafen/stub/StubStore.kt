/*
 * Stand-in for the shop's server at store.example, which can't be had here: an HTTPS server
 * (JDK's com.sun.net.httpserver, certificate stubs/store.example.p12) on 127.0.0.1 and a free
 * port, with its own small catalog. A session cookie is set on the first answer; carts, checkout
 * nonces and orders live in that session. Every amount, id and limit is checked again here.
 */
package co.kr.quarafen.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StubStore {
    private class Line(val product: JSONObject, val variant: JSONObject?, val supplies: List<JSONObject>, val quantity: Int) {
        val amount get() = (product.getLong("price") + (variant?.getLong("price_delta") ?: 0) + supplies.sumOf { it.getLong("price_delta") }) * quantity
    }
    private class Order(val productId: String, val status: String)
    private class Session {
        val cart = mutableListOf<Line>()
        var buyNow: Line? = null
        var checkout: Map<String, String>? = null
        val orders = mutableMapOf<String, Order>()
    }

    private val sessions = ConcurrentHashMap<String, Session>()
    private val random = SecureRandom()
    private val shipping = mapOf("KR" to 3000L, "US" to 15000L, "CA" to 18000L)

    /** The port of the running server; the first call starts it. */
    val port: Int by lazy { start() }

    private fun start(): Int {
        val keys = KeyStore.getInstance("PKCS12").apply { FileInputStream("stubs/store.example.p12").use { load(it, "storepass".toCharArray()) } }
        val ssl = SSLContext.getInstance("TLS").apply { init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "storepass".toCharArray()) }.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { exchange -> synchronized(this) { runCatching { handle(exchange) }.onFailure { send(exchange, 500, JSONObject().put("message", "서버 오류: $it")) } } }
        server.start()
        return server.address.port
    }

    private fun handle(exchange: HttpExchange) {
        val cookie = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }.map { it.trim() }.firstOrNull { it.startsWith("SID=") }?.removePrefix("SID=")
        val id = cookie?.takeIf(sessions::containsKey) ?: hex(16).also { sessions[it] = Session(); exchange.responseHeaders.add("Set-Cookie", "SID=$it; Path=/; Secure; HttpOnly") }
        val session = sessions.getValue(id)
        val query = form(exchange.requestURI.rawQuery.orEmpty())
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val base = "https://${exchange.requestHeaders.getFirst("Host")}"
        when (exchange.requestURI.path) {
            "/shop/app/products.php" -> send(exchange, 200, JSONObject().put("items", JSONArray(catalog(base).map { p -> JSONObject(p, arrayOf("id", "name", "price", "original_price", "sold_out")).put("image", p.getJSONArray("images").getString(0)) })))
            "/shop/app/product.php" -> product(base, query["it_id"])?.let { send(exchange, 200, it) } ?: refuse(exchange, 404, "상품을 찾을 수 없습니다.")
            "/shop/app/cart.php" -> cart(session, JSONObject(body))?.let { refuse(exchange, 400, it) } ?: send(exchange, 200, JSONObject().put("ok", true))
            "/shop/app/feedback.php" -> feedback(session, JSONObject(body))?.let { refuse(exchange, 400, it) } ?: send(exchange, 200, JSONObject().put("ok", true))
            "/shop/orderform.php" -> orderForm(exchange, session, query["od_country"].orEmpty())
            "/shop/app/quote.php" -> quote(exchange, session, JSONObject(body))
            "/shop/orderformupdate.php" -> order(exchange, session, form(body))
            "/shop/app/payment.php" -> session.orders[query["od_id"]]?.let { send(exchange, 200, JSONObject().put("status", it.status).put("retry_eligible", it.status == "requires_payment_method")) } ?: refuse(exchange, 404, "주문을 찾을 수 없습니다.")
            else -> image(exchange)
        }
    }

    private fun catalog(base: String) = listOf(
        JSONObject().put("id", "1001").put("name", "데일리 리페어 세럼").put("summary", "가볍게 스며드는 데일리 세럼").put("price", 24000).put("original_price", 30000)
            .put("stock", 20).put("minimum_quantity", 1).put("maximum_quantity", 5).put("sold_out", false).put("shipping_summary", "3,000원 · 2만원 이상 무료")
            .put("images", JSONArray(listOf("$base/data/item/serum.png", "$base/data/item/serum-side.png")))
            .put("option_groups", JSONArray(listOf("용량")))
            .put("variants", JSONArray(listOf(
                JSONObject().put("id", "v30").put("labels", JSONArray(listOf("30ml"))).put("name", "30ml").put("price_delta", 0).put("stock", 10),
                JSONObject().put("id", "v50").put("labels", JSONArray(listOf("50ml"))).put("name", "50ml").put("price_delta", 8000).put("stock", 2),
                JSONObject().put("id", "v100").put("labels", JSONArray(listOf("100ml"))).put("name", "100ml").put("price_delta", 20000).put("stock", 0),
            )))
            .put("supply_options", JSONArray(listOf(JSONObject().put("id", "s1").put("name", "여행용 파우치").put("price_delta", 3000).put("stock", 3))))
            .put("description", "피부 장벽을 지켜 주는 세럼입니다.").put("shipping_policy", "출고 후 7일 이내 교환·반품할 수 있습니다."),
        JSONObject().put("id", "1002").put("name", "핸드크림 듀오").put("summary", "").put("price", 12000).put("original_price", 12000)
            .put("stock", 50).put("minimum_quantity", 2).put("maximum_quantity", 0).put("sold_out", false).put("shipping_summary", "3,000원")
            .put("images", JSONArray(listOf("$base/data/item/hand.png"))).put("option_groups", JSONArray()).put("variants", JSONArray()).put("supply_options", JSONArray())
            .put("description", "두 가지 향의 핸드크림 세트입니다.").put("shipping_policy", "출고 후 7일 이내 교환·반품할 수 있습니다."),
        JSONObject().put("id", "1003").put("name", "기프트 세트").put("summary", "").put("price", 58000).put("original_price", 58000)
            .put("stock", 0).put("minimum_quantity", 1).put("maximum_quantity", 0).put("sold_out", true).put("shipping_summary", "무료")
            .put("images", JSONArray(listOf("$base/data/item/gift.png"))).put("option_groups", JSONArray()).put("variants", JSONArray()).put("supply_options", JSONArray())
            .put("description", "선물 포장 세트입니다.").put("shipping_policy", "주문 제작 상품은 교환할 수 없습니다."),
    )

    private fun product(base: String, id: String?) = catalog(base).firstOrNull { it.getString("id") == id }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** Null when the line goes into the cart, else why not. */
    private fun cart(session: Session, payload: JSONObject): String? {
        val product = product("", payload.optString("product_id")) ?: return "상품을 찾을 수 없습니다."
        if (product.getBoolean("sold_out")) return "품절된 상품입니다."
        val variants = product.getJSONArray("variants").objects()
        val variant = variants.firstOrNull { it.getString("id") == payload.optString("option_id") }
        if (variants.isNotEmpty() && variant == null) return "필수 옵션을 선택해 주세요."
        val ids = payload.optJSONArray("supply_ids")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty()
        val supplies = product.getJSONArray("supply_options").objects().filter { it.getString("id") in ids }
        if (supplies.size != ids.toSet().size) return "추가 구성을 다시 선택해 주세요."
        val quantity = payload.optInt("quantity")
        val maximum = product.getInt("maximum_quantity").takeIf { it > 0 } ?: 999
        val limit = (listOf(999, maximum, variant?.getInt("stock") ?: product.getInt("stock")) + supplies.map { it.getInt("stock") }).min()
        if (quantity < product.getInt("minimum_quantity") || quantity > limit) return "재고가 부족합니다. 현재 최대 ${limit}개까지 주문할 수 있습니다."
        val line = Line(product, variant, supplies, quantity)
        if (payload.optBoolean("buy_now")) { session.buyNow = line; return null }
        // The cart counts what it already holds of the same product and option.
        val held = session.cart.filter { it.product.getString("id") == product.getString("id") && it.variant?.getString("id") == variant?.getString("id") }.sumOf { it.quantity }
        if (held + quantity > limit) return "장바구니에 담긴 ${held}개를 포함해 최대 ${limit}개까지 담을 수 있습니다."
        session.cart += line
        return null
    }

    private fun feedback(session: Session, payload: JSONObject): String? {
        val productId = payload.optString("product_id")
        if (product("", productId) == null) return "상품을 찾을 수 없습니다."
        if (payload.optString("title").isBlank() || payload.optString("content").isBlank()) return "제목과 내용을 입력해 주세요."
        return when (payload.optString("kind")) {
            "review" -> if (payload.optInt("rating") !in 1..5) "별점을 선택해 주세요." else if (session.orders.values.none { it.productId == productId }) "이 상품을 주문한 내역이 있어야 후기를 작성할 수 있습니다." else null
            "inquiry", "support" -> null
            else -> "문의 종류를 확인해 주세요."
        }
    }

    private fun orderForm(exchange: HttpExchange, session: Session, country: String) {
        val line = session.buyNow
        val cost = shipping[country]
        if (line == null || cost == null) return send(exchange, 200, "<html><body><p>주문할 상품이 없습니다.</p></body></html>")
        val fields = mapOf("g5_checkout_id" to (1..14).joinToString("") { random.nextInt(10).toString() }.trimStart('0').ifEmpty { "1" }, "g5_checkout_nonce" to hex(24), "ws_stripe_nonce" to hex(16),
            "od_price" to line.amount.toString(), "od_send_cost" to cost.toString(), "od_send_cost2" to "0")
        session.checkout = fields
        send(exchange, 200, "<html><body><form name=\"forderform\" method=\"post\" action=\"/shop/orderformupdate.php\">" +
            fields.entries.joinToString("") { (k, v) -> "<input type=\"hidden\" name=\"$k\" value=\"$v\">" } + "<input type=\"text\" name=\"od_memo\" value=\"\"></form></body></html>")
    }

    private fun quote(exchange: HttpExchange, session: Session, payload: JSONObject) {
        val checkout = session.checkout
        val line = session.buyNow
        val country = payload.optJSONObject("address")?.optString("country").orEmpty()
        val cost = shipping[country]
        if (checkout == null || line == null || cost == null || payload.optString("g5_checkout_id") != checkout["g5_checkout_id"]) return refuse(exchange, 409, "주문서가 바뀌었습니다. 다시 열어 주세요.")
        send(exchange, 200, JSONObject().put("country", country).put("currency", "KRW").put("confirmed", true)
            .put("subtotal", line.amount).put("shipping", cost).put("additional", 0).put("total", line.amount + cost))
    }

    private fun order(exchange: HttpExchange, session: Session, fields: Map<String, String>) {
        val checkout = session.checkout
        val line = session.buyNow
        val cost = shipping[fields["od_country"]]
        if (checkout == null || line == null || cost == null || listOf("g5_checkout_id", "g5_checkout_nonce", "ws_stripe_nonce").any { fields[it] != checkout[it] }) return refuse(exchange, 409, "주문서가 만료되었습니다. 다시 시도해 주세요.")
        if (fields["od_price"] != line.amount.toString() || fields["od_send_cost"] != cost.toString() || fields["od_name"].isNullOrBlank() || fields["od_b_addr1"].isNullOrBlank()) return refuse(exchange, 400, "주문 내용을 확인해 주세요.")
        session.checkout = null
        val id = checkout.getValue("g5_checkout_id")
        session.orders[id] = Order(line.product.getString("id"), "requires_payment_method")
        send(exchange, 200, JSONObject().put("created", true).put("order_id", id).put("status", "pending_payment").put("client_secret", "pi_${id}_secret_${hex(12)}"))
    }

    private fun image(exchange: HttpExchange) {
        val name = Regex("/data/item/([a-z0-9-]+)\\.png").matchEntire(exchange.requestURI.path)?.groupValues?.get(1) ?: return refuse(exchange, 404, "없는 주소입니다.")
        val picture = BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().apply { color = Color(Color.HSBtoRGB((name.hashCode() and 0xff) / 255f, 0.45f, 0.85f)); fillRect(0, 0, 240, 240); dispose() }
        val bytes = ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
        exchange.responseHeaders.add("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun refuse(exchange: HttpExchange, code: Int, message: String) = send(exchange, code, JSONObject().put("message", message))

    private fun send(exchange: HttpExchange, code: Int, body: Any) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", if (body is JSONObject) "application/json; charset=utf-8" else "text/html; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun form(text: String) = text.split("&").filter { "=" in it }.associate { it.substringBefore("=").let { k -> URLDecoder.decode(k, "UTF-8") } to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun hex(bytes: Int) = ByteArray(bytes).also(random::nextBytes).joinToString("") { "%02x".format(it) }
}
