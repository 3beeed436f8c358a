package app.launcher

import dralalio.launcher.core.LauncherComponent

/** A header row: a title over a line of description, when it has one (the headline layout, view type 27). */
class HeaderConfig(launcher: LauncherComponent, private val titleRes: Int, private val descriptionRes: Int = 0) :
    BlacklistEntry(launcher, 27) {
    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        (holder as? ItemAdapter.HeadlineViewHolder)?.let {
            it.headerTextView.setText(titleRes)
            it.contentTextView.visibility = if (descriptionRes == 0) android.view.View.GONE else android.view.View.VISIBLE
            if (descriptionRes != 0) it.contentTextView.setText(descriptionRes)
        }
    }
}
