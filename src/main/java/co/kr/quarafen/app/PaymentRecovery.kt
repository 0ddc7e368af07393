/*
 * Maps a server payment status string to one of five recovery states, each with a Korean title and
 * detail text, and decides whether paying again is offered.
 */
package co.kr.quarafen.app

internal enum class PaymentRecovery(val title: String, val detail: String) {
    PAID("결제가 확인됐어요", "서버에서 결제와 주문 반영을 확인했습니다. 주문·배송 내역에서 진행 상황을 확인하세요."),
    UNPAID("결제를 이어서 진행할 수 있어요", "아직 결제가 완료되지 않았습니다. 새 주문을 만들지 않고 아래의 동일 주문으로 결제를 이어가세요."),
    PENDING("결제 결과를 확인하고 있어요", "결제 처리 또는 주문 반영이 진행 중입니다. 중복 결제를 피하려면 다시 구매하지 말고 잠시 후 상태를 확인하세요."),
    CANCELED("결제 요청이 취소됐어요", "이 결제 요청은 서버에서 취소된 것으로 확인됐습니다. 주문 상태와 다음 진행 방법은 주문 조회에서 확인하세요."),
    UNKNOWN("결제 상태를 확인해 주세요", "결제 완료 여부를 아직 확인하지 못했습니다. 다시 구매하지 말고 이 주문의 상태를 먼저 확인하세요.");
    /**
     * Retry is offered only for UNPAID and only when the server also reports the order as
     * eligible. Every other state returns false.
     */
    fun canRetry(serverEligible: Boolean): Boolean = this == UNPAID && serverEligible
    companion object {
        /**
         * Matching is exact and case-sensitive. Null or any unlisted value becomes UNKNOWN, and
         * "succeeded" maps to PENDING because only "paid" counts as PAID.
         */
        fun fromServer(value: String?): PaymentRecovery = when (value) {
            "paid" -> PAID
            "not_started", "requires_payment_method", "requires_action", "requires_confirmation" -> UNPAID
            "processing", "requires_capture", "succeeded" -> PENDING
            "canceled" -> CANCELED
            else -> UNKNOWN
        }
    }
}
