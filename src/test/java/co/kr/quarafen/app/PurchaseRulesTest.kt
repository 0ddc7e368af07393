/*
 * Tests the purchase rules: PurchaseSelection's quantity limit, the order in which its validation
 * reports failures, and how ProductCardModel.from reads product JSON. The selection tests run on
 * the plain JVM. The card test runs under Robolectric, whose Android classes include a working
 * org.json.
 */
package co.kr.quarafen.app

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

class PurchaseSelectionTest {
    private fun choice(stock: Int, delta: Long = 0) = PurchaseChoice("c$stock", "", delta, stock)

    @Test
    fun limitIsTheSmallestOfCapMaximumVariantOrItemStockAndSupplies() {
        assertEquals(999, PurchaseSelection(100, 5000, 1, 0, false).limit)
        assertEquals(7, PurchaseSelection(100, 50, 1, 7, false).limit)
        assertEquals(5, PurchaseSelection(100, 1, 1, 0, true, variant = choice(5)).limit)
        assertEquals(3, PurchaseSelection(100, 50, 1, 0, true, variant = choice(5), supplies = mutableListOf(choice(3), choice(8))).limit)
    }

    @Test
    fun validationReportsTheFirstFailingRule() {
        val selection = PurchaseSelection(1000, 10, 2, 0, true)
        assertEquals("필수 옵션을 선택해 주세요.", selection.validation)
        selection.variant = choice(1)
        // A variant with stock 1 is reported as sold out, because that stock is below the minimum
        // of 2 given to this selection.
        assertEquals("선택한 구성은 현재 품절입니다.", selection.validation)
        selection.variant = choice(4, -500)
        selection.quantity = 1
        assertEquals("최소 구매 수량은 2개입니다.", selection.validation)
        selection.quantity = 5
        assertEquals("현재 최대 4개까지 선택할 수 있습니다.", selection.validation)
        selection.quantity = 3
        selection.supplies += choice(9, 200)
        // The total is (1000 - 500 + 200) × 3 = 2100: base price, plus the variant's change, plus
        // the supply's change, times the quantity.
        assertEquals(null to 2100L, selection.validation to selection.total)
        // A second supply of -2000 brings the unit price to 1000 - 500 + 200 - 2000 = -1300, so
        // the price rule now fails.
        selection.supplies += choice(9, -2000)
        assertEquals("상품 가격을 다시 확인해 주세요.", selection.validation)
    }
}

@RunWith(RobolectricTestRunner::class)
class ProductCardModelTest {
    @Test
    fun missingKeysGiveEmptyZeroAndFalse() {
        assertEquals(ProductCardModel("", "", "", 0, 0, false), ProductCardModel.from(JSONObject()))
        // The numeric id 7 comes back as the string "7", and the price given as the string "5"
        // comes back as the number 5.
        assertEquals(ProductCardModel("7", "n", "i", 5, 9, true), ProductCardModel.from(JSONObject("""{"id":7,"name":"n","image":"i","price":"5","original_price":9,"sold_out":true}""")))
    }
}
