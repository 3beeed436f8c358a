/*
 * Shows the screen for an active pro purchase. On construction it wires the purchase,
 * change-period and help buttons. startAnimation then plays an entrance: the logo fades in and
 * rises, the card slides from the logo to rest, and the date, title and discover button fade in.
 * destroyAndWaitForAnimation plays it back before the base class tears down. onAttachSuspend
 * starts the tilt controller and loads the purchase date, and the pause and destroy callbacks stop
 * it again.
 */
package dralalio.launcher.purchase.ui

import app.launcher.ErrorReporter
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.DynamicAnimation
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.launcher.FavoritesLayout
import app.launcher.applySpringConfig
import app.launcher.awaitAnimatorEnd
import app.launcher.awaitSpringEnd
import app.launcher.awaitSpringSettled
import app.launcher.density
import app.launcher.logError
import app.launcher.setInsetsListener
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.purchase.PurchaseReceiver
import dralalio.launcher.util.ViewAnimations
import java.text.SimpleDateFormat
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class ProUnlockedBackground(
    session: BillingSession,
    receiver: PurchaseReceiver
) : PurchaseBackground(session, R.layout.background_pro_unlocked), FavoritesLayout.LayoutListener {
    private val cardView = contentView.findViewById<View>(R.id.pro_active_card)
    private val logoView = contentView.findViewById<View>(R.id.purchase_logo)
    private val purchaseDateText = contentView.findViewById<TextView>(R.id.pro_purchase_date)
    private val actionButton = contentView.findViewById<TextView>(R.id.unlock_features_action)
    private val changeSubPeriodButton = contentView.findViewById<TextView>(R.id.change_period_link)
    private val discoverFeaturesButton = contentView.findViewById<TextView>(R.id.discover_features_button)
    private val titleText = contentView.findViewById<TextView>(R.id.my_biggest_update_text)

    private val presenter = SensorTiltController(activity, cardView, container)
    private val elevationAnimator = SpringAnimation(logoView, ViewAnimations.elevationProperty)
    private val translationSpring = SpringAnimation(cardView, DynamicAnimation.TRANSLATION_Y, 0f)
    private val settleSpring = SpringAnimation(cardView, DynamicAnimation.TRANSLATION_Y, 0f)

    /** The store, as the plan label reads the active period from it. */
    val purchaseModel get() = owner

    /**
     * Set only inside the coroutine once the label is written, so a call made before the query
     * returns launches another query.
     */
    private var dateLoaded = false
    /**
     * Guards showCard and hideCard, so repeated lifecycle calls do not restart or retarget
     * settleSpring.
     */
    private var isCardShown = false

    init {
        elevationAnimator.applySpringConfig(1.0f * 10.0f, 0.75f)

        translationSpring.applySpringConfig(1.0f * 50.0f, 0.85f)
        settleSpring.applySpringConfig(1.0f * 2.0f, 0.0f)

        logoView.elevation = 0f

        setInsetsListener(actionButton, BottomInsetMarginApplier)

        // When the flags are disabled, neither the action button nor the period link gets a
        // listener, and both keep their layout visibility.
        if (owner.getPurchaseFlags().enabled) {
            actionButton.visibility = View.VISIBLE
            actionButton.setOnClickListener {
                owner.showPurchaseFlow()
            }

            // takeIf yields null when the receiver cannot change the period, which skips the link,
            // its label coroutine and its click handler together.
            val target = changeSubPeriodButton.takeIf { receiver.canChangeSubscriptionPeriod() }
            if (target != null) {
                target.visibility = View.VISIBLE
                activity.lifecycleScope.launch(block = PlanLabelCoroutine(target, this, session))
                changeSubPeriodButton.setOnClickListener {
                    owner.tryChangeSubscriptionPeriod(session.uiConnection.subscriptionSku, activity)
                }
            }
        }

        discoverFeaturesButton.setOnClickListener(HelpLinkClickListener(session))
    }

    private fun loadPurchaseDate() {
        if (dateLoaded) return
        activity.launch {
            val timestamp = owner.queryEarliestPurchaseDate()
            var formatted: String? = null
            try {
                // The timestamp goes through Format.format, which throws IllegalArgumentException
                // for values it cannot format as a date; the label is still set below, with
                // formatted left null.
                formatted = SimpleDateFormat.getDateInstance().format(timestamp)
            } catch (t: IllegalArgumentException) {
                ErrorReporter.logException(t, "Cannot format $timestamp")
            }

            purchaseDateText.text = activity.getString(R.string.activated_on, formatted)
            dateLoaded = true
        }
    }

    private fun hideCard() {
        if (!isCardShown) return
        isCardShown = false
        settleSpring.start()
    }

    private fun showCard() {
        if (isCardShown) return
        isCardShown = true

        // Multiplying by display density keeps the spring's feel similar across screens: on a
        // density of 3 the stiffness is 60.
        settleSpring.setStiffness(activity.density * 20.0f)
        settleSpring.setTarget(0f)
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.stop()
        showCard()
    }

    override fun onPause() {
        super.onPause()
        presenter.stop()
        hideCard()
    }

     override suspend fun startAnimation() {
        ViewAnimations.fadeIn(logoView).awaitAnimatorEnd()
        elevationAnimator.setTarget(activity.resources.getDimension(R.dimen.options_sheet_elevation))
        awaitSpringEnd(elevationAnimator)
        // With the card's translation at zero, a logo at y=100 and a card at y=400 give -300, so
        // the card starts over the logo and translationSpring carries it down to rest.
        cardView.translationY = logoView.y - cardView.y
        val elevation = cardView.elevation
        // Every child gets the card's elevation as translationZ, so each draws at the card's
        // height rather than underneath it.
        logoView.translationZ = elevation
        titleText.translationZ = elevation
        purchaseDateText.translationZ = elevation
        actionButton.translationZ = elevation
        changeSubPeriodButton.translationZ = elevation
        discoverFeaturesButton.translationZ = elevation
        cardView.visibility = View.VISIBLE
        translationSpring.setTarget(0F)
        awaitSpringEnd(translationSpring)
        showCard()

         // The date and title springs are not awaited; the two fixed delays stagger them, and only
         // the last spring is awaited before returning.
         val dateSpring = SpringAnimation(purchaseDateText, DynamicAnimation.ALPHA)
         dateSpring.applySpringConfig(1.0f * 10.0f)
         dateSpring.setTarget(1f)
         delay(1200)

         // Show Title
         val titleSpring = SpringAnimation(titleText, DynamicAnimation.ALPHA)
         titleSpring.applySpringConfig(1.0f * 10.0f)
         titleSpring.setTarget(1f)

        delay(1200)
        // Show Discover Features Button
        val discoverSpring = SpringAnimation(discoverFeaturesButton, DynamicAnimation.ALPHA)
        discoverSpring.applySpringConfig(1.0f * 10.0f)
        discoverSpring.setTarget(1f)
        awaitSpringEnd(discoverSpring)
    }

    override suspend fun destroyAndWaitForAnimation() {
        // Fade out everything first
        ViewAnimations.fadeOut(titleText);
        ViewAnimations.fadeOut(purchaseDateText)
        ViewAnimations.fadeOut(discoverFeaturesButton)
        hideCard()

        // Since view.y already includes translationY, this equals logoView.y minus the card's top,
        // so the target puts the card back over the logo whatever its current offset.
        val translation = logoView.y - cardView.y + cardView.translationY
        translationSpring.setTarget(translation)
        awaitSpringSettled(translationSpring)
        // Hidden only after the spring settles, so the slide is visible before the card leaves the
        // layout.
        cardView.visibility = View.GONE
        elevationAnimator.setTarget(0f)
        awaitSpringSettled(elevationAnimator)
        ViewAnimations.fadeOut(logoView).awaitAnimatorEnd()
        super.destroyAndWaitForAnimation()
    }

    override suspend fun onAttachSuspend() {
        presenter.start()
        loadPurchaseDate()
        // Scaling camera distance by card width keeps perspective distortion from any rotation on
        // the card proportional to its size.
        cardView.cameraDistance = cardView.width * 8f
        super.onAttachSuspend()
    }

    override fun onLayoutChanged(layout: FavoritesLayout) {
        TODO("not implemented")
    }

    companion object
}
