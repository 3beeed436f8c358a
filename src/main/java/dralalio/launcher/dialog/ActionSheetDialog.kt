/*
 * Builds an action bottom sheet from an ActionDialog model: the init block inflates an optional
 * preview layout and fills the header, message, picture, icon, button and badge views, hiding each
 * one whose model value is null or empty. Both buttons set the shared clicked flag, run their
 * model action and dismiss only when isCancelable2 is true. At close, checkedAction receives that
 * flag before the base close runs, and removeSheetViews fires every callback added through
 * addCallback, then clears the list.
 */
package dralalio.launcher.dialog

import android.text.method.LinkMovementMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import dralalio.launcher.R
import dralalio.launcher.ui.ButtonDefaultBackground

/**
 * Displays a bottom sheet dialog built from an [ActionDialog] model.
 *
 * @param r The dialog host.
 * @param model The model to use to fill in the details of the view.
 */
class ActionSheetDialog(r: DialogHost, model: ActionDialog) : BottomSheetDialogBase<ActionDialog>(
    r,
    model,
    R.layout.bottom_sheet_action
) {
    private val headerView: TextView = sheetContainer.findViewById(R.id.bottom_sheet_header)
    private val messageView: TextView = sheetContainer.findViewById(R.id.bottom_sheet_message)
    private val iconView: ImageView = sheetContainer.findViewById(R.id.bottom_sheet_icon)
    private val pictureView: ImageView = sheetContainer.findViewById(R.id.bottom_sheet_picture)
    private val positiveButton: TextView = sheetContainer.findViewById(R.id.button_positive)
    private val positiveSubtext: TextView = sheetContainer.findViewById(R.id.button_positive_subtext)
    private val negativeButton: TextView = sheetContainer.findViewById(R.id.button_negative)
    internal val proBadge: View = sheetContainer.findViewById(R.id.pro_badge)
    /**
     * Filled only by addCallback; emptied after one run in removeSheetViews, so a second removal
     * fires nothing.
     */
    private val callbacks: MutableList<ActionCallback> = ArrayList()
    /**
     * Stays false unless a button is clicked; onClose passes it to checkedAction.
     */
    private var clicked: Boolean = false

    interface ActionCallback {
        fun onDismissed()
    }

    init {
        // A zero iconRes means no preview, so the container keeps its layout visibility; otherwise
        // iconRes is inflated as a layout.
        if (model.iconRes != 0) {
            val container: ViewGroup = sheetContainer.findViewById(R.id.bottom_sheet_preview_container)
            container.visibility = View.VISIBLE
            // Inflated with attachToRoot false and then added, so previewAction gets the preview
            // view itself rather than the container.
            val preview = inflater.inflate(model.iconRes, container, false)
            container.addView(preview)

            // Execute the preview bind callback
            model.previewAction?.invoke(this, preview)
        }

        // Title
        val title = model.title
        if (title != null && title.isNotEmpty()) {
            headerView.visibility = View.VISIBLE
            headerView.text = title
        } else {
            headerView.visibility = View.GONE
        }

        // Message
        val message = model.message
        if (message != null) {
            messageView.visibility = View.VISIBLE
            if (model.showPreview) {
                // The message may contain URLs
                messageView.movementMethod = LinkMovementMethod.getInstance()
                messageView.setText(model.message, TextView.BufferType.SPANNABLE)
            } else {
                messageView.text = model.message
            }
        } else {
            messageView.visibility = View.GONE
        }

        // Message again, hidden when empty
        val checkCheck = model.message
        // This block runs after the first message block, so its visibility wins: for a message of
        // "" the first block shows the view and this one hides it.
        if (checkCheck != null && checkCheck.isNotEmpty()){
            messageView.visibility = View.VISIBLE
            messageView.text = checkCheck
        } else {
            messageView.visibility = View.GONE
        }

        // Picture
        val checkImg = model.checkboxIcon
        if (checkImg != null) {
            pictureView.visibility = View.VISIBLE
            // Image tinting is cleared only for non-checkable models; checkable ones keep the
            // layout's tint.
            if (!model.checkable) {
                // Disable icon tinting
                pictureView.imageTintList = null
            }
            pictureView.setImageDrawable(checkImg)
        } else {
            pictureView.visibility = View.GONE
        }

        // Icon
        if (model.image != null) {
            iconView.visibility = View.VISIBLE
            iconView.setImageDrawable(model.image)
        } else {
            iconView.visibility = View.GONE
        }

        // Positive button text
        val posSubtitle = model.footerText
        // With a null footerText, posText is null and the positive button is hidden, whatever
        // footer holds.
        val posText = if (posSubtitle != null) {
            ButtonDefaultBackground.appendSubtitle(posSubtitle, model.footer)
        } else null
        if (posText != null && posText.isNotEmpty()) {
            positiveButton.visibility = View.VISIBLE
            positiveButton.text = posText
        } else {
            positiveButton.visibility = View.GONE
        }

        // Positive button subtext
        val posText2 = model.checkboxText
        if (posText2 != null && posText2.isNotEmpty()) {
            positiveSubtext.visibility = View.VISIBLE
            positiveSubtext.text = posText2
        } else {
            positiveSubtext.visibility = View.GONE
        }

        // Negative button text
        val negText = model.helpText
        if (negText != null && negText.isNotEmpty()) {
            negativeButton.visibility = View.VISIBLE
            negativeButton.text = negText
        } else {
            negativeButton.visibility = View.GONE
        }
        positiveButton.setOnClickListener { view ->
            clicked = true
            model.positiveAction?.invoke(this, view)
            // When isCancelable2 is false, the sheet stays open after the click and the action
            // must close it.
            if (model.isCancelable2) {
                dismiss()
            }
        }
        negativeButton.setOnClickListener { view ->
            clicked = true
            model.negativeAction?.invoke(this, view)
            if (model.isCancelable2) {
                dismiss()
            }
        }
        proBadge.visibility = if (model.isPro) View.VISIBLE else View.GONE
    }

    override fun removeSheetViews() {
        // The base removal runs first; the dismiss callbacks fire only after it.
        super.removeSheetViews()

        // Execute all dismiss callbacks
        callbacks.forEach(ActionCallback::onDismissed)
        callbacks.clear()
    }

    override fun onClose() {
        // Runs before super.onClose, while the sheet is still set up; clicked is false if the
        // sheet closed by any path other than a button.
        model.checkedAction?.invoke(this, clicked)
        super.onClose()
    }

    fun addCallback(callback: ActionCallback) {
        callbacks += callback
    }
}
