/*
 * Hosts the product screen: it builds ProductViewModelImpl with a factory, shows ProductFragment
 * in the frame, and can swap in HiddenFragment as a back stack entry. onCreate fixes the order of
 * setup: view model first, then the base class, views, the progress observer, the initial
 * fragment, the LiveData observers and the activity-result delegate. Saved state and activity
 * results are handed on to that delegate. Three dialog helpers show the benefit, difference and
 * login prompts, and the login prompt starts login through the view model.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.IntroducePopup
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductFragment
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl
import kr.co.sysavan.pinkfongid.membership.util.RequestCode

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {
    override val layoutId: Int = R.layout.activity_product

    private lateinit var activityResultDelegate: ActivityResultDelegate
    private lateinit var progressBar: ProgressBar

    /**
     * Created lazily on first access with the use case from Injector and a ProductCaseHandlerImpl;
     * fragments asking through activityViewModels later receive this same instance.
     */
    private val viewModel: ProductViewModelImpl by viewModels {
        ProductViewModelFactory(
            Injector.provideProductUseCase(applicationContext),
            ProductCaseHandlerImpl()
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Made before super.onCreate, which restores ProductFragment or HiddenFragment in a new
        // process; their activityViewModels has no factory of its own.
        viewModel
        super.onCreate(savedInstanceState)

        bindViews()
        bindObservers()
        initFragment()

        // Each observe call subscribes to one stream of the view model's messages, errors, retry
        // requests or dialog events for the life of this activity.
        ActivityLiveDataDelegate(MembershipActivityLiveDataHelperImpl(this, viewModel)).apply {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }

        // init gets the saved bundle so it can restore what saveInstanceState stored; it must run
        // before onSaveInstanceState or onActivityResult touch the lateinit field.
        activityResultDelegate = ActivityResultDelegate(ActivityResultHelperImpl(viewModel)).apply {
            init(this@ProductActivity, savedInstanceState)
        }
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        viewModel.progress.observe(this) {
            // true shows the bar; false removes it from layout entirely rather than just hiding
            // it.
            progressBar.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    private fun initFragment() {
        // Runs on every back stack change, including the push and pop of the hidden screen; the
        // page is refreshed whenever a ProductFragment is found under its tag.
        supportFragmentManager.addOnBackStackChangedListener {
            val fragment = supportFragmentManager.findFragmentByTag("product_fragment")
            if (fragment != null && fragment is ProductFragment) {
                viewModel.refreshPage()
            }
        }
        // A recreated activity gets its fragments back from the saved state.
        if (supportFragmentManager.findFragmentByTag("product_fragment") != null) return
        supportFragmentManager.beginTransaction()
            .add(R.id.frame, ProductFragment.createInstance(), "product_fragment")
            .commit()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    /**
     * replace takes the product fragment out of the frame, and addToBackStack lets Back bring it
     * back, which fires the listener set in initFragment.
     */
    override fun showHiddenView() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.frame, HiddenFragment.createInstance(), "hidden_fragment")
            .addToBackStack(null)
            .commit()
    }

    fun showProductDifferencesPopupView() {
        AlertDialog.Builder(this).setTitle(R.string.membership_differences)
            .setMessage(R.string.membership_differences_text)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    fun showProductMembershipPopupView(popups: List<IntroducePopup>) {
        // Each popup contributes its title as one line of the message.
        AlertDialog.Builder(this).setTitle(R.string.membership_benefits)
            .setMessage(popups.joinToString("\n") { it.title })
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /**
     * forBenefit only picks the message text; the login button passes RequestCode.Login.code along
     * with this activity to the view model.
     */
    fun showMembershipLoginPopupView(forBenefit: Boolean = false) {
        AlertDialog.Builder(this)
            .setMessage(if (forBenefit) R.string.membership_login_for_benefit else R.string.membership_login_after_purchase)
            .setPositiveButton(R.string.membership_login) { _, _ -> viewModel.login(this, RequestCode.Login.code) }
            .setNegativeButton(android.R.string.cancel, null).show()
    }
}
