package dralalio.launcher.dialog

import android.view.ViewGroup
import android.view.ViewPropertyAnimator
import android.view.ViewTreeObserver
import dralalio.launcher.R
import dralalio.launcher.ui.ElasticDragDismissFrameLayout
import dralalio.launcher.util.ViewAnimations

/**
 * A base dialog with a dismissable backdrop.
 *
 * @param r The dialog host.
 * @param b The model to use to fill in the details of the view.
 * @param layoutId The layout resource ID to inflate.
 */
abstract class BaseDismissDialog<DM : DialogModel>(r: DialogHost, b: DM, private val layoutId: Int)
    : InflatingSheet<DM>(r, b), ViewTreeObserver.OnGlobalLayoutListener,
    ElasticDragDismissFrameLayout.DragListener {
    protected val dialogRoot: ViewGroup
    protected val contentContainer : ViewGroup
    private val dimView: DialogDismissView = inflater.inflate(
        R.layout.layout_fullscreen_clickable,
        host.container, false
    ) as DialogDismissView
    protected var dragLayout: ElasticDragDismissFrameLayout?
        private set

    init {
        // Add the backdrop to the host container
        host.container.addView(dimView)
        dialogRoot = inflateSheet()
        // Layouts without popup_scroll_panel fall back to the root itself.
        contentContainer = dialogRoot.findViewById(R.id.popup_scroll_panel)
            ?: dialogRoot
        // Drag-to-dismiss applies only when the layout root is an ElasticDragDismissFrameLayout.
        // Otherwise this is null and no drag listener is added.
        dragLayout = dialogRoot as? ElasticDragDismissFrameLayout

        // Listen for layout dimensions
        val vto = contentContainer.viewTreeObserver
        vto.addOnGlobalLayoutListener(this)

        // Dismiss when the backdrop is clicked
        dimView.setOnClickListener { dismiss() }

        // Make sure the view is dismissable
        dragLayout?.addDragListener(this)
    }

    override fun onClose() {
        super.onClose()
        // Unregistering stops a drag that ends after closing from calling dismiss again.
        dragLayout?.removeDragListener(this)

        // Remove the popup and backdrop views
        host.container.removeView(dialogRoot)
        host.container.removeView(dimView)
    }

    protected val dragDismissLayout get() = dragLayout

    fun close() = dismiss()

    /** The sheet leaves: its backdrop fades out. */
    fun animateOut(): ViewPropertyAnimator = fadeOutDim()

    /** The home screen's layout moved (its insets or size changed). */
    open fun onOffsetChanged(favoritesLayout: app.launcher.FavoritesLayout) = Unit

    fun fadeOutDim(): ViewPropertyAnimator {
        return ViewAnimations.fadeOut(dimView)
    }

    override val layoutResId: Int
        get() = layoutId

    override fun onDrag(translationX: Float, translationY: Float, scrollX: Float, scrollY: Float) {
        // Do nothing
    }

    override fun onDismissed() {
        dismiss()
    }

    /**
     * The listener is removed on its first call, so the backdrop fades in once, after the content
     * has first been laid out.
     */
    override fun onGlobalLayout() {
        val vto = contentContainer.viewTreeObserver

        // Only the first layout is needed
        vto.removeOnGlobalLayoutListener(this)

        // Fade in the backdrop
        dimView.alpha = 0f
        // Alpha is reset first so the fade always starts from fully transparent.
        ViewAnimations.fadeInLong(dimView)
    }
}
