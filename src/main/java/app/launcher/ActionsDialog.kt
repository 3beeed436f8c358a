/*
 * Shows a popup of actions anchored at a screen point, with an optional quick-reply editor, on top
 * of a HomeActivity's overlay views. The constructor looks up the overlay's shared views, observes
 * the model's notification and theme LiveData, and registers drag, layout, text and notification
 * listeners; onClose removes them again after a short fade. Layout changes of the content
 * container place the panel and, on the first one, start the entry animation. A non-null reply
 * action from the model makes updateReply show the editor and restore a saved draft, and null
 * saves the draft and clears the editor.
 */
package app.launcher

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.R
import dralalio.launcher.dialog.BaseDialogPresenter
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.notification.NotificationManager
import dralalio.launcher.notification.QuickReplyAction
import dralalio.launcher.notification.SessionTracker
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimationListenerAdapter
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.util.ViewUtil
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch

class ActionsDialog(host: DialogHost, model: ActionsDialogModel) :
    BaseDialogPresenter<ActionsDialogModel>(host, model),
    ElasticDragDismissFrameLayout.DragListener,
    View.OnLayoutChangeListener,
    TextWatcher,
    NotificationManager.Listener {

    private val activity: HomeActivity
    private val rootView: View
    private val contentContainer: ViewGroup
    private val contentContainer2: ViewGroup
    private val dismissFrame: ElasticDragDismissFrameLayout
    private val headerText: TextView
    private val actionList: RecyclerView
    private val divider: View
    private val dismissButton: View
    private val actionButton: View
    private val scrollShadow: View
    private val replyContainer: View
    private val sendButton: AppCompatImageView
    private val editText: EditText
    private val dismissView: DialogDismissView

    /**
     * Set on the first onLayoutChange so the entry animation runs only once per dialog.
     */
    private var hasEntered: Boolean = false
    /**
     * True while the entry animation runs; later layout changes then move the panel at once
     * instead of animating it.
     */
    private var animating: Boolean = false
    private val draftHolder: NotificationCache

    private val itemTouchHelper: ItemTouchHelper
    /**
     * Kept as a field so onClose can pass the same instance to removeObserver.
     */
    private val notificationListener: (QuickReplyAction?) -> Unit =
        { action: QuickReplyAction? -> updateReply(action) }
    /**
     * Kept in a field for the same reason; theme updates show or hide the clear-all action button.
     */
    private val clearAllListener: (Boolean) -> Unit = { set: Boolean -> setActionButtonVisible(set) }

    init {
        // The host must be a HomeActivity; any other host fails this cast and the dialog cannot be
        // built.
        activity = host as HomeActivity
        rootView = activity.getOverlayController().rootView
        contentContainer = activity.getOverlayController().contentContainer
        contentContainer2 = activity.getOverlayController().contentContainer2
        dismissFrame = rootView.findViewById(R.id.dismiss_frame)
        headerText = rootView.findViewById(R.id.header_text)
        actionList = activity.getOverlayController().actionList
        divider = activity.getOverlayController().divider
        dismissButton = rootView.findViewById(R.id.secondary_action)
        actionButton = rootView.findViewById(R.id.action_button)
        scrollShadow = rootView.findViewById(R.id.scroll_shadow)
        replyContainer = rootView.findViewById(R.id.reply_container)
        sendButton = rootView.findViewById(R.id.send_button)
        editText = activity.getOverlayController().editText
        dismissView = rootView.findViewById(R.id.dismiss_view)
        draftHolder = controller.draftHolder

        // Sizes contentContainer2 once up front; later calls come through the presenter settings
        // callback.
        onLayoutChanged(controller.presenterSettings)

        dismissFrame.addDragListener(this)
        model.notificationLiveData.observeForever(notificationListener)
        val args = model.args
        // The secondary button shows only when actionCount is 0 or 2 and the flag is off. For
        // example, a count of 1 hides it, while a count of 2 with the flag off shows it, and its
        // click sends args.title rather than the editor text.
        if ((args.actionCount != 0 && args.actionCount != 2) || FeatureFlags.isEnabled) {
            dismissButton.visibility = View.GONE
        } else {
            dismissButton.visibility = View.VISIBLE
            dismissButton.setOnClickListener { sendFromEditor(args.title) }
        }
        rootView.visibility = View.VISIBLE
        headerText.setText(args.titleText)
        actionList.requestLayout()
        // Kept invisible until the entry animation starts in onLayoutChange, so the panel does not
        // flash at its unpositioned place.
        contentContainer.visibility = View.INVISIBLE
        // Each layout of the container goes through onLayoutChange, which positions the panel.
        contentContainer.addOnLayoutChangeListener(this)
        actionList.adapter = model.adapter
        val itemSpacingDecoration = ItemSpacingDecoration(0, 0, model.adapter)
        itemTouchHelper = ItemTouchHelper(itemSpacingDecoration)
        itemTouchHelper.attachToRecyclerView(actionList)
        actionButton.setOnClickListener { view: View -> model.clearAll() }
        editText.setOnEditorActionListener { textView: TextView, i: Int, keyEvent: KeyEvent? ->
            if (i == 4) {
                sendFromEditor(editText.text)
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        sendButton.setOnClickListener { view: View -> sendFromEditor(editText.text) }
        dismissView.setOnClickListener { view: View -> dismiss() }
        if (SdkVersionFlags.isAtLeastMarshmallow) {
            // The divider is selected whenever the list can still scroll up, so it marks content
            // hidden above the top. The listener is only set on Marshmallow and later.
            actionList.setOnScrollChangeListener { view: View?, i: Int, i2: Int, i3: Int, i4: Int ->
                divider.isSelected = actionList.canScrollVertically(-1)
            }
        }
        model.themeLiveData.observeForever(clearAllListener)
        controller.notificationManager.addListener(this)

        // Lets the action list keep touch events while a gesture elsewhere asks for it.
        coroutineScope.launch {
            // Only these two requests change interception; any other value is ignored.
            controller.touchInterceptor.requests.collect { request: StatusBarAction ->
                when (request) {
                    StatusBarAction.BLOCK_TOUCH_INTERCEPTION ->
                        actionList.requestDisallowInterceptTouchEvent(true)
                    StatusBarAction.ALLOW_TOUCH_INTERCEPTION ->
                        actionList.requestDisallowInterceptTouchEvent(false)
                    else -> {
                    }
                }
            }
        }
    }

    private fun updateReply(action: QuickReplyAction?) {
        // Returns when the editor's visibility already matches the action: visible with an action,
        // or not visible with none. This also keeps the text watcher from being added twice.
        if ((replyContainer.visibility == View.VISIBLE) == (action != null)) {
            return
        }
        replyContainer.visibility = if (action != null) View.VISIBLE else View.GONE
        // The draft is saved before the text is cleared. The watcher is still attached when the
        // text becomes empty, so clearing it also disables the send button.
        if (action == null) {
            host.inputMethodManager.hideSoftInputFromWindow(editText.windowToken, 0)
            draftHolder.setInputText(model, editText.text.toString())
            editText.setText("")
            editText.removeTextChangedListener(this)
            return
        }
        val notification = action.notification
        val actionSpec = action.action
        val isWallpaperDarkBackgroundOf = ThemingManager.isWallpaperDarkBackgroundOf(activity)
        ViewUtil.setStroke2(
            scrollShadow,
            DimenUtils.toPixelSize(
                DimensionUtils.getDimension(
                    controller.context,
                    R.dimen.reply_stroke_width
                )
            ),
            notification.getAccentColor(isWallpaperDarkBackgroundOf)
        )
        // Restores the saved draft text, or an empty string when nothing is cached.
        val cachedInput = draftHolder.lastNotification
        val inputText: CharSequence = cachedInput?.message ?: ""
        editText.setText(inputText)
        editText.hint = actionSpec.title
        // The watcher is attached only at the end of this method, so the send state for the
        // restored text is set here directly.
        setSendEnabled(inputText.isNotEmpty())
        // Focus and the soft keyboard are requested only for focusable models; the focus listener
        // brings the keyboard back whenever the editor regains focus.
        if (model.isFocusable) {
            editText.setOnFocusChangeListener { view: View, hasFocus: Boolean ->
                if (hasFocus) {
                    (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(view, 1)
                }
            }
            editText.visibility = View.VISIBLE
            editText.requestFocus()
            host.inputMethodManager.showSoftInput(editText, 1)
            editText.setSelection(editText.text.length)
        }
        editText.addTextChangedListener(this)
    }

    private fun setActionButtonVisible(z: Boolean) {
        actionButton.visibility = if (z) View.VISIBLE else View.GONE
    }

    private fun setSendEnabled(set: Boolean) {
        // The tint and the enabled flag always change together, so a grey button is also
        // unclickable.
        ViewUtil.setBackgroundTint(
            sendButton,
            resolveColor(
                editText.context,
                if (set) R.attr.colorAccent else R.attr.sendDisabledColor
            )
        )
        sendButton.isEnabled = set
    }

    private fun sendFromEditor(charSequence: CharSequence?) {
        // Empty or null text does nothing, and the draft stays as it is.
        if (charSequence == null || charSequence.isEmpty()) {
            return
        }
        // With no current reply action nothing is sent, but the editor and the draft are still
        // cleared.
        val lastReply = model.notificationLiveData.value
        lastReply?.sendReply(controller, charSequence)
        editText.setText("")
        controller.draftHolder.clear()
    }

    override fun onContentReady() {
        // The popup's views are set up when it is made
    }

    override fun onClose() {
        // Collapsing the reply first saves the draft and hides the keyboard while the views are
        // still attached.
        if (model.notificationLiveData.value != null) {
            updateReply(null)
        }
        val alphaAnimation = AlphaAnimation(1f, 0f)
        alphaAnimation.duration = 100
        rootView.startAnimation(alphaAnimation)
        alphaAnimation.setAnimationListener(object : AnimationListenerAdapter() {
            // The touch helper, adapter and recycled views are released only after the 100 ms
            // fade, so rows stay drawn while they fade out.
            override fun onAnimationEnd(animation: Animation) {
                rootView.visibility = View.INVISIBLE
                itemTouchHelper.attachToRecyclerView(null)
                actionList.adapter = null
                actionList.getRecycledViewPool().clear()
            }
        })
        alphaAnimation.start()
        // Undoes each registration made in the constructor, so the shared overlay views hold no
        // callbacks into this closed dialog.
        contentContainer.removeOnLayoutChangeListener(this)
        dismissButton.setOnClickListener(null)
        actionButton.setOnClickListener(null)
        sendButton.setOnClickListener(null)
        dismissFrame.removeDragListener(this)
        editText.setOnEditorActionListener(null)
        dismissView.setOnClickListener(null)
        model.themeLiveData.removeObserver(clearAllListener)
        model.notificationLiveData.removeObserver(notificationListener)
        controller.notificationManager.removeListener(this)
        if (SdkVersionFlags.isAtLeastMarshmallow) {
            actionList.setOnScrollChangeListener(null)
        }
        super.onClose()
    }

    override fun onBackPressed() {
        dismiss()
        // Drag-to-dismiss is turned off after dismissing, so a drag cannot start a second
        // dismissal.
        dismissFrame.setDismissEnabled(false)
    }

    override fun onChanged(packageUser: PackageUser, z: Boolean) {
        // Reacts only to changes for this dialog's own package and user.
        if (packageUser == model.args.packageUser) {
            model.setActionButtonVisible(true)
        }
    }

    fun setInputText(str: CharSequence) {
        editText.setText(str)
        // Puts the cursor after the inserted text.
        editText.setSelection(str.length)
    }

    override fun onDrag(f: Float, f2: Float, f3: Float, f4: Float) {
    }

    override fun onLayoutChanged(settings: PresenterSettings) {
        val height = controller.presenterSettings.computeClampedContentHeight() // cellSize, which nothing set, is the scrollbar's top too
        val view = contentContainer2
        val layoutParams = view.layoutParams as FrameLayout.LayoutParams
        // The clamped height is applied to contentContainer2, and the list is then laid out again
        // to fit it.
        layoutParams.height = height
        view.layoutParams = layoutParams
        actionList.requestLayout()
    }

    override fun onLayoutChange(
        view: View,
        i: Int,
        i2: Int,
        i3: Int,
        i4: Int,
        i5: Int,
        i6: Int,
        i7: Int,
        i8: Int
    ) {
        rootView.visibility = View.VISIBLE
        val iArr = IntArray(2)
        val point = model.screenPoint
        rootView.getLocationOnScreen(iArr)
        // The anchor is converted to root-relative coordinates first. For example, a point at
        // y=900 with the root at y=100 on screen gives 800, which is passed with the container
        // height.
        val dialogTopMargin =
            controller.presenterSettings.computeHorizontalPosition(point.y - iArr[1], contentContainer.height)
        if (!hasEntered) {
            // The first layout places the panel at once and animates it in from the anchor point
            // over 300 ms.
            contentContainer2.y = dialogTopMargin.toFloat()
            hasEntered = true
            val fadeInSlideUp = ViewAnimations.fadeInSlideUp(
                rootView,
                point.x - iArr[0],
                point.y - iArr[1]
            )
            fadeInSlideUp.duration = 300
            fadeInSlideUp.addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {
                }

                override fun onAnimationCancel(animator: Animator) {
                }

                override fun onAnimationEnd(animator: Animator) {
                    animating = false
                    if (model.isFocusable) {
                        editText.requestFocus()
                    }
                }

                override fun onAnimationStart(animator: Animator) {
                    // The container becomes visible only once the animation starts.
                    contentContainer.visibility = View.VISIBLE
                    animating = true
                }
            })
            // Posting the start defers the animation until the current layout pass has finished.
            Handler().post(AnimatorStarter(fadeInSlideUp))
            return
        }
        contentContainer.visibility = View.VISIBLE
        val floatDialogTopMargin = dialogTopMargin.toFloat()
        // No movement is needed when the new target equals the container's current y.
        if (floatDialogTopMargin == contentContainer.y) {
            return
        }
        if (animating) {
            // During the entry animation the panel jumps to the target, which avoids a second
            // animation running alongside the first.
            contentContainer2.y = floatDialogTopMargin
        } else {
            contentContainer2.animate().y(floatDialogTopMargin)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animator: Animator) {
                        if (model.isFocusable) {
                            editText.requestFocus()
                        }
                    }
                })
        }
    }

    override fun afterTextChanged(editable: Editable) {
    }

    override fun beforeTextChanged(charSequence: CharSequence, i: Int, i2: Int, i3: Int) {
    }

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
        // The send button follows the text: any character enables it, and empty or null text
        // disables it.
        setSendEnabled(charSequence != null && charSequence.isNotEmpty())
    }

    override fun onSessionChanged(activeSession: dralalio.launcher.notification.MediaSessionTracker.ActiveSession?) {
    }
}
