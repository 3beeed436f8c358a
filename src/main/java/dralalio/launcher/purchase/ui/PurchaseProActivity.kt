package dralalio.launcher.purchase.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.util.BRException
import kotlinx.coroutines.launch

/** The pro screen: the plans to buy (the store's billing flow) and restoring earlier purchases. */
class PurchaseProActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = LauncherApplication.getComponent(this).purchaseManager
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(TextView(this).apply { text = store.getCurrentOffer()?.getHeadline() ?: getText(R.string.promotion_fallback_title) })
        val skus = store.getDefaultSkus()
        listOfNotNull(skus.getMonthly(), skus.getYearly(), skus.getLifetime()).forEach { sku ->
            root.addView(Button(this).apply {
                text = sku
                setOnClickListener { buy(sku) }
            })
        }
        root.addView(Button(this).apply {
            setText(R.string.hsi_purchase_history)
            setOnClickListener { store.restorePurchasesAndShowUserResult() }
        })
        setContentView(root)
    }

    private fun buy(sku: String) {
        val store = LauncherApplication.getComponent(this).purchaseManager
        lifecycleScope.launch {
            try {
                val details = store.querySkuDetails(listOf(sku), store.getProductType(sku) == dralalio.launcher.purchase.ProductType.PRO_SUB)
                details.firstOrNull()?.let { store.launchPurchaseFlow(this@PurchaseProActivity, it) }
            } catch (e: BRException) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        fun createIntent(context: Context) = Intent(context, PurchaseProActivity::class.java)
    }
}
