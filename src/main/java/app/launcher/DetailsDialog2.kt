/*
 * Builds a details popup for a list item: it binds two menu lists, shows the item's icon and
 * title, and lets an editable item be renamed through the title field. The first focus on the
 * title attaches the rename listeners and fetches a default label on the IO dispatcher. After
 * that, each text edit swaps the edit and reset buttons, depending on whether the text differs
 * from that label. Closing commits a rename only if those listeners were attached, then animates
 * out and reports contentReady to the model's callback. Layout and offset callbacks keep the
 * content's vertical position tied to model.context.y.
 */
package app.launcher

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.dialog.BaseDismissDialog
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.ui.MaxLayout
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DetailsDialog2(detailsDialog: DialogHost, model: DetailsDialog) : BaseDismissDialog<DetailsDialog>(detailsDialog, model, R.layout.li_details_content) {
    private val iconView: ImageView = contentContainer.findViewById(R.id.icon)
    private val headerText: EditText = contentContainer.findViewById(R.id.title)
    private val editButton: View = contentContainer.findViewById(R.id.edit)
    private val resetButton: View = contentContainer.findViewById(R.id.reset)
    private val itemInfo: ListItem = model.item
    /**
     * Default label from onHeaderFocused. It stays empty until that fetch finishes, so before then
     * updateButtons compares against an empty string and reset or rename fall back to it.
     */
    private var label: String = ""
    /**
     * Set on the first title focus. It stops the listeners from being attached twice and gates the
     * rename in onClose.
     */
    private var labelHintAttached: Boolean = false
    /**
     * Last state applied by updateButtons, so the animations run only when the state flips, not on
     * every keystroke.
     */
    private var nameChanged: Boolean = false
    /**
     * Passed to model.callback on close; only markContentReady sets it to true.
     */
    private var contentReady: Boolean = false

    init {
        label = ""
        dialogRoot.findViewById<RecyclerView>(R.id.cached_items_list).run {
            adapter = MenuAdapter(coreHost, this@DetailsDialog2, model, false)
            layoutManager = LinearLayoutManager(context)
        }
        dialogRoot.findViewById<RecyclerView>(R.id.pinned_items_list).run {
            // The only difference from the first list is the final true flag passed to
            // MenuAdapter.
            adapter = MenuAdapter(coreHost, this@DetailsDialog2, model, true)
            layoutManager = LinearLayoutManager(context)
        }
        dialogRoot.setVisibility(View.VISIBLE)
        contentContainer.setVisibility(View.VISIBLE)
        (contentContainer as MaxLayout).maxHeight = coreHost.preferenceStore.getMaxHeight()
        val editable: Boolean = itemInfo.isEditable()

        iconView.setImageDrawable(itemInfo.getIcon())
        // The current drawable from getIcon is shown at once and replaced when loadIcon completes
        // in the host's scope.
        if (!itemInfo.isIconLoaded()) {
            detailsDialog.launch {
                itemInfo.loadIcon(detailsDialog)
                iconView.setImageDrawable(itemInfo.getIcon())
            }
        }
        if (editable) {
            iconView.setOnClickListener { _: View? ->
                coreHost.eventLogger.logEvent("details_edit_icon")
                coreHost.getIconPackChooser().showIconPackDialog(itemInfo as ItemInfo)
            }
        }

        val appInfo: Boolean = itemInfo is ItemInfo
        // INVISIBLE rather than GONE keeps the button's space in the layout for non-ItemInfo
        // items.
        editButton.setVisibility(if (appInfo) View.VISIBLE else View.INVISIBLE)
        if (appInfo) {
            editButton.setOnClickListener { v ->
                (itemInfo as ItemInfo).onBoundsChanged(
                    coreHost, v.screenBounds,
                    ViewAnimations.makeClipRevealOptions(v)
                )
            }
        }

        // Recomputes y after every layout pass, because the offset depends on the container's
        // height, which is only known once layout has run.
        contentContainer.addOnLayoutChangeListener { v: View?, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int ->
            (contentContainer as MaxLayout).y = coreHost.preferenceStore.computeOffset(
                model.context.y,
                (contentContainer as MaxLayout).height
            ).toFloat()
        }

        headerText.setText(itemInfo.getTitle())
        headerText.setTypeface(coreHost.textEditor.getTypeface(android.graphics.Typeface.DEFAULT_BOLD))
        headerText.isClickable = editable
        headerText.isFocusable = editable
        headerText.setRawInputType(InputType.TYPE_CLASS_TEXT)
        // Losing focus hides the soft keyboard, but only when the decor view exists and has a
        // window token.
        headerText.setOnFocusChangeListener { v: View?, hasFocus: Boolean ->
            if (hasFocus) {
                onHeaderFocused()
            } else {
                val windowToken = detailsDialog.uiConnection.window.peekDecorView()?.windowToken
                if (windowToken != null) {
                    detailsDialog.inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
                }
            }
        }
    }

    override fun onClose() {
        if (labelHintAttached) {
            val labelText = headerText.getText().toString()
            if (labelText != itemInfo.getTitle()) {
                // Blank text, or text equal to the hint, becomes null and then falls back to
                // label. For example, with label "Mail", a cleared field renames the item to
                // "Mail". Text equal to the current title skips the rename entirely.
                val name = if (labelText.isEmpty() || labelText == headerText.hint) null else labelText
                RenameItemInfoTask(coreHost, itemInfo as ItemInfo, name ?: label)
                coreHost.eventLogger.logEvent("details_rename")
            }
        }

        dragDismissLayout?.let { ViewAnimations.zoomOut(it) }
        // The callback and super.onClose wait for the exit animation to finish.
        animateOut().withEndAction {
            model.callback?.invoke(this, contentReady)
            super.onClose()
        }
    }

    override fun onOffsetChanged(favoritesLayout: FavoritesLayout) {
        super.onOffsetChanged(favoritesLayout)

        (contentContainer as MaxLayout).maxHeight = coreHost.preferenceStore.getMaxHeight()
        (contentContainer as MaxLayout).y = coreHost.preferenceStore.computeOffset(
            model.context.y,
            (contentContainer as MaxLayout).height
        ).toFloat()
        // Requests layout so the new maxHeight cap takes effect.
        contentContainer.requestLayout()
    }

    override fun onGlobalLayout() {
        super.onGlobalLayout()

        contentContainer.y = coreHost.preferenceStore.computeOffset(model.context.y, contentContainer.height).toFloat()
        val root: FrameLayout? = dragDismissLayout
        if (root != null) {
            // The content starts at 80% scale and fully transparent. Its pivot is centred
            // horizontally and sits at the anchor's y, so the fade-in grows from that point.
            root.scaleX = 0.8f
            root.scaleY = 0.8f
            root.alpha = 0f
            root.pivotX = root.width / 2.0f
            root.pivotY = model.context.y.toFloat()
            ViewAnimations.fadeInOnLayout(root)
        }
    }

    override fun onContentReady() {}

    /**
     * The flag is set before dismiss, so it is already true when onClose hands it to the callback.
     */
    fun markContentReady() {
        contentReady = true
        dismiss()
    }

    private fun onHeaderFocused() {
        if (labelHintAttached) return
        labelHintAttached = true

        headerText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                updateButtons()
            }
        })

        headerText.setEditorActionListener(EditorInfo.IME_ACTION_DONE) {
            // Clearing focus triggers the focus listener, which hides the keyboard.
            headerText.clearFocus()
        }

        resetButton.setOnClickListener {
            // setText fires afterTextChanged, so updateButtons runs again and swaps the buttons
            // back.
            headerText.setText(label)
            headerText.clearFocus()
        }

        val item = model.item
        // Resolves the default label in the background and shows it as the hint.
        coroutineScope.launch {
            // The label is read on the IO dispatcher; the hint and buttons are then updated back
            // on the scope's context.
            label = withContext(Dispatchers.IO) {
                RenameItemInfoTask.getLabel(coreHost, item as ItemInfo)
            }
            headerText.hint = label
            updateButtons()
        }
    }

    private fun updateButtons() {
        // With label "Mail", the text "Mail" gives false and "Mails" gives true.
        val changed = headerText.getText().toString() != label
        if (nameChanged == changed) return
        nameChanged = changed

        if (nameChanged) {
            editButton.isClickable = false
            resetButton.isClickable = true

            // Edit fades out over 250 ms, then reset fades in and spins to rotation 0 over 300 ms.
            editButton.animate()
                .alpha(0f)
                .setDuration(250)
                .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
                .withEndAction {
                    resetButton.animate()
                        .setDuration(300)
                        .alpha(1f)
                        .rotation(0f)
                        .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
                }
        } else {
            editButton.isClickable = true
            resetButton.isClickable = false

            resetButton.animate()
                .setDuration(250)
                .alpha(0f)
                .rotation(-360f)
                .setInterpolator(ViewAnimations.linearOutSlowInInterpolator)
                .withEndAction {
                    // No duration is set here, so this fade uses the animator's default.
                    editButton.animate()
                        .alpha(1f)
                        .setInterpolator(ViewAnimations.fastOutSlowInInterpolator)
                }
        }
    }
}
