/*
 * A text view that takes its typeface from the fontAssetName style attribute. The application's
 * text editor component resolves that attribute against the view's current typeface.
 */
package dralalio.launcher.text

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication

class CustomTextView : AppCompatTextView {
    /**
     * Delegates with a default style attribute of 0.
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        val typedArray = context.obtainStyledAttributes(attrs, intArrayOf(R.attr.fontAssetName))

        typeface = LauncherApplication.getComponent(context).textEditor.getTypeface(typeface, typedArray)

        // The attribute array is recycled once the typeface has been read, as
        // obtainStyledAttributes results require.
        typedArray.recycle()
    }
}
