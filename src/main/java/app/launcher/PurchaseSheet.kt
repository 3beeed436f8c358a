/*
 * Shows a purchase sheet inside the dialog host's container and slides it up from the bottom with
 * a spring once the first layout pass knows its height. Construction adds the inflated layout
 * invisibly and registers a global layout listener. The first layout callback unregisters it,
 * starts the slide-in and reports the measured height to the billing session. The slide-in
 * coroutine waits for the spring to settle, then may prepare an elevation spring on the extra
 * text. Dismissal slides the sheet back to the container's height before removing it.
 */
package app.launcher

import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringForce
import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.ui.BaseActivity
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Base class for purchase bottom sheets.
 *
 * Inflates the given layout into the dialog host's container and slides it in
 * once the first layout pass has finished.
 */
abstract class PurchaseSheet(
    private val billingSession: BillingSession,
    fromXmlId: Int = R.layout.purchase_overlay_base
) : ViewTreeObserver.OnGlobalLayoutListener,
    FavoritesLayout.LayoutListener {

  protected val activity: BaseActivity = billingSession.uiConnection
  protected val context: Context = activity
  protected val purchaseManager = billingSession.resultChannel
  protected val pricing = purchaseManager.currentPromo

  /**
   * The cast throws ClassCastException unless the activity is a DialogHost.
   */
  internal val parentView = (context as DialogHost).container
  /**
   * Inflating with attachToRoot false takes layout params from parentView, while the init block
   * does the actual adding.
   */
  internal val sheetLayout = (context as Activity).layoutInflater
      .inflate(fromXmlId, parentView, false) as ViewGroup

  protected val headerTextView = sheetLayout.findViewById<TextView>(R.id.purchase_header_text)
  protected val primaryButton = sheetLayout.findViewById<TextView>(R.id.action)
  protected val secondaryButton = sheetLayout.findViewById<TextView>(R.id.dismiss)
  /**
   * Stays null unless a subclass overrides it, and then animateIn skips both the elevation change
   * and the bounce.
   */
  protected open val extraTextView: TextView? = null

  protected val sheetView
    get() = sheetLayout
  protected val loadingText by LauncherShortcuts.lazy { sheetView.findViewById<TextView>(R.id.loading) }
  protected val divider by LauncherShortcuts.lazy { sheetView.findViewById<View>(R.id.divider) }
  internal val sheetAnimator = SpringAnimation(sheetLayout, DynamicAnimation.TRANSLATION_Y)
      .apply { applySpringConfig(150f) }
  /**
   * Null until startBounce runs, so checkBounce, restartDismissAnimator and refreshAnimatorHeight
   * do nothing before that.
   */
  private var dismissAnimator: SpringAnimation? = null

  private fun animateIn() {
    activity.lifecycleScope.launch {
      val textView = extraTextView
      val hasActivePurchase = purchaseManager.hasActivePurchase()
      // With an active purchase the elevation starts at zero so the later spring can raise it;
      // otherwise the default elevation is set at once.
      textView?.setElevation(
          if (hasActivePurchase) 0f
          else resolveDimension(activity, R.dimen.defaultDialogElevation))
      sheetView.y = parentView.height.toFloat()
      sheetView.visibility = View.VISIBLE
      // For example, with a 2000 px parent and a 600 px sheet the target is 1400.
      sheetAnimator.endValue = (parentView.height - sheetView.height).toFloat()
      sheetAnimator.awaitAnimatorEnd()
      delay(400)
      // Only bounce the extra text when a purchase is already active.
      if (textView != null && hasActivePurchase) {
        activeButton = textView
        textView.startBounce()
      }
    }
  }

  init {
    parentView.addView(sheetLayout)
    // Hidden until animateIn has positioned it, so it never appears at a wrong place before its
    // height is known.
    sheetLayout.visibility = View.INVISIBLE
    sheetLayout.viewTreeObserver.addOnGlobalLayoutListener(this)
    // Bottom padding follows the system window bottom inset, keeping content above the navigation
    // area.
    sheetLayout.setInsetsListener { view, insets, _, _ ->
      view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, insets.systemWindowInsetBottom)
    }
  }

  /** Implemented by each sheet subclass. */
  abstract fun bindContent()

  /**
   * The parent's height is the position below the visible area, which is the dismissal target.
   */
  internal fun refreshAnimatorHeight() {
    sheetAnimator.endValue = parentView.height.toFloat()
    dismissAnimator?.start()
  }

  open suspend fun dismissSuspend() {
    refreshAnimatorHeight()
    sheetAnimator.animateToSuspend()
    // Removal waits until the slide-out spring has finished.
    parentView.removeView(sheetLayout)
  }

  private var activeButton: TextView? = null

  fun checkBounce() {
    // A null animator compares as null rather than false, so no bounce starts before startBounce
    // has run.
    if (dismissAnimator?.isRunning == false) {
      activeButton?.startBounce()
    }
  }

  private fun View.startBounce() {
    // Builds and stores the spring without starting it; restartDismissAnimator and
    // refreshAnimatorHeight start it.
    dismissAnimator = SpringAnimation(this, ViewAnimations.elevationProperty, 0f).apply {
      setConfig(SpringForce(0f).apply {
        dampingRatio = 5f
        stiffness = 0f
      })
      setStartVelocity(5f * activity.density)
      endValue = activity.resources.getDimension(R.dimen.defaultDialogElevation)
    }
  }

  fun restartDismissAnimator() {
    dismissAnimator?.start()
  }

  // --- OnGlobalLayoutListener ---

  override fun onGlobalLayout() {
    // Unregistering first keeps the slide-in to a single run, although later layout passes still
    // occur.
    sheetLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
    animateIn()
    billingSession.onStateChanged(sheetLayout.height)
  }

  // --- OffsetController.LayoutListener ---

  override fun onLayoutChanged(controller: OffsetController) {
    // Intentionally empty.
  }

  companion object
}
