/*
 * One selectable option or add-on, with its per-unit price delta and its stock.
 */
package co.kr.quarafen.app

internal data class PurchaseChoice(
    val id: String,
    val title: String,
    val delta: Long,
    val stock: Int,
)
