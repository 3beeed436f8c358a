/*
 * Shows a purchase background whose screenshot, title, description and underlined article link
 * spring into view in a timed sequence, and springs the whole content away before teardown. The
 * views come from the layout passed to PurchaseBackground, and each has its own SpringAnimation.
 * startAnimation runs these springs in order and suspends until the article's spring ends.
 * destroyAndWaitForAnimation plays the exit spring before handing off to the base class.
 */
package dralalio.launcher.purchase.ui

import androidx.dynamicanimation.animation.SpringAnimation
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.purchase.BillingSession
import dralalio.launcher.util.LinkOpener
import app.launcher.AttributeUtils
import app.launcher.Springs
import app.launcher.applySpringConfig
import app.launcher.awaitAnimatorEnd
import kotlinx.coroutines.delay

class ProLockedBackgroundOld(session: BillingSession) : PurchaseBackground(session, R.layout.view_pro_locked_background_old) {
    private val backgroundView: View = contentView.findViewById(R.id.background_screenshot)
    private val titleView: TextView = contentView.findViewById(R.id.background_title)
    private val descriptionView: TextView = contentView.findViewById(R.id.background_description)
    private val articleView: TextView = contentView.findViewById(R.id.background_article)

    /**
     * backgroundAnimator drives the whole contentView and is used only on exit; two further
     * animators both target backgroundView, using different spring settings from Springs.
     */
    private val backgroundAnimator = SpringAnimation(contentView, Springs.defaultSpring).apply { applySpringConfig(80F) }
    private val logoAnimator = SpringAnimation(backgroundView, Springs.defaultSpring).apply { applySpringConfig(60F) }
    private val backgroundTextAnimator = SpringAnimation(backgroundView, Springs.articleSpring).apply { applySpringConfig(10F) }
    private val titleAnimator = SpringAnimation(titleView, Springs.defaultSpring).apply { applySpringConfig(10F) }
    private val descriptionAnimator = SpringAnimation(descriptionView, Springs.defaultSpring).apply { applySpringConfig(20F) }
    private val articleAnimator = SpringAnimation(articleView, Springs.defaultSpring).apply { applySpringConfig(80F) }

    init {
        articleView.apply {
            // Underline
            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
            // Each tap opens the announcement page in a custom tab from the hosting activity.
            setOnClickListener {
                LinkOpener.openCustomTab(activity, "https://blog.example/announcement")
            }
        }
    }

    override suspend fun startAnimation() {
        super.startAnimation()
        // Offsets the screenshot down by the search bar height in pixels before its springs start,
        // so it begins below its resting place.
        backgroundView.translationY = AttributeUtils.getDimensionPixelSize(activity, R.dimen.search_bar_height).toFloat()
        backgroundTextAnimator.animateTo(0F)
        logoAnimator.animateTo(1F)
        // Staggered delays start the title 400 ms, the description 800 ms and the article 1400 ms
        // after the first springs; cancelling the coroutine during a delay stops the sequence.
        delay(400)
        titleAnimator.animateTo(1F)
        delay(400)
        descriptionAnimator.animateTo(1F)
        delay(600)
        articleAnimator.animateTo(1F)
        // Suspends the caller until the last spring finishes.
        articleAnimator.awaitAnimatorEnd()
    }

    override suspend fun destroyAndWaitForAnimation() {
        backgroundAnimator.animateTo(0F)
        // Waits for the exit spring to settle before the base class's destroy step runs.
        backgroundAnimator.awaitAnimatorEnd()
        super.destroyAndWaitForAnimation()
    }
}
