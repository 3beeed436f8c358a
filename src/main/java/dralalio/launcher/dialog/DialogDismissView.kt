package dralalio.launcher.dialog

import android.content.Context
import android.util.AttributeSet
import android.view.View

/** The dim backdrop behind a dialog; a tap on it closes the dialog (its owner sets the click). */
class DialogDismissView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs)
