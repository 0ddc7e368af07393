/*
 * Builds product grid tiles in code and binds ProductCardModel values to them in a RecyclerView
 * list that is diffed by id and then by full equality. onCreateViewHolder assembles each tile: a
 * square image, then a badge, a name and a price. onBindViewHolder fills these views, chooses the
 * badge text and passes the model's image to NativeImageLoader. onViewRecycled clears the image
 * tag, the drawable and the click listener. Tapping a tile calls open with the model id.
 */
package co.kr.quarafen.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.text.NumberFormat
import java.util.Locale

internal class NativeProductAdapter(private val open: (String) -> Unit)
    : ListAdapter<ProductCardModel, NativeProductAdapter.Holder>(object : DiffUtil.ItemCallback<ProductCardModel>() {
        /**
         * Matching rows by id means a product whose fields change keeps its row and is rebound,
         * not removed and reinserted.
         */
        override fun areItemsTheSame(old: ProductCardModel, model: ProductCardModel) = old.id == model.id
        override fun areContentsTheSame(old: ProductCardModel, model: ProductCardModel) = old == model
    }) {
    class Holder(
        val tile: LinearLayout,
        val image: ImageView,
        val name: TextView,
        val price: TextView,
        val badge: TextView
    ) : RecyclerView.ViewHolder(tile)

    // Image view whose height always equals its measured width.
    private class SquareImage(context: Context) : AppCompatImageView(context) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Turns the width into an EXACTLY height spec, so a 160px-wide column gets a
            // 160px-tall image whatever height the parent offers.
            super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.EXACTLY))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, type: Int): Holder {
        val context = parent.context
        // Converts dp to pixels and truncates the result: at density 2.75, 7dp becomes 19px.
        fun dp(context: Context, value: Int) = (value * context.resources.displayMetrics.density).toInt()
        val tile = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 7), dp(context, 4), dp(context, 7), dp(context, 22))
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            isFocusable = true
        }
        fun label(size: Float, bold: Boolean = false) = TextView(context).apply {
            textSize = size
            setTextColor(Color.rgb(27, 39, 57))
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        val image = SquareImage(context).apply {
            scaleType = ImageView.ScaleType.CENTER_CROP
            background = GradientDrawable().apply { setColor(Color.rgb(245, 245, 241)); cornerRadius = dp(context, 16).toFloat() }
            // Clips the cropped picture to the rounded background's outline, so the image corners
            // are rounded too.
            clipToOutline = true
        }
        // Setting minLines and maxLines both to 2 gives every name the same height, so prices line
        // up across tiles.
        val name = label(15f).apply { maxLines = 2; minLines = 2 }
        val price = label(18f, true)
        val badge = label(12f, true).apply { setTextColor(Color.rgb(37, 99, 235)) }
        tile.addView(image, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        listOf(badge, name, price).forEach { tile.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(context, 7) }) }
        return Holder(tile, image, name, price, badge)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val model = getItem(position)
        // Adds Korean digit grouping and the won suffix: 12900 becomes "12,900원".
        val displayPrice = "${NumberFormat.getNumberInstance(Locale.KOREA).format(model.price)}원"
        holder.name.text = model.name
        holder.price.text = displayPrice
        holder.badge.text = when {
            model.soldOut -> "품절"
            // Sold out takes precedence over a discount. The integer percentage is rounded down:
            // original 20000 and price 15000 give 5000*100/20000 = 25, shown as "25% 할인".
            model.original > model.price && model.price > 0 -> "${(model.original - model.price) * 100 / model.original}% 할인"
            else -> "QUARAFEN SELECT"
        }
        holder.tile.contentDescription = "${model.name}, $displayPrice" + if (model.soldOut) ", 품절" else ""
        holder.tile.setOnClickListener { open(model.id) }
        // Clears the old drawable first, so a reused tile does not show the previous product's
        // picture while the new one loads.
        holder.image.setImageDrawable(null)
        NativeImageLoader.load(model.image, holder.image)
    }

    override fun onViewRecycled(holder: Holder) {
        // Resets the tile before reuse so it keeps no image or click target from the product it
        // last showed.
        holder.image.tag = null
        holder.image.setImageDrawable(null)
        holder.tile.setOnClickListener(null)
        super.onViewRecycled(holder)
    }
}
