/*
 * Builds a bottom-sheet purchase dialog for one product described by a JSON object: a summary with
 * image and price, a list of variant buttons or a plain quantity note, optional supply checkboxes,
 * a quantity stepper, a running total and two submit buttons. All choices are written into a
 * single PurchaseSelection, and every change calls update(), which redraws quantity, total, error
 * text and enabled states from that selection. send() builds a JSON payload, sets busy, and hands
 * it to the caller's submit function. The busy flag stays set until the caller invokes the
 * completion callback, and every control checks it while it is set.
 */
package co.kr.quarafen.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * The submit function receives the payload, a flag that is true for the order button and false for
 * the cart button, and a completion callback; a non-null string passed to that callback is shown
 * as an error.
 */
internal class PurchaseSheet(
    context: Context,
    private val item: JSONObject,
    imageLoader: (String, ImageView) -> Unit,
    private val submit: (JSONObject, Boolean, (String?) -> Unit) -> Unit,
) : BottomSheetDialog(context, R.style.PurchaseSheetTheme) {
    /**
     * Korean grouping formats 12345 as "12,345"; the "원" suffix is appended at each call site.
     */
    private val money: NumberFormat = NumberFormat.getNumberInstance(Locale.KOREA)
    /**
     * The minimum is raised to at least 1. requiresOption depends on the length of
     * "option_groups", but the buttons below are built from "variants".
     */
    private val selection = PurchaseSelection(
        item.optLong("price"),
        item.optInt("stock"),
        item.optInt("minimum_quantity", 1).coerceAtLeast(1),
        item.optInt("maximum_quantity"),
        (item.optJSONArray("option_groups")?.length() ?: 0) > 0
    )
    private val qty = TextView(context)
    private val total = TextView(context)
    private val error = TextView(context)
    private val minus = Button(context)
    private val plus = Button(context)
    /**
     * Each variant button is paired with its choice so update() can restyle the button whose id
     * matches selection.variant.
     */
    private val options = mutableListOf<Pair<Button, PurchaseChoice>>()
    /**
     * The checkboxes are kept only so send() and its callback can toggle their clickability while
     * a request is pending.
     */
    private val supplies = mutableListOf<CheckBox>()
    private val actions = mutableListOf<Button>()
    private val blue = Color.rgb(37, 99, 235)
    private val ink = Color.rgb(27, 39, 57)
    /**
     * True from send() until the submit callback runs; update(), the close button and send() all
     * check it.
     */
    private var busy = false

    init {
        val root = LinearLayout(context)
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(20), dp(12), dp(20), dp(16))
        root.background = rounded(Color.WHITE)

        root.addView(View(context).apply {
            background = rounded(Color.LTGRAY)
        }, LinearLayout.LayoutParams(dp(36), dp(4)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            bottomMargin = dp(12)
        })

        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("구매 옵션", 21, bold = true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(context).apply {
                text = "×"
                contentDescription = "구매 옵션 닫기"
                textSize = 24f
                background = rounded(Color.WHITE)
                setOnClickListener { if (!busy) dismiss() }
            }, LinearLayout.LayoutParams(dp(48), dp(48)))
        })

        val scroll = ScrollView(context)
        val body = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

        val summary = LinearLayout(context).apply { gravity = Gravity.CENTER_VERTICAL }
        val image = ImageView(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = rounded(Color.rgb(245, 246, 248))
            clipToOutline = true
        }
        summary.addView(image, LinearLayout.LayoutParams(dp(72), dp(72)).apply { rightMargin = dp(12) })
        // Only the first image URL is passed, or an empty string when "images" is missing.
        imageLoader(item.optJSONArray("images")?.optString(0).orEmpty(), image)
        summary.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(item.optString("name"), 16, true))
            addView(text("${money.format(selection.price)}원", 18, true))
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        body.addRow(summary)

        if (selection.requiresOption) {
            body.addRow(text("필수 옵션", 15, true), 8)
            val variants = item.optJSONArray("variants") ?: JSONArray()
            for (index in 0 until variants.length()) {
                val source = variants.getJSONObject(index)
                val choice = choice(source)
                val button = Button(context).apply {
                    isAllCaps = false
                    textSize = 15f
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setPadding(dp(14), dp(12), dp(14), dp(12))
                    minHeight = dp(52)
                    // A zero delta adds nothing; a delta of -1500 renders as "  (−1,500원)" using
                    // the abs value and a typographic minus.
                    val delta = if (choice.delta == 0L) "" else {
                        val sign = if (choice.delta > 0) "+" else "−"
                        "  ($sign${money.format(kotlin.math.abs(choice.delta))}원)"
                    }
                    // The suffix is added when variant stock is below the minimum order quantity,
                    // which is the same test that disables the button in update().
                    text = "${choice.title}$delta${if (choice.stock < selection.minimum) " · 품절" else ""}"
                    setOnClickListener {
                        selection.variant = choice
                        // Changing the variant can change the limit, so quantity is re-clamped.
                        // With quantity 5, limit 3 and minimum 1 it becomes 3. If the limit falls
                        // below the minimum, coerceAtLeast runs last, so the minimum wins.
                        selection.quantity = selection.quantity
                            .coerceAtMost(selection.limit)
                            .coerceAtLeast(selection.minimum)
                        update()
                    }
                }
                options.add(button to choice)
                body.addRow(button, 8)
            }
        } else {
            body.addRow(text("기본 구성 · 수량을 선택해 주세요", 14))
        }

        val supplyOptions = item.optJSONArray("supply_options") ?: JSONArray()
        if (supplyOptions.length() > 0) body.addRow(text("추가 구성 (선택)", 15, true), 8)
        for (index in 0 until supplyOptions.length()) {
            val supply = choice(supplyOptions.getJSONObject(index))
            val checkbox = CheckBox(context).apply {
                text = "${supply.title} · ${money.format(supply.delta)}원${if (supply.stock < selection.minimum) " · 품절" else ""}"
                textSize = 15f
                setTextColor(ink)
                // A supply with stock below the minimum stays visible but cannot be checked.
                isEnabled = supply.stock >= selection.minimum
                setOnCheckedChangeListener { _, checked ->
                    selection.supplies.removeAll { it.id == supply.id }
                    if (checked) selection.supplies.add(supply)
                    selection.quantity = selection.quantity
                        .coerceAtMost(selection.limit)
                        .coerceAtLeast(selection.minimum)
                    update()
                }
            }
            supplies.add(checkbox)
            body.addRow(checkbox, 6)
        }

        body.addRow(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("수량", 16, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            listOf(minus to "−", plus to "+").forEach { (button, label) ->
                button.text = label
                button.textSize = 20f
                button.contentDescription = if (label == "−") "수량 줄이기" else "수량 늘리기"
                button.background = rounded(Color.rgb(246, 248, 251))
                button.setOnClickListener {
                    // No clamping happens here; the bounds are kept because update() disables
                    // minus at the minimum and plus at the limit.
                    selection.quantity += if (label == "+") 1 else -1
                    update()
                }
            }
            qty.textSize = 18f
            qty.setTextColor(ink)
            qty.gravity = Gravity.CENTER
            qty.typeface = Typeface.DEFAULT_BOLD
            addView(minus, LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(qty, LinearLayout.LayoutParams(dp(44), dp(48)))
            addView(plus, LinearLayout.LayoutParams(dp(48), dp(48)))
        })
        body.addRow(text("최소 ${selection.minimum}개 · 최대 수량은 옵션과 재고에 따라 달라집니다.", 12))
        scroll.addView(body)
        root.addView(scroll, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        error.textSize = 13f
        error.setTextColor(Color.rgb(190, 45, 45))
        root.addView(error, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(8)
            bottomMargin = dp(8)
        })
        root.addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL
            addView(text("상품 합계", 15, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            total.textSize = 25f
            total.typeface = Typeface.DEFAULT_BOLD
            total.setTextColor(blue)
            addView(total)
        })
        root.addView(text("배송비·할인은 주문서에서 최종 확인해 주세요.", 12), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(6)
            bottomMargin = dp(14)
        })
        root.addView(LinearLayout(context).apply {
            listOf("장바구니 담기" to false, "주문서로 이동" to true).forEach { (label, primary) ->
                addView(Button(context).apply {
                    text = label
                    textSize = 15f
                    isAllCaps = false
                    setTextColor(if (primary) Color.WHITE else blue)
                    background = rounded(if (primary) blue else Color.rgb(239, 245, 255))
                    setOnClickListener { send(primary) }
                }.also(actions::add), LinearLayout.LayoutParams(0, dp(54), 1f).apply {
                    if (!primary) rightMargin = dp(10)
                })
            }
        })

        // flatten runs after every button, including the variant buttons, has been added, so none
        // of them keeps the default elevation or press animation.
        flatten(root)
        setContentView(root)
        setOnShowListener {
            // Size the sheet to its content, capped at 85% of the screen height.
            val screenHeight = context.resources.displayMetrics.heightPixels
            // Counts are capped at 5 variants and 3 supplies, so the height estimate stops growing
            // there and the scroll view handles the rest.
            val optionCount = (item.optJSONArray("variants")?.length() ?: 0).coerceAtMost(5)
            val supplyCount = (item.optJSONArray("supply_options")?.length() ?: 0).coerceAtMost(3)
            root.layoutParams = root.layoutParams.apply {
                // With 3 variants and 1 supply the estimate is 3*54+440+48 = 650dp. At density
                // 2.75 that is 1787px, which is below 85% of a 2400px screen (2040px), so 1787 is
                // used.
                height = minOf((screenHeight * 0.85).toInt(), dp(optionCount * 54 + 440 + supplyCount * 48))
            }
            behavior.state = BottomSheetBehavior.STATE_EXPANDED
            behavior.skipCollapsed = true
            behavior.isDraggable = true
        }
        // This first call fills in the quantity, total and error views, which are otherwise empty,
        // and sets the initial enabled states.
        update()
    }

    /**
     * The result is truncated, not rounded. At density 2.75, dp(20) is 55.
     */
    private fun dp(value: Int): Int = (value * context.resources.displayMetrics.density).toInt()
    private fun rounded(fill: Int, stroke: Int? = null) = GradientDrawable().apply {
        setColor(fill)
        cornerRadius = dp(14).toFloat()
        // A border is drawn only when a stroke color is given; the variant buttons use it to
        // outline the selected choice.
        stroke?.let { setStroke(dp(1), it) }
    }
    private fun text(value: String, size: Int = 15, bold: Boolean = false) = TextView(context).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(ink)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }
    private fun choice(source: JSONObject): PurchaseChoice {
        val labels = source.optJSONArray("labels") ?: JSONArray()
        return PurchaseChoice(
            id = source.optString("id"),
            title = (0 until labels.length()).joinToString(" / ") { labels.optString(it) }
                .ifBlank { source.optString("name") },
            delta = source.optLong("price_delta"),
            stock = source.optInt("stock")
        )
    }
    private fun LinearLayout.addRow(view: View, bottom: Int = 14) {
        addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(bottom) })
    }
    /**
     * Walks the tree depth-first, so buttons nested in any inner layout are reached too.
     */
    private fun flatten(view: View) {
        if (view is Button) {
            view.stateListAnimator = null
            view.elevation = 0f
        }
        if (view is ViewGroup) {
            for (index in 0 until view.childCount) flatten(view.getChildAt(index))
        }
    }

    private fun update() {
        qty.text = selection.quantity.toString()
        total.text = "${money.format(selection.total)}원"
        // The error view shows the selection's validation text. It is hidden when that text is
        // null.
        error.text = selection.validation
        error.visibility = if (selection.validation == null) View.GONE else View.VISIBLE
        minus.isEnabled = !busy && selection.quantity > selection.minimum
        plus.isEnabled = !busy && selection.quantity < selection.limit
        options.forEach { (button, choice) ->
            val selected = selection.variant?.id == choice.id
            // A variant is enabled only when it can supply at least the minimum quantity and no
            // submit is pending.
            button.isEnabled = !busy && choice.stock >= selection.minimum
            button.isSelected = selected
            button.setTextColor(if (selected) blue else ink)
            // A new drawable is created on every update, with a blue outline for the selected
            // variant and a grey one otherwise.
            button.background = rounded(if (selected) Color.rgb(239, 245, 255) else Color.WHITE, if (selected) blue else Color.rgb(224, 229, 236))
        }
        actions.forEach { button ->
            button.isEnabled = !busy && selection.validation == null
            button.alpha = if (button.isEnabled) 1f else 0.5f
        }
        // Blocks back-press and outside-tap dismissal, and dragging in the next line, while a
        // submit is pending.
        setCancelable(!busy)
        behavior.isDraggable = !busy
    }

    private fun send(buyNow: Boolean) {
        // Repeats the button conditions so that a second tap, or a tap after the selection becomes
        // invalid, sends nothing.
        if (busy || selection.validation != null) return
        busy = true
        update()
        // update() does not touch the checkboxes, so they are frozen here to keep supplies from
        // changing during the request.
        supplies.forEach { it.isClickable = false }
        val payload = JSONObject()
            .put("product_id", item.optString("id"))
            .put("option_id", selection.variant?.id.orEmpty())
            .put("quantity", selection.quantity)
            .put("supply_ids", JSONArray(selection.supplies.map { it.id }))
        submit(payload, buyNow) { message ->
            busy = false
            // update() runs before the message is written, because it resets the error text from
            // validation, which would otherwise hide the returned message.
            update()
            supplies.forEach { it.isClickable = true }
            if (message != null) {
                error.text = message
                error.visibility = View.VISIBLE
            }
        }
    }
}
