/*
 * Plain JUnit tests of the checkout's pure rules: destination validation and formatting, reading
 * the order form's fields, quote consistency, order result resolution and the mapping of payment
 * statuses. Most cases copy one good input and change a single value, so each assertion exercises
 * one rule.
 */
package co.kr.quarafen.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CheckoutDestinationTest {
    /**
     * A valid KR baseline: a lowercase country, a padded name, a region and city that KR drops,
     * and an empty detail address.
     */
    private val kr = CheckoutDestination("kr", " 김하나 ", "010-1234-5678", "06236", "CA", "Seoul", "테헤란로 1", "")
    /**
     * Normalizes against a two-code region list. Returns the thrown message, or null when the
     * destination is valid.
     */
    private fun message(destination: CheckoutDestination) = runCatching { destination.normalized(listOf("ON", "NY")) }.exceptionOrNull()?.message

    @Test
    fun eachCheckHasItsMessage() {
        assertEquals("배송 국가를 확인해 주세요.", message(kr.copy(country = "JP")))
        // "kr" is accepted but " KR" is not, so case is normalized and spaces are not trimmed.
        assertEquals("배송 국가를 확인해 주세요.", message(kr.copy(country = " KR")))
        // A "<" in the detail address and a 41-character name both fail the general content check.
        assertEquals("배송지 입력 내용을 확인해 주세요.", message(kr.copy(address2 = "<b>")))
        assertEquals("배송지 입력 내용을 확인해 주세요.", message(kr.copy(name = "가".repeat(41))))
        // An address1 that is only a space counts as missing.
        assertEquals("받는 분과 기본 주소를 입력해 주세요.", message(kr.copy(address1 = " ")))
        assertEquals("연락처를 확인해 주세요.", message(kr.copy(phone = "123456")))
        assertEquals("연락처를 확인해 주세요.", message(kr.copy(phone = "010#1234#5678")))
        assertEquals("도시와 주·지역을 선택해 주세요.", message(kr.copy(country = "US", region = "ZZ", postal = "10001")))
        assertEquals("도시와 주·지역을 선택해 주세요.", message(kr.copy(country = "US", region = "ny", city = "", postal = "10001")))
        // A four-digit KR code fails. For CA, a code starting with D is refused even in the usual
        // shape.
        assertEquals("배송 국가에 맞는 우편번호를 입력해 주세요.", message(kr.copy(postal = "0623")))
        assertEquals("배송 국가에 맞는 우편번호를 입력해 주세요.", message(kr.copy(country = "CA", region = "ON", postal = "D1A 0B1")))
    }

    @Test
    fun krDropsRegionAndCityCaSpacesItsPostalAndOrderFieldsSplitTheKrZip() {
        // Passes with an empty region list because KR drops region and city.
        val home = kr.normalized(emptyList())
        assertEquals(Triple("김하나", "", ""), Triple(home.name, home.region, home.city))
        // Lines are name, address1, postal and country; the empty detail address adds no line.
        assertEquals("김하나\n테헤란로 1\n06236\nKR", home.printable())
        val fields = home.orderFields()
        // The five-digit KR code 06236 is split into "062" and "36", and both the orderer and the
        // recipient fields get the halves.
        assertEquals(listOf("062", "36", "062", "36", "김하나"), listOf(fields["od_zip1"], fields["od_zip2"], fields["od_b_zip1"], fields["od_b_zip2"], fields["od_b_name"]))
        val ca = kr.copy(country = "ca", region = "on", postal = "k1a0b1").normalized(listOf("ON"))
        // "k1a0b1" becomes uppercase with a space after the third character. The third printable
        // line is "city, region postal".
        assertEquals("K1A 0B1" to "Seoul, ON K1A 0B1", ca.postal to ca.printable().lines()[2])
        // The split applies to KR only; CA gets empty halves.
        assertEquals("" to "", ca.orderFields().let { it["od_zip1"] to it["od_zip2"] })
        assertEquals("K1A 0B1", kr.copy(country = "CA", region = "ON", postal = "K1A 0B1").normalized(listOf("ON")).postal)
    }
}

class CheckoutFormParserTest {
    /**
     * The required hidden inputs, written with mixed-case tags and unquoted and single-quoted
     * values. The last test renames od_send_cost to make one of them missing.
     */
    private val hidden = """<input type="hidden" name="ws_stripe_nonce" value="s"><INPUT TYPE=hidden name='g5_checkout_id' value=12>
        <input type="hidden" name="g5_checkout_nonce" value="n"><input type="hidden" name="od_price" value="1"><input type="hidden" name="od_send_cost" value="0">"""

    @Test
    fun readsHiddenAndCheckedInputsOfTheFirstOrderFormWithEntities() {
        // The search form comes first and is skipped, and the second forderform is ignored. The
        // text input and the unchecked radio are left out, while the checked checkbox and radio
        // are kept.
        val html = """<form name="search"><input type="hidden" name="q" value="x"></form><form id="f" name="forderform">$hidden
            <input type="text" name="od_memo" value="typed"><input type="checkbox" name="agree" value="1" checked><input type="radio" name="pay" value="card"><input type="radio" name="ship" value="air" checked="checked">
            <input type="hidden" name="title" value="A&amp;B &lt;&#x41;&#66;&#39;&quot; &nbsp; &#99999999;"><input type="hidden" name="od_price" value="2"></form>
            <form name="forderform"><input type="hidden" name="late" value="1"></form>"""
        val fields = CheckoutFormParser.parse(html)!!
        // Keys follow first appearance: od_price keeps its early position even though its later
        // value, 2, replaces the first.
        assertEquals(listOf("ws_stripe_nonce", "g5_checkout_id", "g5_checkout_nonce", "od_price", "od_send_cost", "agree", "ship", "title"), fields.keys.toList())
        // Named, decimal and hex entities are decoded, while &nbsp; and an out-of-range numeric
        // entity stay as written.
        assertEquals("A&B <AB'\" &nbsp; &#99999999;", fields["title"])
        assertEquals("12" to "2", fields["g5_checkout_id"] to fields["od_price"])
    }

    @Test
    fun aMissingFormOrRequiredKeyGivesNull() {
        // Without a forderform, parse returns null; with one required key missing, it also returns
        // null.
        assertNull(CheckoutFormParser.parse("<form name=\"other\">$hidden</form>"))
        assertNull(CheckoutFormParser.parse("<form name=\"forderform\">${hidden.replace("od_send_cost", "od_send")}</form>"))
    }
}

class CheckoutQuoteCheckTest {
    /**
     * Consistent with the default quote: 10000 + 3000 + 0 = 13000. The nonce is 48 lowercase
     * characters.
     */
    private val fields = mapOf("od_price" to "10000", "od_send_cost" to "3000", "od_send_cost2" to "0", "g5_checkout_id" to "123", "g5_checkout_nonce" to "ab".repeat(24), "ws_stripe_nonce" to "s")
    /**
     * Defaults describe a passing KR quote, and each argument changes one condition.
     */
    private fun valid(country: String = "KR", currency: String = "KRW", confirmed: Boolean = true, subtotal: Long = 10000, shipping: Long = 3000, additional: Long = 0, total: Long = 13000, fields: Map<String, String> = this.fields) =
        CheckoutQuoteCheck.valid(country, "KR", currency, confirmed, subtotal, shipping, additional, total, fields)

    @Test
    fun everyConditionMustHold() {
        assertTrue(valid())
        // In order, the failing cases are: country mismatch, another currency, an unconfirmed
        // quote, a very large subtotal, negative shipping, a zero subtotal, a total off by one, a
        // leading zero in od_price, a missing od_send_cost2, a non-digit checkout id, an uppercase
        // nonce, and a blank stripe nonce. The index in the assertion message names the case that
        // passed when it should not.
        listOf(valid(country = "US"), valid(currency = "USD"), valid(confirmed = false), valid(subtotal = 100_000_000, total = 100_003_000), valid(shipping = -1, total = 9999),
            valid(subtotal = 0, shipping = 999, total = 999, fields = fields + ("od_price" to "0") + ("od_send_cost" to "999")), valid(total = 13001),
            valid(fields = fields + ("od_price" to "010000")), valid(fields = fields - "od_send_cost2"), valid(fields = fields + ("g5_checkout_id" to "12a")),
            valid(fields = fields + ("g5_checkout_nonce" to "AB".repeat(24))), valid(fields = fields + ("ws_stripe_nonce" to " "))).forEachIndexed { i, it -> assertFalse("$i", it) }
    }
}

class NativeOrderResultTest {
    @Test
    fun paymentNeedsCreationTheSameIdAndPendingPayment() {
        assertEquals(NativeOrderResult("42", true), NativeOrderResult.resolve("42", true, "42", "pending_payment"))
        assertEquals(NativeOrderResult("42", false), NativeOrderResult.resolve("42", false, "42", "pending_payment"))
        assertEquals(NativeOrderResult("42", false), NativeOrderResult.resolve("42", true, "43", "pending_payment"))
        assertEquals(NativeOrderResult("42", false), NativeOrderResult.resolve("42", true, "42", "paid"))
        // An id that is not all digits, or one that is 31 digits long, resolves to an empty id.
        assertEquals(NativeOrderResult("", false), NativeOrderResult.resolve("4x", true, "4x", "pending_payment"))
        assertEquals(NativeOrderResult("", false), NativeOrderResult.resolve("1".repeat(31), true, "1".repeat(31), "pending_payment"))
    }
}

class PaymentRecoveryTest {
    @Test
    fun statusesMapAndOnlyUnpaidWithServerConsentRetries() {
        mapOf("paid" to PaymentRecovery.PAID, "requires_action" to PaymentRecovery.UNPAID, "not_started" to PaymentRecovery.UNPAID, "succeeded" to PaymentRecovery.PENDING,
            "processing" to PaymentRecovery.PENDING, "canceled" to PaymentRecovery.CANCELED, "failed" to PaymentRecovery.UNKNOWN, null to PaymentRecovery.UNKNOWN)
            .forEach { (status, recovery) -> assertEquals("$status", recovery, PaymentRecovery.fromServer(status)) }
        // Only UNPAID can be retried, and only when the server agrees.
        assertEquals(listOf(true, false, false), listOf(PaymentRecovery.UNPAID.canRetry(true), PaymentRecovery.UNPAID.canRetry(false), PaymentRecovery.PENDING.canRetry(true)))
    }
}
