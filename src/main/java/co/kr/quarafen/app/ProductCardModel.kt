/*
 * Holds the display fields of one product card, read from a JSON object.
 */
package co.kr.quarafen.app

import org.json.JSONObject

internal data class ProductCardModel(
    val id: String,
    val name: String,
    val image: String,
    val price: Long,
    val original: Long,
    val soldOut: Boolean,
) {
    companion object {
        /**
         * The opt getters mean a missing key gives "", 0 or false instead of throwing. The
         * original price comes from the original_price key.
         */
        fun from(value: JSONObject): ProductCardModel = ProductCardModel(
            id = value.optString("id"),
            name = value.optString("name"),
            image = value.optString("image"),
            price = value.optLong("price"),
            original = value.optLong("original_price"),
            soldOut = value.optBoolean("sold_out"),
        )
    }
}
