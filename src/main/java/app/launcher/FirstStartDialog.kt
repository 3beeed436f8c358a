/*
 * Runs a first-start sheet on the home screen: it plays a staged intro, shows legal text with
 * privacy and terms links, and moves on to the favorites card once the user accepts. Init tints
 * and inserts a background layer, hides the sheet and waits for the first layout pass.
 * onGlobalLayout then runs the reveal sequence and wires both buttons. Acceptance reaches
 * finishFirstStart either from the button or from the legalAccepted observer; that sets the next
 * screen and dismisses. onClose drops the listeners and slides every layer down before removing
 * it.
 */
package app.launcher

import android.os.Handler
import androidx.core.content.ContextCompat
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class FirstStartDialog(host: DialogHost, model: FavoritesCallback) :
    InflatingSheet<FavoritesCallback>(host, model), ViewTreeObserver.OnGlobalLayoutListener,
    View.OnSystemUiVisibilityChangeListener {

    override val layoutResId: Int = R.layout.dialog_first_start

    /**
     * Kotlin runs property initializers in declaration order, so this inflation must stay above
     * every findViewById field that reads dialogRoot.
     */
    private val dialogRoot: ViewGroup = inflateSheet()
    private val animationView: LottieAnimationView =
        dialogRoot.findViewById(R.id.first_start_animation)
    private val progressBar = dialogRoot.findViewById<ProgressBar>(R.id.progress_bar)
    private val containerView = dialogRoot.findViewById<View>(R.id.first_start_text_layout)

    /**
     * Inflated without attaching; init adds it at index 0 so it sits behind the sheet.
     */
    private var backgroundView =
        inflater.inflate(R.layout.view_first_start_background, container, false)
    private var positiveButton = dialogRoot.findViewById<TextView>(R.id.positive_button)
    private val negativeButton = dialogRoot.findViewById<TextView>(R.id.negative_button)
    private val bodyText = dialogRoot.findViewById<TextView>(R.id.body_text)
    private val legalText = dialogRoot.findViewById<TextView>(R.id.legal_text)

    /**
     * The cast throws ClassCastException if the host's uiConnection is not a HomeActivity.
     */
    private val activity = this.host.uiConnection as HomeActivity

    init {
        ViewUtil.setBackgroundTint(
            ContextCompat.getColor(controller, R.color.dialog_content_first_start_background),
            backgroundView
        )
        // The reveal needs measured views, so it is deferred until the first global layout.
        dialogRoot.viewTreeObserver.addOnGlobalLayoutListener(this)
        // Stays transparent and invisible until onGlobalLayout fades it in.
        backgroundView.alpha = 0.0f
        dialogRoot.visibility = View.INVISIBLE
        container.addView(backgroundView, 0)

        // Covers acceptance that arrives after the button click; the isActive guard keeps
        // finishFirstStart's check from throwing.
        this.model.legalAccepted.observe(host) { accepted ->
            if (accepted && this.model.isActive()) {
                finishFirstStart()
            }
        }

        // Undone in onClose, which removes the listener and leaves home mode.
        activity.addSystemUiVisibilityListener(this)
        activity.setHomeMode(true)
    }

    /**
     * Formats the legal string, finds the first occurrence of each link text and spans it; e.g.
     * privacy text of length 14 found at index 40 is spanned over 40 to 54.
     */
    private fun applyLinkSpans(view: TextView) {
        val appContext = coreHost.context
        val privacySpan = PrivacyLinkSpan(appContext)
        val termsSpan = TermsLinkSpan(appContext)

        val privacyText = appContext.getString(R.string.first_start_privacy_policy_text)
        val termsText = appContext.getString(R.string.first_start_terms_text)
        val body = appContext.getString(
            R.string.first_start_legal_text,
            appContext.getString(R.string.first_start_legal_header),
            privacyText,
            termsText
        )

        val termsIndex = body.indexOf(termsText)
        val privacyIndex = body.indexOf(privacyText)

        val spannableBody = SpannableStringBuilder(body)
        spannableBody.setSpan(
            privacySpan,
            privacyIndex,
            privacyIndex + privacyText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        spannableBody.setSpan(
            termsSpan,
            termsIndex,
            termsIndex + termsText.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        // Without LinkMovementMethod the spans would draw but would not respond to taps.
        view.movementMethod = LinkMovementMethod.getInstance()
        view.setText(spannableBody, TextView.BufferType.SPANNABLE)
    }

    private fun showProgressBar() {
        // The coroutine awaits the button's fade-out before showing the progress bar, so the two
        // never overlap.
        coroutineScope.launch {
            ViewAnimations.fadeOut(positiveButton).awaitAnimatorEnd()
            progressBar.visibility = View.VISIBLE
            ViewAnimations.fadeInLong(progressBar)
        }
    }

    /**
     * With slideIn true and a container 2000 px tall, the view translates from 0 to 2000 (straight
     * down by the full height) over 1500 ms, starting after delay ms.
     */
    private fun createSlideAnimation(delay: Int, @Suppress("SameParameterValue") slideIn: Boolean): Animation {
        val height = container.height
        val startY = if (slideIn) 0.0f else -height.toFloat()
        val endY = if (slideIn) height.toFloat() else 0.0f
        return TranslateAnimation(0.0f, 0.0f, startY, endY).apply {
            interpolator = if (slideIn) {
                ViewAnimations.linearOutSlowInInterpolator
            } else {
                ViewAnimations.fastOutSlowInInterpolator
            }
            duration = 1500L
            startOffset = delay.toLong()
        }
    }

    private fun finishFirstStart() {
        // Throws IllegalStateException if the model is no longer active.
        check(model.isActive())
        coreHost.modelManager.setScreen(AddFavoritesCard(coreHost, model), true)
        // Posting defers dismiss until after the current callback returns, once the next screen is
        // already set.
        Handler().post { dismiss() }
    }

    override fun onClose() {
        super.onClose()
        activity.removeSystemUiVisibilityListener(this)
        activity.setHomeMode(false)
        // When the activity is destroyed, cleanup stops here and the exit animation is skipped.
        if (host.uiConnection.isDestroyed) return

        check(model.isActive())
        val inflater = host.uiConnection.layoutInflater
        val view1 = inflater.inflate(R.layout.view_first_start_background, container, false)
        val view2 = inflater.inflate(R.layout.view_first_start_background, container, false)

        ViewUtil.setBackgroundTint(
            ContextCompat.getColor(controller, R.color.dialog_content_first_start_before),
            view1
        )
        ViewUtil.setBackgroundTint(
            ContextCompat.getColor(controller, R.color.dialog_content_first_start_after),
            view2
        )
        // Both views are inserted at index 0, so view1 ends up lowest, then view2, then
        // backgroundView, with the sheet on top.
        container.addView(view2, 0)
        container.addView(view1, 0)

        // Slide the dialog and the background layers down, staggered, then drop them
        val dialogAnim = createSlideAnimation(0, true)
        val bgAnim1 = createSlideAnimation(0, true)
        // The 100 and 200 ms offsets make the lower layers trail, so each colored layer shows
        // briefly beneath the one above.
        val bgAnim2 = createSlideAnimation(100, true)
        val bgAnim3 = createSlideAnimation(200, true)

        dialogRoot.startAnimation(dialogAnim)
        backgroundView.startAnimation(bgAnim1)
        view2.startAnimation(bgAnim2)
        view1.startAnimation(bgAnim3)

        // Each listener removes only its own view when its slide finishes.
        dialogAnim.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(dialogRoot)
            }
        }
        )
        bgAnim1.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(backgroundView)
            }
        }
        )
        bgAnim2.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(view2)
            }
        }
        )
        bgAnim3.setAnimationListener(object : AnimationListenerAdapter() {
            override fun onAnimationEnd(animation: Animation) {
                container.removeView(view1)
            }
        }
        )

    }

    override fun onContentReady() {}

    override fun onGlobalLayout() {
        val view = dialogRoot
        // Removing the listener first makes this body run once, even though layout passes repeat.
        view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        // Timeline: wait 600 ms, fade in the background, show the sheet, play the Lottie animation
        // to its end, fade in the body, then after 400 ms show the text block and legal text, and
        // after another 400 ms fade in the positive button.
        coroutineScope.launch {
            delay(600L)
            ViewAnimations.fadeInLong(backgroundView).withLayer().awaitAnimatorEnd()
            dialogRoot.visibility = View.VISIBLE
            animationView.playAnimation()
            animationView.awaitLottieAnimationEnd()
            ViewAnimations.fadeIn(bodyText)
            delay(400L)
            containerView.visibility = View.VISIBLE
            // Keeps the button hidden while its container becomes visible, until its own fade-in.
            positiveButton.visibility = View.INVISIBLE
            ViewAnimations.fadeIn(legalText)
            delay(400L)
            positiveButton.visibility = View.VISIBLE
            ViewAnimations.fadeIn(positiveButton)
        }

        val legalTextView = dialogRoot.findViewById<TextView>(R.id.legal_text)
        // Captured by the click listener so repeated taps after the first are ignored.
        var clickHandled = false
        applyLinkSpans(legalTextView)

        positiveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (clickHandled) return
                clickHandled = true
                model.onAcceptClicked()
                // Three outcomes: with onboarding enabled, finish after a 2 s progress display; if
                // legal acceptance is already true, finish now; otherwise show progress and let
                // the legalAccepted observer finish.
                if (FeatureFlags.isOnboardingEnabled) {
                    coroutineScope.launch {
                        showProgressBar()
                        delay(2000L)
                        finishFirstStart()
                    }
                } else if (model.legalAccepted.value == true) {
                    finishFirstStart()
                } else {
                    showProgressBar()
                }
            }
        })

        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The button may be faded out rather than hidden, so alpha is also checked before
                // a tap counts.
                if (negativeButton.visibility == 0 &&
                    negativeButton.alpha != 0.0f
                ) {
                    LauncherShortcuts.openHomeSettings(controller, view)
                }
            }
        })
    }

    override fun onSystemUiVisibilityChange(flags: Int) {
        // 4 = SYSTEM_UI_FLAG_FULLSCREEN
        if ((flags and 4) != 4) {
            // Shows the negative button while the fullscreen flag is clear and fades it out while
            // the flag is set.
            ViewAnimations.reveal(negativeButton)
        } else {
            ViewAnimations.fadeOut(negativeButton)
        }
    }

    companion object
}
