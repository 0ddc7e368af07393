/*
 * Tracks the chosen quantity, variant and add-ons, and derives the purchasable limit, the total
 * price and the first validation error.
 */
package co.kr.quarafen.app

internal data class PurchaseSelection(
    val price: Long,
    val stock: Int,
    val minimum: Int,
    val maximum: Int,
    val requiresOption: Boolean,
    var quantity: Int = minimum,
    var variant: PurchaseChoice? = null,
    val supplies: MutableList<PurchaseChoice> = mutableListOf(),
) {
    /**
     * Takes the smallest of 999, maximum (999 if not positive), the variant's or base stock, and
     * the lowest add-on stock. For example, maximum 5 and variant stock 3 give 3.
     */
    val limit: Int get() = minOf(999, if (maximum > 0) maximum else 999, variant?.stock ?: stock, supplies.minOfOrNull { it.stock } ?: 999)
    val total: Long get() = (price + (variant?.delta ?: 0L) + supplies.sumOf { it.delta }) * quantity
    /**
     * Checks run in order and only the first failure is returned. Null means the selection can be
     * bought.
     */
    val validation: String? get() = when {
        requiresOption && variant == null -> "필수 옵션을 선택해 주세요."
        limit < minimum -> "선택한 구성은 현재 품절입니다."
        quantity < minimum -> "최소 구매 수량은 ${minimum}개입니다."
        quantity > limit -> "현재 최대 ${limit}개까지 선택할 수 있습니다."
        total < 0L -> "상품 가격을 다시 확인해 주세요."
        else -> null
    }
}
