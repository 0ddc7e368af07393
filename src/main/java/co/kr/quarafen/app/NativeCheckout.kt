/*
 * Runs checkout as a chain of store calls, each started from the previous call's callback on the
 * main thread. The destination typed into the sheet is checked by CheckoutDestination.normalized.
 * The order form page is then fetched and its hidden fields parsed. A quote is posted and checked
 * against those fields and the destination, and the order is posted form-encoded and resolved by
 * NativeOrderResult. Payment follows through PaymentSheet, and the server's status, mapped by
 * PaymentRecovery, decides the final dialog. From the tap until a failure or a created order, the
 * button is disabled and the sheet cannot be cancelled.
 */
package co.kr.quarafen.app

import android.app.AlertDialog
import android.graphics.Color
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.stripe.android.paymentsheet.PaymentSheet
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Checkout after a buy-now: destination, order form, quote check, order, payment, and the
 * server's payment status with its recovery. Errors before payment show in the destination sheet.
 */
internal class NativeCheckout(private val activity: MainActivity) {
    /**
     * Belongs to one checkout; fail writes its messages into this sheet until the order is
     * created.
     */
    private val sheet = BottomSheetDialog(activity)
    /**
     * Hidden until fail shows it; busy(true) hides it again for the next attempt.
     */
    private val error = TextView(activity).apply { setTextColor(Color.rgb(180, 35, 35)); visibility = View.GONE }
    /**
     * Disabled while busy, so one tap starts one chain.
     */
    private val next = Button(activity).apply { text = "결제하기"; isAllCaps = false }

    fun start() {
        val form = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 48, 48, 56) }
        form.addView(TextView(activity).apply { text = "배송지 입력"; textSize = 24f; setTextColor(Color.rgb(27, 39, 57)) })
        val country = Spinner(activity).apply { adapter = ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, listOf("KR", "US", "CA")); contentDescription = "배송 국가" }
        form.addView(country)
        // Order matters: v[0] to v[6] are passed to CheckoutDestination in this order, so
        // inserting a field shifts every later value.
        val fields = listOf("받는 분", "연락처", "우편번호", "주·지역 (US, CA)", "도시 (US, CA)", "기본 주소", "상세 주소").map { label -> EditText(activity).apply { hint = label; setSingleLine(true) }.also(form::addView) }
        form.addView(error)
        form.addView(next)
        next.setOnClickListener {
            val v = fields.map { it.text.toString() }
            val code = country.selectedItem.toString()
            val destination = try {
                // US is checked against the state list, CA against the province list, and any
                // other country, such as KR, against an empty list. normalized reports a bad value
                // by throwing IllegalArgumentException with a message for the user.
                CheckoutDestination(code, v[0], v[1], v[2], v[3], v[4], v[5], v[6]).normalized(if (code == "US") US_STATES else if (code == "CA") CA_PROVINCES else emptyList())
            } catch (e: IllegalArgumentException) { return@setOnClickListener fail(e.message) }
            busy(true)
            orderForm(destination)
        }
        sheet.setContentView(ScrollView(activity).apply { addView(form) })
        sheet.show()
    }

    private fun orderForm(destination: CheckoutDestination) = activity.request("/shop/orderform.php?od_country=${destination.country}") { code, html ->
        val fields = CheckoutFormParser.parse(html).takeIf { code == 200 } ?: return@request fail("주문서를 불러오지 못했습니다.")
        // The quote request carries the form's fields plus the destination as a nested "address"
        // object.
        val body = JSONObject(fields).put("address", JSONObject(destination.addressMap()))
        activity.request("/shop/app/quote.php", body.toString()) { quoteCode, text ->
            activity.failure(quoteCode, text)?.let { return@request fail(it) }
            val quote = JSONObject(text)
            // Every condition must hold; the CheckoutQuoteCheck tests list the cases that fail.
            if (!CheckoutQuoteCheck.valid(quote.optString("country"), destination.country, quote.optString("currency"), quote.optBoolean("confirmed"), quote.optLong("subtotal"), quote.optLong("shipping"), quote.optLong("additional"), quote.optLong("total"), fields)) return@request fail("결제 금액을 확인하지 못했습니다. 주문서를 다시 열어 주세요.")
            // The order is built from the form's fields, not from the quote's amounts.
            order(destination, fields)
        }
    }

    private fun order(destination: CheckoutDestination, fields: Map<String, String>) {
        // On a key present in both maps, the destination's value wins, because the right side of +
        // overrides. Keys and values are URL-encoded, so "a b" becomes "a+b" and "&" becomes
        // "%26".
        val body = (fields + destination.orderFields()).entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(v, "UTF-8") }
        activity.request("/shop/orderformupdate.php", body, "application/x-www-form-urlencoded") { code, text ->
            activity.failure(code, text)?.let { return@request fail(it) }
            val answer = JSONObject(text)
            // Per the tests, payment may start only when the order was created, order_id equals
            // the form's checkout id, and the status is pending_payment.
            val result = NativeOrderResult.resolve(fields.getValue("g5_checkout_id"), answer.optBoolean("created"), answer.optString("order_id"), answer.optString("status"))
            if (!result.canStartPayment) return@request fail("주문을 만들지 못했습니다. 주문 내역을 확인해 주세요.")
            // The sheet closes only here, so every earlier failure leaves the user's input in
            // place.
            sheet.dismiss()
            pay(destination, result.orderId, answer.optString("client_secret"))
        }
    }

    // Whatever the payment UI answers, the server's status decides what the user is told.
    private fun pay(destination: CheckoutDestination, orderId: String, clientSecret: String): Unit = payment.present(clientSecret) {
        // A retry calls pay again from a dialog button. This is a new callback, not a deeper call
        // stack.
        activity.request("/shop/app/payment.php?od_id=$orderId") { code, text ->
            val status = if (code == 200) JSONObject(text) else JSONObject()
            // A missing status becomes null, which maps to UNKNOWN.
            val recovery = PaymentRecovery.fromServer(status.optString("status").ifEmpty { null })
            // The shipping address is shown under the outcome.
            AlertDialog.Builder(activity).setTitle(recovery.title).setMessage(recovery.detail + "\n\n" + destination.printable()).setNegativeButton("닫기", null)
                .apply { if (recovery.canRetry(status.optBoolean("retry_eligible"))) setPositiveButton("다시 결제") { _, _ -> pay(destination, orderId, clientSecret) } }
                .show()
        }
    }

    /**
     * While busy, the sheet cannot be dismissed, so a call in flight always has its sheet to
     * report to.
     */
    private fun busy(on: Boolean) { next.isEnabled = !on; sheet.setCancelable(!on); if (on) error.visibility = View.GONE }

    private fun fail(message: String?) {
        busy(false)
        // A null message, such as from an exception that has none, shows as empty text.
        error.text = message
        error.visibility = View.VISIBLE
    }

    companion object {
        /**
         * One PaymentSheet shared by every checkout.
         */
        private val payment = PaymentSheet()
        /**
         * 51 two-letter codes, including DC.
         */
        val US_STATES = "AL AK AZ AR CA CO CT DE DC FL GA HI ID IL IN IA KS KY LA ME MD MA MI MN MS MO MT NE NV NH NJ NM NY NC ND OH OK OR PA RI SC SD TN TX UT VT VA WA WV WI WY".split(" ")
        /**
         * 13 codes. normalized accepts "on" against a list holding "ON", so lowercase input still
         * matches.
         */
        val CA_PROVINCES = "AB BC MB NB NL NS NT NU ON PE QC SK YT".split(" ")
    }
}
