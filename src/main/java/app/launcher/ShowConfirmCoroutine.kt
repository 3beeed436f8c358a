package app.launcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A co-routine that loads the feed and then shows either the feed dialog or a confirmation dialog */
internal class ShowConfirmCoroutine(private val showFeedDialog: ShowFeedDialog) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The feed loads on the IO dispatcher; withContext then resumes on the caller's context,
        // where the dialogs below are built.
        val feed = withContext(Dispatchers.IO) {
            showFeedDialog.host.feedLoader.confirm(showFeedDialog.coreHost, true)
        }
        // A null feed ends the coroutine with IllegalArgumentException before any dialog appears.
        require(feed != null)
        val isDebug = showFeedDialog.host.settings.options.isEnabledDefault
        // show the feed dialog right away and close the current one
        if (isDebug && feed.items.isNotEmpty()) {
            val builder = FeedDialogModel(
                showFeedDialog.host,
                showFeedDialog.coreHost,
                feed
            )
            showFeedDialog.host.dialogManager.show(builder, false)
            showFeedDialog.dismiss()
        }
        // otherwise, show a dialog with a continue action (or the settings) and a cancel button
        else {
            showFeedDialog.host.context.show { builder ->
                builder.setIconRes(2131820605)
                builder.setCheckable()
                builder.setSubtitle(2131820606)
                if (isDebug) {
                    // Unlike the direct path above, this leaves showFeedDialog open.
                    builder.setPositiveButton(2131820652) { sheet, view ->
                        sheet.host.dialogManager.show(
                            FeedDialogModel(sheet.host, showFeedDialog.coreHost, feed),
                            false
                        )
                    }
                } else {
                    builder.setNegativeAction(showFeedDialog.host.settings)
                }
                builder.setCancelButton { sheet, view ->
                    sheet.host.dialogBuilder.setEnabledDefault(showFeedDialog.enabledDefault)
                }
                // An unhandled checked action restores enabledDefault just as cancel does; a
                // handled one leaves it unchanged.
                builder.setCheckedAction { sheet, handled ->
                    if (!handled) {
                        sheet.host.dialogBuilder.setEnabledDefault(showFeedDialog.enabledDefault)
                    }
                }
            }
        }
    }
}
