package app.launcher

import androidx.core.view.isVisible
import dralalio.launcher.core.LauncherComponent

/** A header row: a title over a line of description, when it has one (the headline layout, view type 27). */
class HeaderConfig(launcher: LauncherComponent, private val titleRes: Int, private val descriptionRes: Int = 0) :
    BlacklistEntry(launcher, 27) {
    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        (holder as? ItemAdapter.HeadlineViewHolder)?.let {
            it.headerTextView.setText(titleRes)
            it.contentTextView.isVisible = descriptionRes != 0
            if (it.contentTextView.isVisible) it.contentTextView.setText(descriptionRes)
        }
    }
}
