package app.launcher

import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringForce
import android.annotation.SuppressLint
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.view.ViewConfiguration
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogDismissView
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.dialog.DialogModel
import dralalio.launcher.dialog.InflatingSheet
import dralalio.launcher.util.SwitchCaseException
import dralalio.launcher.util.ViewAnimations
import dralalio.launcher.widget.ResizableWidgetCell
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ResizeDialog(
    host: DialogHost,
    args: ResizeDialogArgs,
) : InflatingSheet<ResizeDialogArgs>(
    host,
    args
  ), View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener {

  private val appComponent get() = coreHost
  // Inflated on first use, once layoutResId is set: the sheet is this dialog's container
  private val view by lazy { inflater.inflate(layoutResId, host.container, false).also(host.container::addView) as ViewGroup }
  private var touchOffsetY: Float = 0f
  private var dragDeltaY = 0f
  private val dimensions = appComponent.favoritesLayout
  private val homeController = appComponent.pages.homeScreen
  private val HomeScreen.isSwapClockWithWidget get() = isSwapClockWithWidget()
  private val dragGap = appComponent.context.resources.getDimension(R.dimen.widget_resize_gap)
  /**
   * The lowest Y a handle center may reach: screen height minus the bottom inset and half the drag
   * gap. For example, 2000 - 100 - 40/2 gives 1880.
   */
  private val maxDragY = dimensions.screenHeight - dimensions.bottomInset - (dragGap / 2f).toInt()
  private val maxDragYFloat = maxDragY.toFloat()
  override val layoutResId = R.layout.resize_widget_dialog

  init {
    // tryEmit does not suspend, so the init block never waits on this request.
    appComponent.activityEventHub.launchActivity.tryEmit(StatusBarAction.SMOOTH_SCROLL_TO_TOP)
  }

  override val container = view
  private val dismissView: DialogDismissView = container.findViewById(R.id.dismiss_view)
  /**
   * padHandle must be built before widgetHandle, because the WidgetResizeHandle constructor reads
   * padHandle.getMaxPosition() for its start position.
   */
  private val padHandle = PaddingHandle()
  /**
   * The tracker is shared by both handles. It is recycled in onClose, so touches must not reach
   * onTouch after the dialog closes.
   */
  private var velocityTracker = VelocityTracker.obtain()
  private val maxFlingVelocity = ViewConfiguration.get(appComponent.context).scaledMaximumFlingVelocity.toFloat()
  private val widgetHandle: WidgetResizeHandle?

  init {
    container.viewTreeObserver.addOnGlobalLayoutListener(this)
    dismissView.setOnClickListener { dismiss() }

    val item = model.cell
    // widgetHandle stays null unless the model's cell is a ResizableWidgetCell. In that case no
    // touch listener is attached to the widget_handle view.
    widgetHandle = (item as? ResizableWidgetCell)?.let {
      WidgetResizeHandle(it)
    }
    // setOnClickListener also marks the widget handle's view as clickable, even though this
    // listener does nothing.
    widgetHandle?.getView()?.setOnClickListener { }
  }

  /**
   * The !! holds for widget_handle, because only a constructed WidgetResizeHandle registers this
   * dialog as that view's touch listener.
   */
  private fun handleFor(view: View) = when (view.id) {
    R.id.padding_handle -> padHandle
    R.id.widget_handle -> widgetHandle!!
    else -> throw SwitchCaseException(view.id)
  }

  /**
   * Each handle's onDestroy plays its exit animations and schedules removal of the sheet. The
   * padding handle saves its padding, and the widget handle applies its resize, only when the
   * value changed.
   */
  override fun onClose() {
    super.onClose()
    padHandle.onDestroy()
    widgetHandle?.onDestroy()
    velocityTracker.recycle()
  }

  /**
   * Handle positions come from the layout's dimensions, so any layout change closes the sheet
   * instead of recomputing them.
   */
  override fun onLayoutChanged(layout: FavoritesLayout) {
    dismiss()
  }

  override fun onContentReady() {}

  override fun onGlobalLayout() {
    // Removing the listener first makes this run once, after the first layout, when handle heights
    // are known. padHandle goes first because the widget handle's minimum position reads the
    // padding handle's current position.
    container.viewTreeObserver.removeOnGlobalLayoutListener(this)
    padHandle.onGlobalLayout()
    widgetHandle?.onGlobalLayout()
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouch(view: View, event: MotionEvent): Boolean {
    velocityTracker.addMovement(event)
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // Stores the finger's distance from the handle's top, so the handle keeps the same grip
        // point while it moves.
        touchOffsetY = event.rawY - view.y
        widgetHandle?.let {
          it.cancelThumbAnimation()
          // Grabbing the padding handle hides the widget handle's buttons and switches its spring
          // to the stiff one, so it tracks the drag closely.
          if (view.id == R.id.padding_handle) {
            it.animateMoveButton(false)
            it.buildUndoButtonVisibilityAnimator(false)
            it.settle()
          }
        }
      }

      MotionEvent.ACTION_MOVE -> {
        dragDeltaY = event.rawY - touchOffsetY
        var newPos = dragDeltaY

        // Keeps the handle's top between 0 and maxDragY minus the drag gap. With maxDragY 1880 and
        // a gap of 40, a top of 1900 becomes 1840.
        if (newPos <= 0) {
          newPos = 0f
        } else if (newPos + dragGap > maxDragYFloat) {
          newPos = maxDragYFloat - dragGap
        }

        view.y = newPos

        if (view.id == R.id.padding_handle) {
          widgetHandle?.let {
            // The widget handle follows the padding handle's center on every move, keeping its
            // current offset.
            it.dragTo(view.y + view.height / 2f)
          }
        }
      }

      MotionEvent.ACTION_UP,
      MotionEvent.ACTION_CANCEL -> {
        // Velocity is measured in pixels per second, capped at the system's maximum fling speed,
        // and passed on so the spring starts with the fling's momentum.
        velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity)
        val v = velocityTracker.yVelocity
        // Handle positions are centers, so the view's top is offset by half its height.
        handleFor(view).applyPosition((view.y + view.height / 2f).toInt(), v)
        padHandle.buildUndoButtonVisibilityAnimator()
        widgetHandle?.buildUndoButtonVisibilityAnimator()
        padHandle.animateMoveButton(true)
        widgetHandle?.animateMoveButton(true)
      }

      else -> return false
    }
    // Down, move, up and cancel are consumed, so the handle keeps receiving the whole gesture.
    return true
  }

  // Draggable handle with a spring-animated thumb, a move button and an undo button
  abstract inner class ResizeHandle(view: View) : ViewTreeObserver.OnGlobalLayoutListener, View.OnClickListener {
    /**
     * shown and buttonShown remember the last requested state. Repeated requests return null
     * instead of restarting an animation, which is why callers use ?. on the result.
     */
    private var shown = false
    private var buttonShown = false
    private val handleView: View = view
    private val lineView: View = view.findViewById(R.id.resize_line)
    private val moveButton: View = view.findViewById(R.id.resize_button)
    private val arrowIcon: View = view.findViewById(R.id.resize_arrow)
    private val button: View = view.findViewById(R.id.resize_button_top)
    /**
     * The critically damped spring is used for moves without velocity. The softer, underdamped one
     * is used after a fling, so it can overshoot slightly.
     */
    private val expandSpring = SpringForce(0f).apply {
      setDampingRatio(1f)
      setStiffness(500f)
    }
    private val collapseSpring = SpringForce(0f).apply {
      setDampingRatio(0.85f)
      setStiffness(200f)
    }
    private val thumbController = SpringAnimation(view, DynamicAnimation.Y).apply { setMinValue(0f) }
    private var currentPosition: Int = 0

    init {
      button.setOnClickListener(this)
      view.setOnTouchListener(this@ResizeDialog)
    }

    abstract fun getMaxPosition(): Int
    abstract fun getMinPosition(): Int
    abstract fun clampPosition(pos: Int): Int

    fun getCurrentPosition() = currentPosition

    fun getView() = handleView

    open fun onDestroy() {
      lineView.animate()
        .scaleX(0f)
        .setDuration(200L)
        .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
      // The move button starts hiding at 140 ms and lasts 100 ms, so it finishes just before the
      // container is removed at 250 ms.
      buildUndoButtonVisibilityAnimator(false)?.setDuration(100L)
      animateMoveButton(false)?.setDuration(100L)
        ?.setStartDelay(140L)
        ?.setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
      host.container.postDelayed({
        // Any failure while removing the sheet is logged rather than thrown.
        try {
          host.container.removeView(container)
        } catch (e: Exception) {
          e.logError()
        }
      }, 250L)
    }

    fun animateMoveButton(show: Boolean): ViewPropertyAnimator? {
      if (shown == show) {
        return null
      }
      shown = show
      val interpolator =
        if (show) ViewAnimations.fastOutSlowInInterpolator
        else ViewAnimations.linearOutSlowInInterpolator
      val scale = if (show) 1f else 0f

      return moveButton.animate()
        .scaleX(scale)
        .scaleY(scale)
        .setStartDelay(0)
        .setDuration(200)
        .setInterpolator(interpolator)
    }

    protected fun getSpring() = thumbController

    fun setCurrentPosition(pos: Int) {
      currentPosition = pos
    }

    /**
     * By default the button is shown whenever the handle is away from its minimum position.
     * onClick sends the handle back to that minimum.
     */
    fun buildUndoButtonVisibilityAnimator(show: Boolean = currentPosition != getMinPosition()): ViewPropertyAnimator? {
      if (buttonShown == show) {
        return null
      }
      buttonShown = show
      val interpolator =
        if (show) ViewAnimations.fastOutSlowInInterpolator
        else ViewAnimations.linearOutSlowInInterpolator
      val scale = if (show) 1f else 0f
      // The button's visibility flips immediately, while only the arrow icon is animated.
      button.visibility = if (show) View.VISIBLE else View.GONE

      return arrowIcon.animate()
        .scaleX(scale)
        .scaleY(scale)
        .setStartDelay(0)
        .setDuration(200)
        .setInterpolator(interpolator)
        .rotation(if (!show) -360f else 0f)
    }

    fun animateThumbToPos(newPos: Int, velocity: Float = 0f) {
      // The spring animates the view's top, so the center is converted. For example, a center of
      // 300 with a height of 80 gives a top of 260. A negative result is logged and pinned to 0.
      var idealPos = newPos - handleView.height / 2f
      if (idealPos < 0) {
        IllegalStateException("Animating to negative position (newPos=$newPos, halfHeight=${handleView.height / 2f})").logError()
        idealPos = 0f
      }
      thumbController.setSpring(if (velocity == 0f) expandSpring else collapseSpring)
      thumbController.setStartVelocity(velocity)
      thumbController.animateToFinalPosition(idealPos)
    }

    override fun onClick(view: View) {
      // The click is ignored when the thumb's center already sits on the minimum position.
      if ((handleView.y + handleView.height / 2f).toInt() != getMinPosition()) {
        applyPosition(getMinPosition())
      }
    }

    override fun onGlobalLayout() {
      // Every handle starts at its maximum position, which for both handles is the layout's
      // current value.
      currentPosition = getMaxPosition()
      handleView.y = currentPosition - handleView.height / 2f
      // The line's scale pivot sits two thirds of its width past its x, so scaleX grows and
      // shrinks it around that point.
      lineView.pivotX = lineView.x + lineView.width * 2f / 3
      lineView.animate()
        .scaleX(1f)
        .setDuration(400L)
        .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
      animateMoveButton(true)
      buildUndoButtonVisibilityAnimator()?.setStartDelay(100L)
    }

    open fun applyPosition(newPos: Int, velocity: Float = 0f): Int {
      val pos = clampPosition(newPos)
      currentPosition = pos
      buildUndoButtonVisibilityAnimator()
      // The thumb animates only when the clamped target differs from its current center or a fling
      // velocity exists. A fling still receives its impulse even if the target is unchanged.
      if (pos != (handleView.y + handleView.height / 2f).toInt() || velocity != 0f) {
        animateThumbToPos(currentPosition, velocity)
      }
      return pos
    }

    fun cancelThumbAnimation() {
      thumbController.cancel()
    }
  }

  // Handle for the favorites top padding
  inner class PaddingHandle : ResizeHandle(container.findViewById(R.id.padding_handle)) {
    /**
     * With the clock swapped for the widget, the minimum leaves room for the cell's minimum height
     * below the padding; otherwise it is the layout's default top padding.
     */
    private val defaultPosition = if (homeController.isSwapClockWithWidget) {
      val minPos = dimensions.availableHeight -
          model.cell.minHeight
      dimensions.clampFavoritesTopPadding(minPos)
    } else {
      dimensions.defaultTopPadding
    }

    private val initialPosition = dimensions.clampFavoritesTopPadding(dimensions.contentHeight)

    override fun getMinPosition() = defaultPosition

    override fun getMaxPosition() = initialPosition

    override fun clampPosition(pos: Int): Int {
      val p = dimensions.clampFavoritesTopPadding(pos)
      // The upper bound subtracts the widget handle's offset so that handle stays within maxDragY.
      // For example, 1880 - 500 gives 1380. It never drops below gestureTopInset, which keeps
      // coerceIn's range valid.
      val minPos = if (homeController.isSwapClockWithWidget) 0 else dimensions.gestureTopInset
      var maxPos = maxDragY
      widgetHandle?.let { maxPos -= it.getDragAmount() }
      return p.coerceIn(minPos, kotlin.math.max(maxPos, dimensions.gestureTopInset))
    }

    override fun onDestroy() {
      super.onDestroy()
      // The padding is saved only if the handle moved away from its starting position.
      if (getMaxPosition() != getCurrentPosition()) {
        homeController.rebuildClockHsi()
        dimensions.saveFavoritesTopPadding()
      }
    }

    override fun applyPosition(newPos: Int, velocity: Float): Int {
      val pos = super.applyPosition(newPos, velocity)
      // Moving the padding handle shifts the widget handle by the same amount, keeping its offset.
      widgetHandle?.setPaddingPosition(pos)
      dimensions.onPositionChanged(pos)
      if (appComponent.pages.currentPage == PageType.HOME) {
        homeController.rebuildClockHsi()
        if (homeController.isSwapClockWithWidget) {
          homeController.showClockTutorial()
        }
      }
      return pos
    }
  }

  // Handle for the selected widget's padding height, kept relative to the padding handle
  inner class WidgetResizeHandle(private val widget: ResizableWidgetCell) : ResizeHandle(container.findViewById(R.id.widget_handle)) {
    private val widgetHeight = dimensions.offset
    private val minHeightOffset = dimensions.computeFavoritesHeight(widget.minHeight)
    private val initialPaddingHeight = widget.paddingHeight
    /**
     * handleOffset is the distance between the two handles' centers: the widget's padding height
     * plus the layout offset.
     */
    private var handleOffset = widget.paddingHeight + widgetHeight
    private val spring = SpringForce(0f).apply {
      setDampingRatio(1f)
      setStiffness(1800f)
    }
    private val initialPosition = padHandle.getMaxPosition() + handleOffset

    /**
     * The minimum sits below the padding handle's current center, leaving room for the widget's
     * minimum favorites height.
     */
    override fun getMinPosition() = padHandle.getCurrentPosition() + widgetHeight + minHeightOffset

    override fun getMaxPosition() = initialPosition

    override fun clampPosition(pos: Int): Int {
      val pad = padHandle.getView()
      val padHeight = pad.y + pad.height / 2f
      val delta = pos - padHeight
      // Converts the drop point to a padding height relative to the padding handle's center, snaps
      // it with widget.nearest, then converts back. For example, a padding center of 400, a drop
      // at 900 and a widget height of 300 passes 200 to nearest.
      return (padHeight + widget.nearest(delta.toInt() - widgetHeight) + widgetHeight).toInt().coerceIn(0, maxDragY)
    }

    override fun onDestroy() {
      super.onDestroy()
      if (initialPaddingHeight != widget.paddingHeight) {
        // The host is updated only when the padding height actually changed, and this runs on the
        // main dispatcher.
        appComponent.launch(Dispatchers.Main) { widget.applyResizeToHost() }
      }
    }

    fun dragTo(pos: Float) {
      // The argument is the padding handle's center, so the target top adds the offset and
      // subtracts half this handle's height.
      getSpring().animateToFinalPosition(pos + handleOffset - getView().height / 2f)
    }

    fun settle() {
      // The stiff spring stays set until animateThumbToPos next picks a spring.
      getSpring().setSpring(spring)
    }

    fun setPaddingPosition(pos: Int) {
      setCurrentPosition(handleOffset + pos)
      if (getCurrentPosition() != (getView().y + getView().height / 2f).toInt()) {
        animateThumbToPos(pos + handleOffset)
      }
    }

    override fun applyPosition(newPos: Int, velocity: Float): Int {
      val pos = super.applyPosition(newPos, velocity)
      val pad = padHandle.getView()
      // The offset is recomputed from the padding handle's view as it currently sits, then stored
      // as the widget's padding height minus the layout offset.
      handleOffset = pos - (pad.y + pad.height / 2f).toInt()
      widget.setPaddingHeight(handleOffset - widgetHeight)
      homeController.scrollToWidget()
      return pos
    }

    /**
     * PaddingHandle.clampPosition reads this to keep room for the widget below it.
     */
    fun getDragAmount() = handleOffset
  }
}

/** The resize sheet's model: [cell] is the widget that it resizes. */
class ResizeDialogArgs(val cell: ResizableWidgetCell) : DialogModel() {
    /**
     * Each call creates a new sheet that uses this model.
     */
    override fun createModel(host: DialogHost) = ResizeDialog(host, this)
}
