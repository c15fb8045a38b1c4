/*
 * Builds a hidden screen that shares the activity's ProductViewModelImpl. It lists three fixed
 * subscription product ids, and tapping one starts a Google subscription purchase. It also toggles
 * the view model's pre-live flag and copies the rg token or a freshly fetched access token to the
 * clipboard. onCreateView inflates the layout and looks up the four views, then onViewCreated
 * wires the list, switch and buttons and fills the adapter, so the lateinit fields must be set
 * before anything uses them. Every outcome is reported to the user through a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {
    private lateinit var legacyListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button

    /**
     * Resolved on first use, which happens inside a click handler, so the fragment is attached to
     * a context by then.
     */
    private val clipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    /**
     * Scoped to the hosting activity, so this is the instance the activity built with its factory;
     * this fragment supplies no factory of its own.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()

    /**
     * A tapped row's product id becomes a Google subscription purchase request tied to the current
     * activity; requireActivity throws if the fragment is detached at that moment.
     */
    private val listAdapter = ListAdapter {
        viewModel.purchase(PurchaseRequest.Google.Subs(requireActivity(), it.product))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_hidden_for_ptv, container, false)

        legacyListView = rootView.findViewById(R.id.legacy_list)
        preLiveSwitchView = rootView.findViewById(R.id.pre_live_switch)
        rgTokenBtnView = rootView.findViewById(R.id.rg_token)
        accessTokenBtnView = rootView.findViewById(R.id.access_token)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        legacyListView.adapter = listAdapter
        legacyListView.layoutManager = LinearLayoutManager(requireContext())

        // The stored value is applied before the listener is attached, so restoring it neither
        // shows the toast nor writes the value back.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.isPreLiveMode = isChecked
            requireContext().toast("pre live : ${if (isChecked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            // A null token ends the click with a toast and leaves the clipboard untouched.
            val rgToken = viewModel.rgToken ?: run {
                requireContext().toast("RgToken NULL!")
                return@setOnClickListener
            }
            clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgToken))
            requireContext().toast("Rg Token 클립보드에 저장!! $rgToken")
        }

        accessTokenBtnView.setOnClickListener {
            // The callback reports one of four outcomes: detached screen (silent), not logged in,
            // token copied, or an empty or failed result.
            MembershipManager.getPinkfongId().fetchAccessTokenAsync(true) {
                // The screen may be gone by the time the fetch completes.
                context ?: return@fetchAccessTokenAsync
                if (MembershipManager.getPinkfongId().isLoggedIn().not()) {
                    requireContext().toast("로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                }

                // Example: success with an empty token gives the EMPTY message and copies nothing;
                // any failed result gives the PID ERROR message whatever the token holds.
                val message = when {
                    it.isSuccess && it.accessToken.isNotEmpty() -> {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", it.accessToken))
                        "Access Token 클립보드에 저장!! ${it.accessToken}"
                    }
                    it.isSuccess && it.accessToken.isEmpty() -> {
                        "Access Token EMPTY!!"
                    }
                    else -> "PID ERROR!!"
                }

                requireContext().toast(message)
            }
        }

        // Runs on every view creation; setItems clears the list first, so returning to this screen
        // never duplicates rows.
        listAdapter.setItems(items)
    }

    /**
     * Property initializers run at construction, before onViewCreated, so this list is ready when
     * the adapter is filled even though it is declared below.
     */
    private val items = listOf(
        ListAdapter.Item(LEGACY_1MONTH, "subs"),
        ListAdapter.Item(LEGACY_1YEAR, "subs"),
        ListAdapter.Item(LEGACY_PINKFONG_ONLY, "subs")
    )

    class ListAdapter(
        private val onClick: (Item) -> Unit
    ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        private val items: MutableList<Item> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view =
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_legacy_item_for_ptv, parent, false)
            return ViewHolder(view, onClick)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int = items.size

        // Replaces the whole list and redraws every row, since notifyDataSetChanged carries no
        // per-item change information.
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (Item) -> Unit
        ) :
            RecyclerView.ViewHolder(view) {
            private val productTextView: TextView = view.findViewById(R.id.product)

            /**
             * A new click listener is set on each bind so a recycled holder fires for the item it
             * currently shows, not one it showed before.
             */
            fun bind(item: Item) {
                productTextView.text = item.product

                itemView.setOnClickListener { onClick(item) }
            }
        }

        data class Item(
            val product: String,
            val type: String
        )
    }

    companion object {
        private const val LEGACY_1MONTH = "pinkfongtv.ko.1month_sspromo"
        private const val LEGACY_1YEAR = "pinkfongtv.ko.1year_subscription"
        private const val LEGACY_PINKFONG_ONLY = "pinkfongtv.ko.1month.pinkfong"

        /**
         * Takes no arguments; the fragment's state comes from the shared view model.
         */
        fun createInstance() = HiddenFragment()
    }
}
