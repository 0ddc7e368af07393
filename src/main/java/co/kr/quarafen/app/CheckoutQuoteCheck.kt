/*
 * Cross-checks a confirmed KRW quote against parsed checkout form fields.
 */
package co.kr.quarafen.app

object CheckoutQuoteCheck {
    /**
     * Amounts must be 0..99,999,999 with total at least 1000 and equal to the sum:
     * 50000+3000+0=53000 needs od_price "50000", od_send_cost "3000", od_send_cost2 "0".
     */
    fun valid(country: String, expectedCountry: String, currency: String, isConfirmed: Boolean, subtotal: Long, shipping: Long, additional: Long, total: Long, fields: Map<String, String>): Boolean =
        country == expectedCountry && currency == "KRW" && isConfirmed && listOf(subtotal, shipping, additional, total).all { it in 0..99_999_999 } && total >= 1000 && subtotal + shipping + additional == total && fields["od_price"] == subtotal.toString() && fields["od_send_cost"] == shipping.toString() && fields["od_send_cost2"] == additional.toString() && fields["g5_checkout_id"]?.matches(Regex("[0-9]{1,30}")) == true && fields["g5_checkout_nonce"]?.matches(Regex("[a-f0-9]{48}")) == true && fields["ws_stripe_nonce"]?.isNotBlank() == true
}
