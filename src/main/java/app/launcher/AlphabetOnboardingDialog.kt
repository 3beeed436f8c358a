/*
 * Runs a one-shot onboarding sheet that fades in, grows then shrinks the right indicator and then
 * the left, and dismisses itself. The init block does all the setup, and one coroutine drives the
 * sequence. Each step waits for its animator to end, so the steps run strictly in order.
 */
package app.launcher

import androidx.core.content.ContextCompat
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.dialog.SelectionModel
import dralalio.launcher.ui.GradientCache
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class AlphabetOnboardingDialog(dialogHost: DialogHost, alphabetFastScroller: SelectionModel) : InflatingSheet<SelectionModel>(dialogHost, alphabetFastScroller), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * The view is inflated without attaching and then added to the host container. Its first read,
     * in init, triggers this, which works because layoutResId is a getter.
     */
    override val container: ViewGroup by lazy { inflater.inflate(layoutResId, host.container, false).also(host.container::addView) as ViewGroup }

    init {

        // Top and bottom padding are the listener padding plus the system inset, e.g. 16 plus a 24
        // px inset gives 40; left and right keep their current padding.
        container.setInsetsListener { _, windowInsets, padding1, padding2 ->
            val root = container.findViewById<View>(R.id.container)
            root.setPadding(
                root.paddingLeft,
                padding1.top + windowInsets.systemWindowInsetTop,
                root.paddingRight,
                padding1.bottom + windowInsets.systemWindowInsetBottom
            )
        }

        val left = container.findViewById<View>(R.id.handle_left)
        val right = container.findViewById<View>(R.id.handle_right)

        // Only non-OLED themes get highlight-tinted gradient backgrounds on both handles.
        if (!AttributeUtils.getBoolean(host.uiConnection, R.attr.isOledTheme)) {
            val handleColor = ContextCompat.getColor(controller, R.color.common_highlight)
            left.background = GradientCache.getGradientDrawable(handleColor, 8, 3)
            right.background = GradientCache.getGradientDrawable(handleColor, 8, 5)
        }


        container.viewTreeObserver.addOnGlobalLayoutListener(EmptyGlobalLayoutListener)

        container.alpha = 0f

        val leftIndicator = container.findViewById<View>(R.id.indicator_left)
        val rightIndicator = container.findViewById<View>(R.id.indicator_right)
        // Indicators stay hidden until the fade-in ends and 200 ms pass.
        leftIndicator.visibility = View.INVISIBLE
        rightIndicator.visibility = View.INVISIBLE


        coroutineScope.launch {
            val c = ViewAnimations.fadeIn(container)
            c.awaitAnimatorEnd()
            delay(200L)

            rightIndicator.visibility = View.VISIBLE
            animateHandle(rightIndicator)
            leftIndicator.visibility = View.VISIBLE
            animateHandle(leftIndicator)

            // Dismissal follows once both indicators finish animating.
            dismiss()
        }
    }


    override fun onContentReady() {}
    override val layoutResId get() = R.layout.fastscroller_onboarding
    override fun onGlobalLayout() {}

    /**
     * The view is removed, and super.onClose called, only after the fade-out ends, so the whole
     * animation stays visible.
     */
    override fun onClose() {
        coroutineScope.launch {
            val c = ViewAnimations.fadeOut(container)
            c.awaitAnimatorEnd()
            host.container.removeView(container)
            super.onClose()
        }
    }

    /**
     * Animate a handle scaling in from its top, then shrinking away towards its bottom
     */
    internal suspend fun animateHandle(handle: View) {
        handle.scaleY = 0f
        handle.scaleX = 0f
        handle.pivotX = handle.width / 2f
        // With the pivot at the top centre, the handle grows downward from its top edge.
        handle.pivotY = 0f

        val duration = 300L

        val scaleUp = handle.animate().scaleX(1f).setInterpolator(
            ViewAnimations.fastOutSlowInInterpolator
        ).setDuration(duration).scaleY(1f)

        scaleUp.awaitAnimatorEnd()

        // Moving the pivot to the bottom makes the 250 ms shrink collapse toward the bottom edge.
        handle.pivotY = handle.height.toFloat()

        val scaleDown = handle.animate().scaleX(0f).scaleY(0f).setDuration(250)
            .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)

        scaleDown.awaitAnimatorEnd()
    }

}
