/*
 * Finds the first form tag named forderform in an HTML page and returns, in document order, the
 * decoded values of its hidden inputs and checked checkboxes or radios. parse returns null when
 * that form is missing or any of the five checkout fields listed in required is absent.
 */
package co.kr.quarafen.app

import java.util.Locale

object CheckoutFormParser {
    private val formRegex = Regex("<form\\b(?=[^>]*\\bname\\s*=\\s*['\"]forderform['\"])[^>]*>(.*?)</form>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val inputRegex = Regex("<input\\b[^>]*>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    private val attributeRegex = Regex("""([A-Za-z_:][-A-Za-z0-9_:.]*)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s>]+))""")

    fun parse(html: String): Map<String, String>? {
        val form = formRegex.find(html)?.groupValues?.get(1) ?: return null
        val fields = linkedMapOf<String, String>()
        for (tag in inputRegex.findAll(form).map { it.value }) {
            // Attribute names are lower-cased; a repeated attribute keeps its last value, and an
            // empty quoted value falls through to "".
            val a = attributeRegex.findAll(tag).associate { m ->
                m.groupValues[1].lowercase(Locale.ROOT) to (m.groupValues[2].ifEmpty { m.groupValues[3].ifEmpty { m.groupValues[4] } })
            }
            val name = a["name"] ?: continue
            val type = (a["type"] ?: "text").lowercase(Locale.ROOT)
            val checked = Regex("""\bchecked(?:\s|/?>|=)""", RegexOption.IGNORE_CASE).containsMatchIn(tag)
            // Only hidden inputs and checked checkboxes or radios are submitted
            if (type != "hidden" && !((type == "checkbox" || type == "radio") && checked)) continue
            // A repeated input name overwrites the earlier value but keeps its first position.
            fields[name] = decodeHtml(a["value"] ?: "")
        }
        val required = listOf("ws_stripe_nonce", "g5_checkout_id", "g5_checkout_nonce", "od_price", "od_send_cost")
        return fields.takeIf { required.all(it::containsKey) }
    }

    private fun decodeHtml(value: String): String = Regex("""&(#x[0-9a-fA-F]+|#\d+|amp|lt|gt|quot|#39);?""").replace(value) { m ->
        when (val e = m.groupValues[1]) {
            "amp" -> "&"; "lt" -> "<"; "gt" -> ">"; "quot" -> "\""; "#39" -> "'"
            else -> {
                // Numeric character reference; invalid code points are left as written
                val radix = if (e.startsWith("#x", true)) 16 else 10
                // "#x41" loses both prefixes and parses as hex 65, giving "A"; an overlong number
                // fails toIntOrNull and stays literal.
                e.removePrefix("#").removePrefix("x").removePrefix("X").toIntOrNull(radix)
                    ?.takeIf(Character::isValidCodePoint)?.let { String(Character.toChars(it)) } ?: m.value
            }
        }
    }
}
