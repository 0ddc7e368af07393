/*
 * Checks a create-order response and decides which order id to keep and whether payment may start.
 */
package co.kr.quarafen.app

data class NativeOrderResult(val orderId: String, val canStartPayment: Boolean) {
    companion object {
        /**
         * For example, "123" with created true, response id "123" and "pending_payment" gives
         * ("123", true), while a non-digit id gives ("", false).
         */
        fun resolve(expectedId: String, created: Boolean, responseId: String?, status: String?) =
            NativeOrderResult(expectedId.takeIf { it.matches(Regex("[0-9]{1,30}")) }.orEmpty(), expectedId.matches(Regex("[0-9]{1,30}")) && created && responseId == expectedId && status == "pending_payment")
    }
}
