/*
 * Lays out the membership page as one RecyclerView, with fixed benefit, products and footer rows
 * around the notices. The product cards sit in a nested RecyclerView driven by CardAdapter, which
 * reads the products held here. setProducts refreshes only the nested list, and setNotices
 * refreshes the outer one. Every click leaves through a constructor callback, and a notice's click
 * carries its id.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * The membership page's rows: the benefit row, the product cards with the differences button
 * (position 1), one row per notice, and the footer links.
 */
@SuppressLint("NotifyDataSetChanged")
class ProductListAdapter(
    private val onProductClick: (ProductBundle) -> Unit,
    private val onDifferencesClick: () -> Unit,
    private val onMembershipPopupClick: () -> Unit,
    private val onNoticeClick: (Long) -> Unit,
    private val onHiddenViewClick: () -> Unit,
    private val onContactClick: () -> Unit,
    private val onSyncClick: () -> Unit,
    private val onTotalServiceTermsClick: () -> Unit,
    private val onAppTermsClick: () -> Unit,
    private val onPrivacyClick: () -> Unit,
    private val onNoticePageClick: () -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var products: List<ProductBundle> = emptyList()
    private var notices: List<Notice> = emptyList()
    /**
     * A single instance, so the products row, created once, keeps this adapter and setProducts can
     * refresh it.
     */
    private val cardAdapter = CardAdapter()

    fun setProducts(list: List<ProductBundle>) {
        products = list
        // Only the nested cards redraw, and the outer products row stays as it is.
        cardAdapter.notifyDataSetChanged()
    }

    fun setNotices(list: List<Notice>) {
        notices = list
        notifyDataSetChanged()
    }

    /**
     * Benefit, products and footer rows plus one row per notice: 2 notices give 5 rows, and none
     * gives 3.
     */
    override fun getItemCount() = notices.size + 3

    /**
     * With 2 notices, 0 is the benefit, 1 the products, 2 and 3 the notices, and 4 the footer. The
     * count never drops below 3, so the three fixed positions stay distinct.
     */
    override fun getItemViewType(position: Int) = when (position) {
        0 -> BENEFIT
        1 -> PRODUCTS
        itemCount - 1 -> FOOTER
        else -> NOTICE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = when (viewType) {
            // The products row gets its nested list and its differences button here, once, since
            // onBindViewHolder leaves it alone.
            PRODUCTS -> inflater.inflate(R.layout.item_product_products, parent, false).apply {
                findViewById<RecyclerView>(R.id.product_item_list).apply {
                    layoutManager = LinearLayoutManager(context)
                    adapter = cardAdapter
                }
                findViewById<View>(R.id.product_item_about_differences).setOnClickListener { onDifferencesClick() }
            }
            FOOTER -> inflater.inflate(R.layout.item_product_footer, parent, false).apply {
                // Every id must exist in item_product_footer, because each lookup's result is used
                // without a null check.
                mapOf(
                    R.id.product_contact to onContactClick,
                    R.id.product_restore to onSyncClick,
                    R.id.product_total_tos to onTotalServiceTermsClick,
                    R.id.product_app_tos to onAppTermsClick,
                    R.id.product_privacy to onPrivacyClick,
                    R.id.product_notice_page to onNoticePageClick,
                    R.id.product_hidden to onHiddenViewClick,
                ).forEach { (id, onClick) -> findViewById<View>(id).setOnClickListener { onClick() } }
            }
            else -> TextView(parent.context).apply {
                // Benefit and notice rows are plain TextViews. The benefit text and click are
                // fixed here, and a notice's text is set on bind.
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                // setPadding takes pixels, so this padding does not scale with screen density.
                setPadding(48, 32, 48, 32)
                if (viewType == BENEFIT) {
                    setText(R.string.membership_benefits)
                    setOnClickListener { onMembershipPopupClick() }
                }
            }
        }
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only notice rows depend on position; the other rows were fully set up in
        // onCreateViewHolder.
        if (getItemViewType(position) != NOTICE) return
        // Notices start at position 2, so position 3 shows notices[1].
        val notice = notices[position - 2]
        (holder.itemView as TextView).apply {
            text = notice.title
            setOnClickListener { onNoticeClick(notice.id) }
        }
    }

    private inner class CardAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = products.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_product_card, parent, false)
        ) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val bundle = products[position]
            // A null name or price is dropped: with no price the card shows only the name,
            // otherwise the name above the price.
            holder.itemView.findViewById<TextView>(R.id.product_item_title).text =
                listOfNotNull(bundle.product.name, bundle.product.price).joinToString("\n")
            // The listener captures this bind's bundle, so a recycled card reports the product it
            // now shows.
            holder.itemView.setOnClickListener { onProductClick(bundle) }
        }
    }

    private companion object {
        const val BENEFIT = 0
        const val PRODUCTS = 1
        const val NOTICE = 2
        const val FOOTER = 3
    }
}
