package app.launcher

import dralalio.launcher.core.LauncherComponent

/** A header row: a title over a line of description (the headline layout, view type 27). */
class HeaderConfig(launcher: LauncherComponent, private val titleRes: Int, private val descriptionRes: Int) :
    BlacklistEntry(launcher, 27) {
    override fun bindHolder(holder: ItemAdapter.BaseViewHolder) {
        (holder as? ItemAdapter.HeadlineViewHolder)?.let {
            it.headerTextView.setText(titleRes)
            it.contentTextView.setText(descriptionRes)
        }
    }
}
