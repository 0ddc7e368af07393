/*
 * Cleans and validates a shipping address for KR, US or CA, then renders it as a plain map, as
 * checkout order form fields, or as printable text. normalized must run first: it throws
 * IllegalArgumentException with a Korean user-facing message at the first failed check, and the
 * output methods assume its results, such as a five-digit Korean postal code and empty region and
 * city for KR.
 */
package co.kr.quarafen.app

import java.util.Locale

data class CheckoutDestination(
    val country: String,
    val name: String,
    val phone: String,
    val postal: String,
    val region: String,
    val city: String,
    val address1: String,
    val address2: String
) {
    /**
     * Trims each text field and upper-cases postal and region, so the checks and the regions
     * lookup see canonical values; country is upper-cased but not trimmed.
     */
    fun normalized(regions: List<String>): CheckoutDestination = copy(
        country = country.uppercase(Locale.ROOT),
        name = name.trim(),
        phone = phone.trim(),
        postal = postal.trim().uppercase(Locale.ROOT),
        region = region.trim().uppercase(Locale.ROOT),
        city = city.trim(),
        address1 = address1.trim(),
        address2 = address2.trim()
    ).also {
        require(it.country in listOf("KR", "US", "CA")) { "배송 국가를 확인해 주세요." }
        // Each field has a UTF-8 byte limit and may not contain control characters or angle brackets
        require(listOf(it.name to 120, it.phone to 30, it.city to 120, it.address1 to 250, it.address2 to 250).all { (value, max) -> value.toByteArray().size <= max && value.all { c -> c.code >= 32 && c != '\u007f' && c != '<' && c != '>' } }) { "배송지 입력 내용을 확인해 주세요." }
        require(it.name.isNotEmpty() && it.address1.isNotEmpty()) { "받는 분과 기본 주소를 입력해 주세요." }
            // Phone may hold only digits, spaces, plus, parentheses, dots and hyphens, with 7 to
            // 15 digits: "+1 (555) 010-0000" has 11.
            require(it.phone.matches(Regex("[+0-9() .-]+")) && it.phone.count(Char::isDigit) in 7..15) { "연락처를 확인해 주세요." }
        // KR skips this; US and CA need a city and a region found in the caller's list, compared
        // after upper-casing.
        require(it.country == "KR" || it.city.isNotEmpty() && it.region in regions) { "도시와 주·지역을 선택해 주세요." }
        val pattern = when (it.country) { "US" -> "[0-9]{5}(?:-[0-9]{4})?"; "CA" -> "[ABCEGHJ-NPRSTVXY][0-9][ABCEGHJ-NPRSTV-Z] ?[0-9][ABCEGHJ-NPRSTV-Z][0-9]"; else -> "[0-9]{5}" }
        require(it.postal.matches(Regex(pattern))) { "배송 국가에 맞는 우편번호를 입력해 주세요." }
    }.let {
        // Canadian postal codes get a single space after the third character; Korean addresses carry no region or city
        if (it.country == "CA") it.copy(postal = it.postal.replace(" ", "").let { compact -> "${compact.take(3)} ${compact.drop(3)}" })
        else if (it.country == "KR") it.copy(region = "", city = "")
        else it
    }

    fun addressMap(): Map<String, String> = mapOf("country" to country, "name" to name, "phone" to phone, "postal" to postal, "region" to region, "city" to city, "address1" to address1, "address2" to address2)
    fun orderFields(): Map<String, String> {
        // A Korean code like "06236" splits into zip1 "062" and zip2 "36"; other countries send
        // both empty.
        val zip1 = if (country == "KR") postal.take(3) else ""
        val zip2 = if (country == "KR") postal.drop(3) else ""
        return buildMap {
            put("od_country", country); put("od_b_city", city); put("od_b_region", region)
            // Orderer and recipient fields get the same values
            for (p in listOf("od_", "od_b_")) {
                putAll(mapOf("${p}name" to name, "${p}tel" to phone, "${p}hp" to phone, "${p}zip" to postal, "${p}zip1" to zip1, "${p}zip2" to zip2, "${p}addr1" to address1, "${p}addr2" to address2, "${p}addr3" to "", "${p}addr_jibeon" to ""))
            }
        }
    }
    fun printable(): String = listOf(name, "${address1} $address2".trim(), if (country == "KR") postal else "$city, $region $postal", country).joinToString("\n")
}
