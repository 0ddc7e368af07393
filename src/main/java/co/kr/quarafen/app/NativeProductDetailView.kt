/*
 * Builds a native product detail screen from one JSON item: a collapsing header holds a swipeable
 * photo gallery with a page counter and a price summary, above a pinned tab row and a scrolling
 * panel. The panel's content comes from outside through selectSection, which reloadSection calls
 * with the selected tab index. The first tab is selected before the tab listener is attached, so
 * panel stays empty until reloadSection is called. A bottom bar with cart and buy buttons stays
 * fixed below everything.
 */
package co.kr.quarafen.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import java.text.NumberFormat
import java.util.Locale
import org.json.JSONObject

internal class NativeProductDetailView(
    context: Context,
    item: JSONObject,
    buy: () -> Unit,
    cart: () -> Unit,
    photo: (Drawable) -> Unit
) : LinearLayout(context) {
    /**
     * Filled by selectSection, not here; it sits inside the NestedScrollView, so long section
     * content scrolls under the pinned tabs.
     */
    val panel = LinearLayout(context).also { it.orientation = VERTICAL; it.setPadding(dp(20), dp(24), dp(20), dp(30)) }
    private val tabs = TabLayout(context)
    private val appBar = AppBarLayout(context)
    private val scroll = NestedScrollView(context)
    private val blue = Color.rgb(37, 99, 235)
    private val ink = Color.rgb(27, 39, 57)
    /**
     * Receives the tab index (0 to 3) and panel; while null, selecting a tab only collapses the
     * header and scrolls.
     */
    var selectSection: ((Int, LinearLayout) -> Unit)? = null

    init {
        orientation = VERTICAL; setBackgroundColor(Color.WHITE)
        val container = CoordinatorLayout(context)
        // Height 0 with weight 1 lets the coordinator take all space left above the divider and
        // bottom bar.
        addView(container, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        appBar.setBackgroundColor(Color.WHITE); appBar.elevation = 0f
        container.addView(appBar, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val overview = LinearLayout(context).also { it.orientation = VERTICAL }
        // The scroll and exit-until-collapsed flags move the gallery and summary off screen as the
        // panel scrolls, while the tabs, flagged no-scroll below, stay pinned.
        appBar.addView(overview, AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED })

        // A missing images array gives an empty list, and blank entries are dropped, so ["a", "",
        // "b"] yields two pages and a hint of "1 / 2".
        val urls = item.optJSONArray("images")?.let { a -> (0 until a.length()).map { a.optString(it) }.filter { it.isNotBlank() } }.orEmpty()
        val gallery = RecyclerView(context).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false); isNestedScrollingEnabled = false; setBackgroundColor(Color.rgb(247, 247, 245))
        }
        val hint = text(if (urls.isEmpty()) "등록된 상품 이미지가 없습니다" else "1 / ${urls.size} · 사진을 눌러 크게 보기", 12).apply { gravity = Gravity.CENTER; setPadding(0, dp(6), 0, dp(8)) }
        gallery.adapter = object : RecyclerView.Adapter<PhotoHolder>() {
            // parent.width can still be 0 before the first layout, so pages are at least 320dp
            // wide.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PhotoHolder(ImageView(context).apply { scaleType = ImageView.ScaleType.FIT_CENTER; layoutParams = RecyclerView.LayoutParams(parent.width.coerceAtLeast(dp(320)), ViewGroup.LayoutParams.MATCH_PARENT) })
            override fun getItemCount() = urls.size
            override fun onBindViewHolder(holder: PhotoHolder, position: Int) {
                // Re-applied on every bind so that pages follow the gallery width after the resize
                // listener below triggers a full rebind.
                holder.image.layoutParams.width = gallery.width.coerceAtLeast(dp(320))
                holder.image.contentDescription = "상품 사진 ${position + 1} / ${urls.size}, 크게 보기"
                NativeImageLoader.load(urls[position], holder.image)
                // Only a loaded drawable is passed on; tapping before the image arrives does
                // nothing.
                holder.image.setOnClickListener { holder.image.drawable?.let(photo) }
            }
            // Clearing the tag, image and listener means a recycled holder shows nothing from its
            // previous page until it is rebound.
            override fun onViewRecycled(holder: PhotoHolder) { holder.image.tag = null; holder.image.setImageDrawable(null); holder.image.setOnClickListener(null) }
        }
        val snap = PagerSnapHelper().also { it.attachToRecyclerView(gallery) }
        gallery.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Updates only once scrolling settles; the snapped view's adapter position is
                // zero-based, hence the +1.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) snap.findSnapView(recyclerView.layoutManager)?.let { hint.text = "${recyclerView.getChildAdapterPosition(it) + 1} / ${urls.size} · 사진을 눌러 크게 보기" }
            }
        })
        overview.addView(gallery, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(320)))
        // When the width changes, make the gallery height 95% of its width
        gallery.addOnLayoutChangeListener { _, l, _, r, _, oldL, _, oldR, _ -> if (r - l > 0 && r - l != oldR - oldL) { gallery.layoutParams.height = ((r - l) * 0.95).toInt(); gallery.adapter?.notifyDataSetChanged() } }
        overview.addView(hint)

        val summary = LinearLayout(context).apply { orientation = VERTICAL; setPadding(dp(20), dp(16), dp(20), dp(24)) }
        fun line(value: String, size: Int, bold: Boolean = false) { summary.addView(text(value, size, bold), LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(10) }) }
        line("STOREFRONT SELECT", 12, true); line(item.optString("name"), 24, true)
        if (item.optString("summary").isNotBlank()) line(item.optString("summary"), 15)
        // Korean grouping, so 19900 prints as 19,900.
        val number = NumberFormat.getNumberInstance(Locale.KOREA)
        val price = item.optLong("price"); val original = item.optLong("original_price")
        // Missing prices read as 0, which hides this line. Integer division truncates: an original
        // of 30000 and a price of 19900 give 10100 * 100 / 30000 = 33%.
        if (original > price && price > 0) line("${(original - price) * 100 / original}% 할인 · 정상가 ${number.format(original)}원", 14)
        line("${number.format(price)}원", 28, true)
        line("배송 · ${item.optString("shipping_summary", "주문서에서 확인")}", 14)
        line("옵션과 수량은 아래 구매하기에서 선택해 주세요.", 13)
        if (item.optBoolean("sample")) line("샘플 상품 · 이미지와 가격은 기능 확인용입니다.", 12)
        overview.addView(summary)

        tabs.apply {
            tabMode = TabLayout.MODE_FIXED; setSelectedTabIndicatorColor(blue); setTabTextColors(Color.rgb(88, 99, 114), ink)
            // The first added tab is selected automatically, before the listener below is
            // attached, so it fires no callback.
            listOf("상품정보", "후기", "문의", "배송·교환").forEach { addTab(newTab().setText(it)) }
        }
        appBar.addView(tabs, AppBarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(54)).apply { scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_NO_SCROLL })
        scroll.isFillViewport = true; scroll.addView(panel, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // ScrollingViewBehavior lays the scroll view out below the app bar and passes its nested
        // scrolls to the app bar, which drives the collapse.
        container.addView(scroll, CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply { behavior = AppBarLayout.ScrollingViewBehavior() })
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            // A new tab reloads the panel, collapses the header so the tabs sit at the top, and
            // resets the scroll; reselecting only scrolls back smoothly, without reloading.
            override fun onTabSelected(tab: TabLayout.Tab) { reloadSection(); appBar.setExpanded(false, true); scroll.scrollTo(0, 0) }
            override fun onTabUnselected(tab: TabLayout.Tab) = Unit
            override fun onTabReselected(tab: TabLayout.Tab) { appBar.setExpanded(false, true); scroll.smoothScrollTo(0, 0) }
        })

        addView(View(context).apply { setBackgroundColor(Color.rgb(228, 233, 240)) }, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)))
        addView(LinearLayout(context).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(20), dp(12), dp(20), dp(12))
            addView(ImageButton(context).apply { setImageResource(R.drawable.ic_nav_bag); contentDescription = "장바구니"; setColorFilter(ink); setPadding(dp(14), dp(14), dp(14), dp(14)); background = rounded(Color.rgb(242, 246, 252)); setOnClickListener { cart() } }, LayoutParams(dp(52), dp(52)).apply { rightMargin = dp(12) })
            // A sold-out item disables the button and halves its opacity, so buy is not invoked.
            addView(Button(context).apply { text = if (item.optBoolean("sold_out")) "품절" else "구매하기"; isEnabled = !item.optBoolean("sold_out"); isAllCaps = false; textSize = 17f; setTextColor(Color.WHITE); background = rounded(blue); alpha = if (isEnabled) 1f else .5f; setOnClickListener { buy() } }, LayoutParams(0, dp(52), 1f))
        })
    }

    /**
     * selectedTabPosition is -1 when nothing is selected; this maps that case to the first
     * section.
     */
    val selectedSection get() = tabs.selectedTabPosition.coerceAtLeast(0)
    fun reloadSection() { selectSection?.invoke(selectedSection, panel) }
    /**
     * Truncates toward zero: 20dp at density 2.75 is 55px, and 13dp gives 35 rather than 35.75.
     */
    internal fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
    private fun rounded(color: Int) = GradientDrawable().apply { setColor(color); cornerRadius = dp(14).toFloat() }
    private fun text(value: String, size: Int, bold: Boolean = false) = TextView(context).apply { text = value; textSize = size.toFloat(); setTextColor(ink); if (bold) typeface = Typeface.DEFAULT_BOLD }
    private class PhotoHolder(val image: ImageView) : RecyclerView.ViewHolder(image)
}
