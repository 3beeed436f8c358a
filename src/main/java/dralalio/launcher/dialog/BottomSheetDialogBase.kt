/*
 * Shows a dialog as a Material bottom sheet. The constructor adds a dim view and an overlay to the
 * host container, inflates the sheet into the overlay, and attaches a BottomSheetBehavior whose
 * callbacks drive the dim alpha, hardware layers and dismissal. The sheet starts hidden. After its
 * first global layout, window insets set the overlay's top margin and move the sheet to expanded
 * or collapsed according to shouldApplyTopInset. Closing marks the dialog dismissed so later inset
 * passes do nothing, and the views are removed through runOnBottomSheetHidden.
 */
package dralalio.launcher.dialog

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.annotation.LayoutRes
import app.launcher.runOnBottomSheetHidden
import app.launcher.setInsetsListener
import dralalio.launcher.R
import com.google.android.material.bottomsheet.BottomSheetBehavior

/**
 * Base for all dialogs which use a BottomSheetBehavior
 */
abstract class BottomSheetDialogBase<DM : DialogModel>(
    host: DialogHost,
    model: DM,
    @LayoutRes layoutId: Int
) : InflatingSheet<DM>(host, model), ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * A scrim(i.e. dim) view
     */
    val dimView: DialogDismissView
    val sheetContainer: ViewGroup
    val context: android.content.Context get() = sheetContainer.context
    private val sheetBehavior: BottomSheetBehavior<View>

    @LayoutRes
    private val layoutId: Int
    private var dismissed = false
    /**
     * Starts true and is cleared by the first state change other than SETTLING, so hardware layers
     * are used only while the sheet first settles.
     */
    private var layerHardwareActive = true
    private val overlayView: ViewGroup

    /** The sheet is inflated into the overlay, the CoordinatorLayout whose behaviour drags it. */
    override val container: ViewGroup get() = overlayView

    init {
        dimView = inflater.inflate(
            R.layout.bottomsheet_dim_layout, host.container, false
        ) as DialogDismissView

        // The dim view is added before the overlay, so it is drawn beneath the overlay and the
        // sheet.
        overlayView = (inflater.inflate(
            R.layout.dialog_container_layout, host.container, false
        ) as ViewGroup).also {
            host.container.addView(dimView)
            host.container.addView(it)
        }

        // Init dimView
        dimView.alpha = 0f

        // Init overlayView
        overlayView.setOnClickListener { dismiss() }

        // Assigned before inflateSheet(), because layoutResId returns this field and would read 0
        // before it is set.
        this.layoutId = layoutId
        sheetContainer = inflateSheet()

        // The callback is added after setState(HIDDEN), so that initial state never reaches
        // onStateChanged or triggers dismiss().
        sheetBehavior = BottomSheetBehavior.from<View>(sheetContainer).apply {
            setState(BottomSheetBehavior.STATE_HIDDEN)
            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                @SuppressLint("SwitchIntDef")
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    this@BottomSheetDialogBase.onStateChanged(bottomSheet, newState)

                    // Set layer type to hardware while the sheet is settling. The layers
                    // are reset on the next state change.
                    if (layerHardwareActive) {
                        when (newState) {
                            BottomSheetBehavior.STATE_SETTLING -> {
                                sheetContainer.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                                dimView.setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            }
                            else -> {
                                clearHardwareLayers()
                            }
                        }
                    }
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                    this@BottomSheetDialogBase.onSlide(bottomSheet, slideOffset)
                    // slideOffset runs from -1 (hidden) through 0 (collapsed) to 1 (expanded). For
                    // example, -0.25 gives alpha 0.75, and any position at or above collapsed
                    // gives full dim.
                    dimView.alpha = if (slideOffset < 0) 1 + slideOffset else 1f
                }
            })
        }

        sheetContainer.viewTreeObserver.addOnGlobalLayoutListener(this)
    }

    override fun onContentReady() {}

    override val layoutResId: Int
        get() = layoutId

    protected open fun onStateChanged(bottomSheet: View, newState: Int) {
        // Any move to hidden, by drag or by code, dismisses the dialog through the dialog manager.
        if (newState == BottomSheetBehavior.STATE_HIDDEN) {
            dismiss()
        }
    }

    protected open fun onSlide(bottomSheet: View, slideOffset: Float) {
    }

    val overlayRoot: ViewGroup
        get() = overlayView

    /**
     * Whether the sheet is opened expanded (true) or collapsed (false).
     */
    protected open val shouldApplyTopInset: Boolean
        get() = true

    protected open fun clearHardwareLayers() {
        sheetContainer.setLayerType(View.LAYER_TYPE_NONE, null)
        dimView.setLayerType(View.LAYER_TYPE_NONE, null)
        layerHardwareActive = false
    }

    /**
     * Removes itself first, so the inset listeners are installed only once, after the sheet's
     * first layout.
     */
    final override fun onGlobalLayout() {
        sheetContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
        overlayView.setInsetsListener { v, insets,
                                         initialPadding, initialMargin ->
            val mlp = v.layoutParams as ViewGroup.MarginLayoutParams
            // Each inset pass moves the overlay below the top system inset and re-runs
            // applySheetState, and the first such pass is what reveals the sheet.
            mlp.topMargin = initialMargin.top + insets.systemWindowInsetTop
            v.layoutParams = mlp
            applySheetState(shouldApplyTopInset)
        }

        scrollTarget.setInsetsListener { v, insets, initialPadding, initialMargin ->
            val bottomPadding = initialPadding.bottom + insets.systemWindowInsetBottom
            v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomPadding)
        }
    }

    /**
     * View which receives the bottom system inset as padding
     */
    protected open val scrollTarget: View
        get() = sheetContainer

    @SuppressLint("SwitchIntDef")
    private fun applySheetState(setWithTopMargin: Boolean) {
        if (dismissed) {
            // Do not do any animations if dialog is closed.
            return
        }

        // Show the sheet
        when (sheetBehavior.state) {
            BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.STATE_SETTLING -> {
                // true opens the sheet EXPANDED and false opens it COLLAPSED. A sheet that is
                // already collapsed is left alone, because the when has no branch for that state.
                val isInMultiwindowMode = setWithTopMargin
                sheetBehavior.setState(
                    if (isInMultiwindowMode) BottomSheetBehavior.STATE_EXPANDED else BottomSheetBehavior.STATE_COLLAPSED
                )
            }
            // Restores full dim for a sheet that is already expanded when insets are dispatched
            // again.
            BottomSheetBehavior.STATE_EXPANDED -> dimView.alpha = 1f
        }
    }

    protected open fun removeSheetViews() {
        host.container.removeView(overlayView)
        host.container.removeView(dimView)
    }

    override fun onClose() {
        super.onClose()

        dismissed = true
        // dismissed is set before this call so that an inset pass arriving before removal cannot
        // reopen the sheet. View removal is handed to runOnBottomSheetHidden rather than done
        // directly.
        sheetBehavior.runOnBottomSheetHidden { removeSheetViews() }
    }
}
