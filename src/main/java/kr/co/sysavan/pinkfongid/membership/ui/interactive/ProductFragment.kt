/*
 * Shows the interactive membership product list and turns its clicks into purchases, popups,
 * external pages and analytics events. A view model scoped to the activity holds the product list,
 * purchase flags and the set of already-logged product ids, and the fragment only reads and
 * observes it. onCreate starts the page load and builds the adapter, onCreateView inflates the
 * views and attaches the adapter and scroll tracking, and onViewCreated registers the observers. A
 * product click goes to purchaseWithCheck, comes back through the purchase LiveData as a
 * market-specific request, and is passed on only after the KidsLock dialog.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kotlin.math.abs
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.view.increaseTouchScale
import kr.co.sysavan.pinkfongid.membership.util.toast
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * Several callbacks cast requireActivity() to ProductActivity without a check, so hosting this
 * fragment in any other activity throws ClassCastException when they run.
 */
internal class ProductFragment : Fragment() {

    companion object {
        /**
         * Takes no arguments, because every piece of state comes from the activity-scoped view
         * model.
         */
        fun createInstance() = ProductFragment()
    }

    /**
     * Shared with the activity, so its data, including exposedProductIds, outlives this fragment's
     * view and is not reloaded when the view is recreated.
     */
    private val viewModel by activityViewModels<ProductViewModelImpl>()
    /**
     * Kept per fragment instance, so whatever it tracks between attemptAccess calls starts over
     * with each new fragment.
     */
    private val hiddenAccessor = FragmentAccessor()

    private lateinit var glide: RequestManager
    private lateinit var productHeaderView: ConstraintLayout
    private lateinit var btnBack: ImageView
    private lateinit var headerLogo: ImageView
    private lateinit var productListView: RecyclerView
    private lateinit var networkErrorView: View
    private lateinit var btnPageRefresh: View

    /**
     * Built in onCreate, before onCreateView attaches it, so the same adapter is reused if the
     * view is recreated.
     */
    private lateinit var productListAdapter: ProductListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        glide = Glide.with(this)
        // Runs once per fragment creation, not per view, and its results reach the UI only through
        // the LiveData observed in onViewCreated.
        viewModel.refreshPage()

        // The callbacks are positional: in order they handle product click, differences popup,
        // membership popup, notice click, hidden access, contact, sync and four web links. They
        // must match the adapter constructor's order.
        productListAdapter = ProductListAdapter(
            { productBundle ->
                val product = productBundle.product as Product.Interactive
                // Logged before the availability check, so a click is recorded even when no
                // purchase follows.
                SSWebLog.logEvent(
                    "click_product", "signin" to PinkfongID.userID,
                    "purchased" to viewModel.isPurchased.value,
                    "subscribed" to viewModel.isSubscribed.value,
                    "product_id" to product.productId,
                    "inapp_id" to product.inApp?.product,
                    "purchase_type" to product.subscriptionPeriod.orEmpty(),
                )
                val productList = viewModel.productList.value
                // With a null or empty list the user only sees a toast and no purchase starts.
                if (productList.isNullOrEmpty()) {
                    requireContext().toast(R.string.membership_item_unavailable)
                    return@ProductListAdapter
                }
                // Its outcome returns through viewModel.purchase, which the observer in
                // observeLiveData turns into a store request.
                viewModel.purchaseWithCheck(productBundle, productList)
            },
            {
                (requireActivity() as ProductActivity).showProductDifferencesPopupView()
            },
            {
                // Does nothing while introducePopups has no value.
                viewModel.introducePopups.value?.also {
                    (requireActivity() as ProductActivity).showProductMembershipPopupView(it)
                }
            },
            {
                // it is the notice id supplied by the adapter.
                SSWebLog.logEvent(
                    "click_notice", "signin" to PinkfongID.userID,
                    "purchased" to viewModel.isPurchased.value,
                    "subscribed" to viewModel.isSubscribed.value,
                    "notice_id" to it,
                )
            },
            {
                // The hidden view opens only when attemptAccess returns true and the activity
                // implements HiddenViewAccessible. Otherwise the as? cast yields null and the call
                // is skipped.
                if (hiddenAccessor.attemptAccess()) {
                    (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
                }
            },
            { CustomTabWebActivity.showKidsLockAndStart(getString(R.string.pinkfong_contect), context as? Activity) },
            { viewModel.sync() },
            { CustomTabWebActivity.showKidsLockAndStart(getString(R.string.pinkfong_total_service_tos_url), context as? Activity) },
            { CustomTabWebActivity.showKidsLockAndStart(getString(R.string.interactive_app_tos_url), context as? Activity) },
            { CustomTabWebActivity.showKidsLockAndStart(getString(R.string.privacy_tos_url), context as? Activity) },
            { CustomTabWebActivity.showKidsLockAndStart(getString(R.string.pinkfongtv_notice_url), context as? Activity) }
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Inflating through this wrapper applies the membership theme to the layout whatever theme
        // the host activity uses.
        val contextThemeWrapper = ContextThemeWrapper(activity, R.style.Membership_AppTheme)
        val rootView = inflater.cloneInContext(contextThemeWrapper)
            .inflate(R.layout.fragment_product_for_interactive, container, false)

        // Screen height in pixels is the vertical range a point must fall in to count as on
        // screen. It is read once per view.
        val screenHeight = rootView.resources.displayMetrics.heightPixels.toDouble()
        // This flag belongs to this view only, so the differences button is logged at most once
        // per view. It starts over when the view is recreated, unlike exposedProductIds.
        var isShowProductDifferencesPopup = false

        productHeaderView = rootView.findViewById(R.id.product_header)
        btnBack = rootView.findViewById(R.id.product_back)
        headerLogo = rootView.findViewById(R.id.product_header_logo)
        productListView = rootView.findViewById(R.id.product_list)
        networkErrorView = rootView.findViewById(R.id.product_network_error)
        btnPageRefresh = rootView.findViewById(R.id.product_page_retry)

        // Widens the back button's touch area by 24dp converted to pixels.
        btnBack.increaseTouchScale(SSCoreUtils.dpToPx(24f))
        btnBack.setOnClickListener { requireActivity().finish() }

        btnBack.increaseTouchScale(SSCoreUtils.dpToPx(24f))
        productListView.apply {
            adapter = productListAdapter
            layoutManager = LinearLayoutManager(this.context)
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)

                    // Runs on every scroll callback, so each exposure check below repeats until
                    // its id or flag stops it.
                    val listLayoutManager = productListView.layoutManager as LinearLayoutManager
                    val lastVisibleItemPosition = listLayoutManager.findLastVisibleItemPosition()
                    val lastVisibleView = listLayoutManager.findViewByPosition(lastVisibleItemPosition)
                    val lastItemListView = lastVisibleView?.findViewById<RecyclerView>(R.id.product_item_list)
                    val lastProductDifferencesView = lastVisibleView?.findViewById<TextView>(R.id.product_item_about_differences)

                    // Exposure logging happens only while adapter position 1 is the last visible
                    // row and that row holds the nested product list.
                    if (lastVisibleItemPosition == 1 && lastItemListView != null) {
                        // Log each product card once when it first appears on screen
                        lastItemListView.layoutManager?.also { fireEventLayoutManager ->
                            (0 until lastItemListView.childCount).forEach { index ->
                                val itemView = fireEventLayoutManager.findViewByPosition(index)
                                    ?: return@forEach
                                // Each index is used both as a position in the nested list and as
                                // an index into viewModel.productList.
                                val cardView = itemView.findViewById<CardView>(R.id.product_item_card)
                                    ?: return@forEach
                                val cardLocation = intArrayOf(0, 0)
                                cardView.getLocationOnScreen(cardLocation)
                                // The check point is 10% down from the card's top. For example,
                                // top 1800 and height 200 give 1820, which counts as visible on a
                                // 1920px screen, while top 1950 does not.
                                val cardOffsetY = cardLocation[1] + cardView.height * 0.1
                                if (cardOffsetY !in 0.0..screenHeight) {
                                    return@forEach
                                }
                                val productId = (viewModel.productList.value?.get(index)?.product as? Product.Interactive)?.productId ?: ""
                                val productInapp = (viewModel.productList.value?.get(index)?.product as? Product.Interactive)?.inApp?.product
                                val purchaseType = (viewModel.productList.value?.get(index)?.product as? Product.Interactive)?.subscriptionPeriod.orEmpty()
                                // Products already logged or without an id are skipped.
                                if (viewModel.exposedProductIds.value?.contains(productId) == true || productId.isEmpty()) {
                                    return@forEach
                                }
                                SSWebLog.logEvent(
                                    "exposed_product", "signin" to PinkfongID.userID,
                                    "purchased" to viewModel.isPurchased.value,
                                    "subscribed" to viewModel.isSubscribed.value,
                                    "product_id" to productId,
                                    "inapp_id" to productInapp,
                                    "purchase_type" to purchaseType,
                                )
                                // Recording the id in the view-model set stops later scroll
                                // events, and later views of this activity, from logging it again.
                                viewModel.exposedProductIds.value?.add(productId)
                            }
                        }
                        // Log the differences button once when it becomes visible
                        if (lastProductDifferencesView != null) {
                            val itemBottomPosition = intArrayOf(0, 0)
                            lastItemListView.getLocationOnScreen(itemBottomPosition)
                            val listBottomPosition = intArrayOf(0, 0)
                            productListView.getLocationOnScreen(listBottomPosition)

                            // The button's midpoint is taken as the nested list's top plus its
                            // height plus half the button height, treating the button as sitting
                            // directly below the list. For example, 900 + 800 + 30 = 1730.
                            val differencesOffsetY = itemBottomPosition[1] + lastItemListView.height + (lastProductDifferencesView.height * 0.5)
                            if (differencesOffsetY in 0.0..screenHeight && !isShowProductDifferencesPopup) {
                                SSWebLog.logEvent("exposed_btn",
                                    "signin" to PinkfongID.userID,
                                    "purchased" to viewModel.isPurchased.value,
                                    "subscribed" to viewModel.isSubscribed.value,
                                    "btn" to "mem_com_pop_ent",
                                )
                                isShowProductDifferencesPopup = true
                            }
                        }
                    }
                    // Fade the header logo out while scrolling down
                    val offsetY = recyclerView.computeVerticalScrollOffset()
                    // The logo fades in proportion to how far the list has scrolled past the
                    // header. For example, an offset of 150 against a 300px header gives ratio 0.5
                    // and alpha 0.5.
                    val offsetRatio = (offsetY / productHeaderView.height.toFloat())
                    headerLogo.alpha = 1f - abs(offsetRatio)
                }
            })
        }

        btnPageRefresh.setOnClickListener {
            // While offline the tap is ignored and the error view stays visible.
            if (SSNetworkState.isNetworkConnected().not()) {
                return@setOnClickListener
            }
            // The error view is hidden before reloading, and the patchError observer shows it
            // again if the reload fails.
            networkErrorView.visibility = View.GONE
            viewModel.refreshPage()
        }
        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here because the observers are bound to viewLifecycleOwner. They are dropped with
        // the view and registered again when it is recreated.
        observeLiveData()
    }

    private fun observeLiveData() {
        viewModel.patchError.observe(viewLifecycleOwner) {
            // Only NotConnectedToInternet shows the Wi-Fi image. Every other error state shows the
            // general error image.
            val resId = if (it == State.NotConnectedToInternet) {
                R.drawable.error_network_wifi
            } else {
                R.drawable.error_network_pinkfong
            }
            networkErrorView.findViewById<ImageView>(R.id.network_error).setBackgroundResource(resId)
            networkErrorView.visibility = View.VISIBLE
        }
        viewModel.purchase.observe(viewLifecycleOwner) { product ->
            val purchaseRequest = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(requireActivity(), product)
                Market.AMAZON -> PurchaseRequest.Amazon.create(product)

                else -> throw NotImplementedError()
            }
            // A null request ends with an error toast, and the KidsLock dialog never appears.
            if (purchaseRequest == null) {
                requireContext().toast(R.string.membership_unknown_error)
                return@observe
            }
            // The purchase is handed to purchaseAfterKidsLock only from the lambda given to
            // KidsLock, so nothing is bought before that dialog invokes it.
            KidsLock(requireActivity()) { purchaseAfterKidsLock(this, purchaseRequest) }.show()
        }

        viewModel.productList.observe(viewLifecycleOwner) { list ->
            productListAdapter.setProducts(list)
        }
        viewModel.noticeList.observe(viewLifecycleOwner) { noticeSet ->
            productListAdapter.setNotices(noticeSet)
        }
        // A false value is ignored, and only true opens the login popup.
        viewModel.showLoginPopupAfterPurchase.observe(viewLifecycleOwner) {
            if (!it) return@observe
            (requireActivity() as ProductActivity).showMembershipLoginPopupView()
        }
        // Same as the post-purchase case, except the popup is opened with true for the benefit
        // flow.
        viewModel.showLoginPopupForBenefit.observe(viewLifecycleOwner) {
            if (!it) return@observe
            (requireActivity() as ProductActivity).showMembershipLoginPopupView(true)
        }
    }
}
