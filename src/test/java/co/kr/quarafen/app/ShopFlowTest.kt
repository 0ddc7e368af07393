/*
 * Drives MainActivity under Robolectric against the stub store through Host. Each test opens a
 * product from the catalog tab, then works its detail tabs, purchase sheet, order form and
 * feedback sheets by tapping visible texts. Every step that waits on the store goes through
 * Host.until, which idles the main looper until the screen shows the answer. Sheets are found as
 * the latest shown dialog, so each step depends on the order in which dialogs open.
 */
package co.kr.quarafen.app

import android.app.Dialog
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import co.kr.quarafen.stub.Host
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ShopFlowTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly launched activity and
     * a fresh store session cookie state.
     */
    private val activity = Host.launch().get()
    private val root: View get() = activity.window.decorView

    private fun open(name: String): NativeProductDetailView {
        activity.findViewById<View>(R.id.nav_catalog).performClick()
        Host.until { Host.find(root, name) != null }
        (Host.find(root, name)!!.parent as View).performClick()
        Host.until { Host.views(root, NativeProductDetailView::class.java).isNotEmpty() }
        return Host.views(root, NativeProductDetailView::class.java).single()
    }

    private fun tap(view: View, text: String) = assertTrue(Host.find(view, text)!!.performClick())
    /**
     * The latest dialog is taken as the current sheet and must already be showing. Asking before
     * the sheet opens returns the previous dialog, or fails here.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    @Test
    fun detailFillsItsTabsOpensTheCartAndShowsAPhotoFullSize() {
        val detail = open("데일리 리페어 세럼")
        assertTrue(Host.texts(detail.panel).contains("피부 장벽을 지켜 주는 세럼입니다."))
        Host.views(detail, TabLayout::class.java).single().getTabAt(3)!!.select()
        // Tab 3 replaces the description checked above with the product's shipping policy text
        // alone.
        assertEquals(listOf("출고 후 7일 이내 교환·반품할 수 있습니다."), Host.texts(detail.panel))
        val photo = Host.views(detail, ImageView::class.java).first { it.contentDescription?.startsWith("상품 사진 1") == true }
        Host.until { photo.drawable != null }
        photo.performClick()
        assertNotNull(Host.views(sheet().window!!.decorView, ImageView::class.java).single().drawable)
        @Suppress("DEPRECATION") activity.onBackPressed()
        // Back leaves the detail view; the catalog's other product name showing again marks the
        // return.
        Host.until { Host.find(root, "핸드크림 듀오") != null }
        open("데일리 리페어 세럼")
        Host.views(root, ImageButton::class.java).single { it.contentDescription == "장바구니" }.performClick()
        // The cart button loads the cart page into a WebView instead of a native screen, and the
        // exact URL is checked.
        assertEquals("https://storefront.example/shop/cart.php", shadowOf(Host.views(root, WebView::class.java).single()).lastLoadedUrl)
    }

    @Test
    fun purchaseSheetPutsTheSelectionInTheCartAndShowsTheStoresRefusal() {
        val detail = open("데일리 리페어 세럼")
        tap(detail, "구매하기")
        val first = sheet()
        var purchase = first.window!!.decorView
        assertTrue(Host.texts(purchase).contains("필수 옵션을 선택해 주세요."))
        tap(purchase, "30ml")
        tap(purchase, "장바구니 담기")
        // A successful add closes the sheet; the second purchase below opens a new one.
        Host.until { !first.isShowing }
        tap(detail, "구매하기")
        purchase = sheet().window!!.decorView
        tap(purchase, "30ml")
        // With 30ml in the cart once, four taps take the quantity from 1 to 5, which is the
        // serum's limit, so + is disabled. The store then counts the 1 already held: 1 + 5 = 6 >
        // 5, and it refuses with the message awaited below.
        repeat(4) { tap(purchase, "+") }
        assertFalse(Host.find(purchase, "+")!!.isEnabled)
        tap(purchase, "장바구니 담기")
        Host.until { "장바구니에 담긴 1개를 포함해 최대 5개까지 담을 수 있습니다." in Host.texts(purchase) }
        // The store's refusal is shown inside the sheet, which stays open.
        assertTrue(sheet().isShowing)
    }

    /**
     * Opens the purchase sheet, picks the option if one is given, goes to the order form and taps
     * pay. Fields are filled with values by position; zip stops at the shorter list, so extra
     * fields stay empty. The form is returned so callers can read refusals shown in it.
     */
    private fun destination(detail: View, option: String?, vararg values: String): View {
        tap(detail, "구매하기")
        val purchase = sheet()
        option?.let { tap(purchase.window!!.decorView, it) }
        tap(purchase.window!!.decorView, "주문서로 이동")
        // The order form counts as open once the latest dialog is no longer the purchase sheet.
        Host.until { ShadowDialog.getLatestDialog() != purchase }
        val form = sheet().window!!.decorView
        Host.views(form, EditText::class.java).zip(values).forEach { (field, value) -> field.setText(value) }
        tap(form, "결제하기")
        return form
    }

    @Test
    fun feedbackSheetsSendToTheStoreAndShowItsRefusal() {
        val detail = open("핸드크림 듀오")
        // Selects the given detail tab, opens its form from the panel, fills every text field with
        // the same text and submits. The form is returned still open or closing.
        fun send(tab: Int, button: String): Dialog {
            Host.views(detail, TabLayout::class.java).single().getTabAt(tab)!!.select()
            tap(detail.panel, button)
            val form = sheet()
            Host.views(form.window!!.decorView, EditText::class.java).forEach { it.setText("향이 좋아요") }
            tap(form.window!!.decorView, "등록")
            return form
        }
        val refused = send(1, "후기 작성")
        // This session has no order for this product yet, so the review is refused and the message
        // stays in the sheet.
        Host.until { "이 상품을 주문한 내역이 있어야 후기를 작성할 수 있습니다." in Host.texts(refused.window!!.decorView) }
        refused.dismiss()
        // Placing an order for this product in the same session lets the next review through; the
        // product has no options, so none is picked.
        destination(detail, null, "김하나", "010-1234-5678", "06236", "", "", "서울 강남구 테헤란로 1", "101호")
        Host.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val review = send(1, "후기 작성")
        Host.until { !review.isShowing }
        val inquiry = send(2, "1:1 문의")
        assertTrue("1:1 문의 작성" in Host.texts(inquiry.window!!.decorView))
        Host.until { !inquiry.isShowing }
    }

    @Test
    fun checkoutGoesFromTheDestinationToTheServersPaymentStatusAndRetries() {
        destination(open("데일리 리페어 세럼"), "30ml", "김하나", "010-1234-5678", "06236", "", "", "서울 강남구 테헤란로 1", "101호")
        Host.until { ShadowAlertDialog.getLatestAlertDialog() != null }
        val status = ShadowAlertDialog.getLatestAlertDialog()
        // A new order's payment status comes back unpaid and is shown with the UNPAID title.
        assertEquals(PaymentRecovery.UNPAID.title, shadowOf(status).title)
        // The message ends with the destination: name, the two address lines joined, the postal
        // code, and the country KR.
        assertTrue(shadowOf(status).message.endsWith("김하나\n서울 강남구 테헤란로 1 101호\n06236\nKR"))
        // Retrying leads to another status alert; the stub order is still unpaid, so it again
        // carries the UNPAID title.
        assertTrue(status.getButton(android.content.DialogInterface.BUTTON_POSITIVE).run { text == "다시 결제" && performClick() })
        Host.until { ShadowAlertDialog.getLatestAlertDialog() != status }
        assertEquals(PaymentRecovery.UNPAID.title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun aRefusedDestinationShowsItsMessageInTheSheet() {
        // A phone number of "12" is refused, with the message shown in the form itself.
        val form = destination(open("데일리 리페어 세럼"), "30ml", "김하나", "12", "06236", "", "", "서울 강남구 테헤란로 1", "")
        assertTrue("연락처를 확인해 주세요." in Host.texts(form))
        // No payment status alert was ever opened, so the order never went ahead.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
    }
}
