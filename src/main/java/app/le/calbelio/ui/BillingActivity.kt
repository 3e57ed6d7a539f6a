/*
 * Connects an activity to the billing library's processor. The processor is created in onCreate,
 * asked about the product with id pro once billing is ready or a purchase completes, given each
 * activity result first, and released in onDestroy. The pro state lives in the companion object,
 * so every instance in the process shares it, and it is not stored across restarts. This class
 * only ever sets it to true.
 */
package app.le.calbelio.ui

import android.content.Intent
import android.os.Bundle
import com.anjlab.android.iab.v3.BillingProcessor
import com.anjlab.android.iab.v3.SkuDetails
import com.anjlab.android.iab.v3.TransactionDetails

/**
 * Base of the main screen: keeps the pro state and talks to Google Play's billing service.
 */
open class BillingActivity : UpdaterActivity(), BillingProcessor.IBillingHandler {

    private var billingProcessor: BillingProcessor? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity itself is the handler, so the IBillingHandler callbacks below receive the
        // processor's results.
        billingProcessor = BillingProcessor(this, null, this)
    }

    // The pro product as the billing service lists it, or null while it is unknown
    fun checkForUpdate(): SkuDetails? = billingProcessor?.getPurchaseListingDetails(PRO_PRODUCT_ID)

    fun startPurchaseFlow() {
        billingProcessor?.purchase(this, PRO_PRODUCT_ID)
    }

    override fun onBillingInitialized() {
        // Only a confirmed true unlocks; false or a null processor leaves the state as it is and
        // never locks it again.
        if (billingProcessor?.isPurchased(PRO_PRODUCT_ID) == true) {
            setUnlocked(true)
        }
    }

    override fun onProductPurchased(productId: String, details: TransactionDetails?) {
        if (productId == PRO_PRODUCT_ID) {
            setUnlocked(true)
        }
    }

    override fun onPurchaseHistoryRestored() {}

    override fun onBillingError(errorCode: Int, error: Throwable?) {}

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result the processor claims (true) is consumed here; otherwise, including when the
        // processor is null, it goes on to the superclass.
        if (billingProcessor?.handleActivityResult(requestCode, resultCode, data) != true) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onDestroy() {
        // The processor holds this activity as its context and handler, so it is released when the
        // activity goes.
        billingProcessor?.release()
        super.onDestroy()
    }

    companion object {
        private const val PRO_PRODUCT_ID = "pro"
        private var unlocked = false

        fun isUnlocked(): Boolean = unlocked

        fun setUnlocked(unlocked: Boolean) {
            this.unlocked = unlocked
        }
    }
}
