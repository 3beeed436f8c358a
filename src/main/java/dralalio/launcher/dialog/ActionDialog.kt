/*
 * Describes an action sheet dialog as data. A configure lambda runs on an inner Builder inside the
 * init block, its setters fill the builder's fields, and init then copies each field once into the
 * dialog's read-only properties. createModel then hands the finished model to ActionSheetDialog.
 * The copy does not keep names: builder.title lands in footerText, builder.message in helpText and
 * builder.checkboxLabel in message, so init is the map of where each setter's text ends up.
 * Setters that go through setHeader overwrite all four header fields at once, so their order
 * inside configure matters.
 */
package dralalio.launcher.dialog

import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.R

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import dralalio.launcher.purchase.PurchaseEntryPoint
import dralalio.launcher.purchase.PurchaseStateStore

/**
 * Only the title is required. The constructor's cancelable is held apart from the builder's
 * checked flag, which setCancelable fills.
 */
open class ActionDialog(
    private val context: Context,
    val cancelable: Boolean,
    configure: Builder.() -> Unit,
) : DialogModel() {
    val title: CharSequence
    /**
     * The builder's checkboxLabel: the text from setMessage or subtitle, or the checkbox label
     * when no message was set.
     */
    val message: CharSequence?
    val positiveAction: (ActionSheetDialog.(View) -> Unit)?
    val negativeAction: (ActionSheetDialog.(View) -> Unit)?
    val checkedAction: (ActionSheetDialog.(Boolean) -> Unit)?
    private val dismissAction: (ActionSheetDialog.() -> Unit)?
    val footerText: CharSequence?
    var checkboxText: CharSequence?
        private set
    /**
     * Filled from the builder's footerText, which only setHeader writes; setTexts passes null for
     * it when footerRes is 0.
     */
    var footer: CharSequence?
        private set
    /**
     * The negative button's text, from builder.message as set by setNegativeButton and its
     * wrappers.
     */
    val helpText: CharSequence?
    val image: Drawable?
    val checkboxIcon: Drawable?
    val checkable: Boolean
    /**
     * The box's initial state, from the checked argument of setCheckbox or proSwitch.
     */
    val checkboxChecked: Boolean
    /**
     * The layout id from setContentLayout or setButtonRes; 0 when neither was called.
     */
    val iconRes: Int

    /**
     * Binds the layout in iconRes; set together with it by setButtonRes.
     */
    val previewAction: (ActionSheetDialog.(View) -> Unit)?
    val checked: Boolean
    /** A button's tap closes the dialog, unless it was shown as one that cannot be cancelled. */
    val isCancelable2: Boolean get() = cancelable
    /** The message holds links that take taps. */
    val showPreview: Boolean
    /** The dialog offers pro: it shows the pro badge. */
    val isPro: Boolean

    init {
        // Builder is an inner class that reads context, which the constructor has already set, so
        // it can be built here; also runs configure on it and yields that same builder.
        val builder = Builder().also(configure)
        // Reads buttonText, which setTitle, title and setButtonText fill; if configure never calls
        // one of them, construction fails with IllegalStateException.
        title = builder.buttonText ?: throw IllegalStateException("Title cannot be null")
        message = builder.checkboxLabel
        positiveAction = builder.primaryAction
        negativeAction = builder.negativeAction
        checkedAction = builder.checkedAction
        dismissAction = builder.dismissAction
        // setHeader's title, subtitle and footerText end up in footerText, checkboxText and
        // footer, in that order.
        footerText = builder.title
        checkboxText = builder.subtitle
        footer = builder.footerText
        helpText = builder.message
        image = builder.image
        checkboxIcon = builder.icon
        // builder.enabledDefault is true unless setIcon or setIconRes passed false, and it becomes
        // checkable; builder.checkable becomes checkboxChecked.
        checkable = builder.enabledDefault
        checkboxChecked = builder.checkable
        iconRes = builder.buttonRes
        previewAction = builder.secondaryAction
        checked = builder.checked
        showPreview = builder.messageLinks
        isPro = builder.pro
    }

    /**
     * Most fields have private setters, so configure changes them only through the methods below;
     * checked and messageLinks may also be assigned directly.
     */
    inner class Builder {
        internal val context: Context get() = this@ActionDialog.context

        var title: CharSequence? = null
            private set
        var buttonText: CharSequence? = null
            private set
        var subtitle: CharSequence? = null
            private set
        var footerText: CharSequence? = null
            private set
        var primaryAction: (ActionSheetDialog.(View) -> Unit)? = null
            private set
        var negativeAction: (ActionSheetDialog.(View) -> Unit)? = null
            private set
        var message: CharSequence? = null
            private set
        var icon: Drawable? = null
            private set
        var checkboxLabel: CharSequence? = null
            private set
        var enabledDefault = true
            private set
        var checkedAction: (ActionSheetDialog.(Boolean) -> Unit)? = null
            private set
        var image: Drawable? = null
            private set
        var checkable = false
            private set
        var buttonRes = 0
            private set
        var secondaryAction: (ActionSheetDialog.(View) -> Unit)? = null
            private set
        var dismissAction: (ActionSheetDialog.() -> Unit)? = null
            private set
        var checked = false

        var messageLinks = false

        var pro = false
            private set

        /**
         * Sets the dialog title, not the header: it goes through setButtonTextRes into buttonText.
         */
        fun setTitle(@StringRes res: Int) = setButtonTextRes(res)

        // The short names of AppOptionsDialogs and ShareDialogAction
        fun title(text: CharSequence) = setTitle(text)

        /**
         * Fills the message slot, not the header subtitle that setSubtitle writes.
         */
        fun subtitle(text: CharSequence) = setMessage(text)

        fun iconHeader(icon: Drawable?, enabled: Boolean) = setIcon(icon, enabled)

        fun checkbox(@StringRes res: Int) = setCheckboxRes(res)

        /**
         * Adapts a two-argument callback to the receiver form, passing the ActionSheetDialog as
         * the first argument.
         */
        fun action(@StringRes res: Int, action: (ActionSheetDialog, View) -> Unit) = setPositiveButton(res) { action(this, it) }

        fun cancelButton() = setCancelButton()

        fun title(@StringRes res: Int) = setTitle(res)

        fun message(@StringRes res: Int) = setMessage(res)

        fun positiveButton(@StringRes res: Int) = setPositiveButton(res)

        /**
         * On each call the lambda builds a new ButtonHost from the view's context and the view
         * itself. Only the action is set; the header text stays as set elsewhere.
         */
        fun onPositive(action: (ButtonHost, View) -> Unit) =
            setPrimaryAction { view -> action(ButtonHost(LauncherApplication.getComponent(view.context), view), view) }

        /** A switch that only pro may turn: without pro it opens the pro screen. */
        fun proSwitch(model: PurchaseStateStore, checked: Boolean, onCheckedChange: (Boolean) -> Int) {
            setCheckbox(context.getText(R.string.hsi_open), checked)
            // With the enabled flag set, the change goes to onCheckedChange and its Int result is
            // dropped. Otherwise the pro screen opens from the feature preview entry point, and
            // the callback is not called.
            setCheckedAction { isChecked ->
                if (model.getPurchaseFlags().enabled) onCheckedChange(isChecked)
                else model.openPro(null, PurchaseEntryPoint.FEATURE_PREVIEW)
            }
        }

        /**
         * Passes only a title, so setHeader resets subtitle, footerText and primaryAction to null.
         */
        fun setHeaderRes(@StringRes res: Int) = setHeader(context.getText(res))

        fun setTitle(text: CharSequence) = setButtonText(text)

        /** The text under the title; [withLinks] when it holds links to follow. */
        fun setMessage(text: CharSequence, withLinks: Boolean = false) {
            checkboxLabel = text
            // Reset to false by every call that leaves out withLinks, the resource overload
            // included.
            messageLinks = withLinks
        }

        fun setMessage(@StringRes res: Int) = setMessage(context.getText(res))

        fun populateText(text: CharSequence) = setMessage(text)

        fun setSubtitle(text: CharSequence?) {
            subtitle = text
        }

        fun setSubtitle(@StringRes res: Int) = setSubtitle(context.getText(res))

        /**
         * The button's text becomes the header title through setTexts, which also clears subtitle
         * and footerText, so call setSubtitle after this, not before.
         */
        fun setPositiveButton(@StringRes res: Int, action: ActionSheetDialog.(View) -> Unit = {}) =
            setTexts(res, primaryAction = action)

        fun setPrimaryAction(action: ActionSheetDialog.(View) -> Unit) {
            primaryAction = action
        }

        fun setNegativeButton(@StringRes res: Int, action: ActionSheetDialog.(View) -> Unit = {}) =
            setNegativeButtonRes(res, action)

        /**
         * Calling it with no argument clears an action set earlier.
         */
        fun setDismissAction(action: (ActionSheetDialog.() -> Unit)? = null) {
            dismissAction = action
        }

        fun setIcon(@DrawableRes res: Int) = setIconRes(res, true)

        /** A layout shown above the buttons, which [bind] fills once it is inflated. */
        fun setContentLayout(layout: Int, bind: ActionSheetDialog.(View) -> Unit) = setButtonRes(layout, bind)

        /**
         * Writes the builder's checked flag, which init copies to ActionDialog.checked; the
         * constructor's cancelable and isCancelable2 stay as they are.
         */
        fun setCancelable(cancelable: Boolean = true) {
            this.checked = cancelable
        }

        /**
         * Overwrites all four fields together; any argument left out becomes null and is not kept
         * from before.
         */
        fun setHeader(
            title: CharSequence? = null,
            subtitle: CharSequence? = null,
            footerText: CharSequence? = null,
            primaryAction: (ActionSheetDialog.(View) -> Unit)? = null,
        ) {
            this.title = title
            this.subtitle = subtitle
            this.footerText = footerText
            this.primaryAction = primaryAction
        }

        /**
         * A resource id of 0 means absent for subtitle and footer; titleRes is always resolved, so
         * it must name a real string.
         */
        fun setTexts(
            @StringRes titleRes: Int,
            @StringRes subtitleRes: Int = 0,
            @StringRes footerRes: Int = 0,
            primaryAction: (ActionSheetDialog.(View) -> Unit)? = null,
        ) {
            setHeader(
                title = context.getText(titleRes),
                subtitle = if (subtitleRes != 0) context.getText(subtitleRes) else null,
                footerText = if (footerRes != 0) context.getText(footerRes) else null,
                primaryAction = primaryAction,
            )
        }

        fun setNegativeButtonRes(
            @StringRes res: Int,
            action: (ActionSheetDialog.(View) -> Unit)? = null
        ) {
            setNegativeButton(context.getText(res), action)
        }

        fun setNegativeButton(
            text: CharSequence,
            action: (ActionSheetDialog.(View) -> Unit)?
        ) {
            // The negative text lives in the builder's message field, which init copies to
            // helpText, not to message.
            this.message = text
            this.negativeAction = action
        }

        fun setCancelButton(action: (ActionSheetDialog.(View) -> Unit)? = null) {
            setNegativeButtonRes(dralalio.launcher.R.string.dialog_cancel, action)
        }

        /**
         * promo picks the wording: true gives dialog_not_today, false gives dialog_not_now;
         * bindPurchase passes its active flag here.
         */
        fun setToggleButton(promo: Boolean, action: (ActionSheetDialog.(View) -> Unit)? = null) {
            val text = if (promo) {
                dralalio.launcher.R.string.dialog_not_today
            } else {
                dralalio.launcher.R.string.dialog_not_now
            }
            setNegativeButtonRes(text, action)
        }

        /** The sheet shows the box's [text] in the message's place, where no message was set. */
        fun setCheckbox(text: CharSequence, checked: Boolean = false) {
            // Keeps an earlier setMessage text. setMessage then setCheckbox shows the message; in
            // the reverse order, setMessage replaces the box text.
            checkboxLabel = checkboxLabel ?: text
            checkable = checked
        }

        fun setCheckboxRes(@StringRes res: Int, checked: Boolean = false) {
            setCheckbox(context.getText(res), checked)
        }

        fun setIcon(icon: Drawable?, enabled: Boolean) {
            this.icon = icon
            // This flag is copied into checkable, so passing false here turns checkable off.
            this.enabledDefault = enabled
        }

        fun setIconRes(@DrawableRes res: Int, enabled: Boolean) {
            setIcon(context.getDrawable(res), enabled)
        }

        fun setImageRes(@DrawableRes res: Int) {
            setImageDrawable(context.getDrawable(res))
        }

        fun setImageDrawable(drawable: Drawable?) {
            image = drawable
        }

        fun setButtonTextRes(@StringRes res: Int) {
            setButtonText(context.getText(res))
        }

        fun setButtonText(text: CharSequence) {
            buttonText = text
        }

        /**
         * Sets the layout and its binder together; a later call replaces both.
         */
        fun setButtonRes(res: Int, action: (ActionSheetDialog.(View) -> Unit)?) {
            buttonRes = res
            secondaryAction = action
        }

        // With an active purchase the header toggles the feature, otherwise it shows the purchase promo.
        fun bindPurchase(
            model: PurchaseStateStore,
            active: Boolean,
            proceed: (ActionSheetDialog.() -> Unit)? = null,
            onEnable: (ActionSheetDialog.(Boolean) -> Unit)?,
        ) {
            // For a buyer the header becomes an enable or disable button; otherwise it becomes the
            // purchase promo and isPro turns on.
            if (model.getPurchaseFlags().purchased) {
                setEnableButton(active, PurchaseClickLambda(active, model, onEnable, proceed))
            } else {
                setPromo(model)
            }

            // Runs in both cases, so the negative button is always set, with its wording chosen by
            // active.
            setToggleButton(active, FreeItemClick(active, onEnable, proceed))
        }

        /** Whether closing this dialog may lead to the rating prompt. */
        @set:JvmName("assignRatingPromptEnabled")
        var ratingPromptEnabled = true

        fun showMessage(text: CharSequence) = setMessage(text)

        fun addDismissButton() = setCancelable()

        @Suppress("UNUSED_PARAMETER")
        fun addCancelButton(highlighted: Boolean) = setCancelButton()

        fun addPurchaseButton(model: PurchaseStateStore) = setPromo(model)

        /**
         * Hands the model back to the callback and returns 0 to match the Int-returning callback
         * that proSwitch takes.
         */
        fun addPremiumSwitch(model: PurchaseStateStore, checked: Boolean, onCheckedChange: (PurchaseStateStore, Boolean) -> Unit) =
            proSwitch(model, checked) { onCheckedChange(model, it); 0 }

        /**
         * Passes the layout id on to bind as its third argument.
         */
        fun setCustomView(layout: Int, bind: (ActionSheetDialog, View, Int) -> Unit) = setContentLayout(layout) { bind(this, it, layout) }

        /**
         * The property's setter carries a JvmName because a plain setter would have the same JVM
         * signature as this method.
         */
        fun setRatingPromptEnabled(enabled: Boolean) {
            ratingPromptEnabled = enabled
        }

        /**
         * The header gets the promo's title, subtitle and a DismissingClick over it, with
         * footerText cleared; neverPurchased is passed to getPurchaseButton as is.
         */
        fun setPromo(model: PurchaseStateStore, neverPurchased: Boolean = false) {
            pro = true
            val promo = model.getPurchaseButton(neverPurchased, PurchaseEntryPoint.FEATURE_PREVIEW)
            setHeader(
                title = promo.title,
                subtitle = promo.subtitle,
                primaryAction = DismissingClick(promo),
            )
        }

        fun setCheckedAction(action: (ActionSheetDialog.(Boolean) -> Unit)?) {
            checkedAction = action
        }

        /**
         * true shows preview_disable and false shows preview_enable; as with setTexts, subtitle
         * and footer are cleared.
         */
        fun setEnableButton(enabled: Boolean, action: (ActionSheetDialog.(View) -> Unit)?) {
            setTexts(
                if (enabled) {
                    dralalio.launcher.R.string.preview_disable
                } else {
                    dralalio.launcher.R.string.preview_enable
                },
                primaryAction = action,
            )
        }
    }

    /**
     * Each call builds a new ActionSheetDialog over this same model.
     */
    override fun createModel(host: DialogHost) = ActionSheetDialog(host, this)
}

/** Where a dialog was opened from, for its positive button's action. */
class ButtonHost(val launcher: LauncherComponent, val anchorView: View)
